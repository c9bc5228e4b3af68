// Stand-in for Baidu's location SDK, which no registry here serves: the options are taken and not
// used, as the stand-in client reports the device's last known location as it is.
package com.baidu.location;

public class LocationClientOption {

    public void setCoorType(String coorType) {
    }

    public void setOpenGps(boolean openGps) {
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
    }

    public void setOpenAutoNotifyMode() {
    }
}

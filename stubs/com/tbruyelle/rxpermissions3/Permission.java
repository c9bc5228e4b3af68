// Stand-in for RxPermissions' Permission: the combined grant that requestEachCombined emits.
package com.tbruyelle.rxpermissions3;

public class Permission {
    public final boolean granted;

    public Permission(boolean granted) {
        this.granted = granted;
    }
}

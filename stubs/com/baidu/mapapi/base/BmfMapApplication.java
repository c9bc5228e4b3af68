// Stand-in for the Baidu map plugin's application class, which no registry here serves: a plain Application.
package com.baidu.mapapi.base;

import android.app.Application;

public class BmfMapApplication extends Application {
}

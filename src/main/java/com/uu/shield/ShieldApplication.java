/*
 * Hands the application to ShieldBridge.init when the app is created.
 */
package com.uu.shield;

import android.app.Application;

public class ShieldApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ShieldBridge.init(this);
    }
}

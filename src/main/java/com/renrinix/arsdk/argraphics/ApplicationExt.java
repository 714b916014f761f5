package com.renrinix.arsdk.argraphics;

import android.app.Application;
import android.content.Context;

/**
 * Application class to get the application context.
 */
public class ApplicationExt extends Application {
    private static Context context;
    private static ApplicationExt globalApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both fields stay null until the platform calls onCreate, so callers running earlier get
        // null from the getters.
        ApplicationExt.context = getApplicationContext();
        ApplicationExt.globalApplication = this;
    }

    /**
     * Static method to get the context of the application.
     * @return the application context.
     */
    public static Context getAppContext() {
        return ApplicationExt.context;
    }

    public static ApplicationExt getApp() { return globalApplication; }
}

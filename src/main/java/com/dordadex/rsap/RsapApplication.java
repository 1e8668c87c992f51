/*
 * Stores the application context in a static field when the app starts, so code without a Context
 * can reach it.
 */
package com.dordadex.rsap;

import android.app.Application;
import android.content.Context;

public class RsapApplication extends Application {
    private static Context appContext;
    
    public static Context getAppContext() {
        return RsapApplication.appContext;
    }
    
    @Override 
    public void onCreate() {
      super.onCreate();
      RsapApplication.appContext = getApplicationContext();
    }
}

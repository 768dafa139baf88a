package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application class. It keeps the application context for code that has no context of
 * its own, such as ConnectivityUtil and AudioCacheMap.
 */
public class AudioApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}

package com.cyrato.gameskill;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

/** The app as tests start it: Robolectric runs no content provider, so WorkManager is set up here as androidx.startup does. */
public class TestApp extends App {
    @Override
    public void onCreate() {
        WorkManagerImpl.setDelegate(null); // a test run starts many apps in one JVM; WorkManager's instance is static
        WorkManager.initialize(this, new Configuration.Builder().build());
        super.onCreate();
    }
}

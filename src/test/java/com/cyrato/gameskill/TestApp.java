package com.cyrato.gameskill;

import androidx.work.Configuration;
import androidx.work.WorkManager;

/** The app as tests start it: Robolectric runs no content provider, so WorkManager is set up here as androidx.startup does. */
public class TestApp extends App {
    @Override
    public void onCreate() {
        WorkManager.initialize(this, new Configuration.Builder().build());
        super.onCreate();
    }
}

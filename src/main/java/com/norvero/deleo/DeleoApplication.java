/*
 * Keeps the running Application as a static singleton and, at process start, syncs TrueTime with
 * an NTP host on a background thread, caching results in shared preferences.
 */
package com.norvero.deleo;

import android.app.Application;
import android.os.AsyncTask;

import com.instacart.library.truetime.TrueTime;

import java.io.IOException;

public class DeleoApplication extends Application {
    private static DeleoApplication instance;

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized DeleoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        syncTrueTime();
    }

    private void syncTrueTime() {
        // AsyncTask moves the network sync off the main thread, so onCreate returns without
        // waiting for it.
        new TrueTimeSyncTask().execute();
    }

    private class TrueTimeSyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                TrueTime.build()
                        .withSharedPreferences(DeleoApplication.this)
                        .withNtpHost("time.google.com")
                        .withLoggingEnabled(false)
                        .withConnectionTimeout(31428)
                        .initialize();
            } catch (IOException e) {
                // A failed sync is only printed and is not retried here.
                e.printStackTrace();
            }
            return null;
        }
    }
}

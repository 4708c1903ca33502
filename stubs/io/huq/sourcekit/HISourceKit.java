/*
 * Stand-in for Huq's SourceKit SDK, which no registry here serves. It keeps only the members the
 * app calls and records what it is given through android.util.Log; it sends nothing anywhere.
 */
package io.huq.sourcekit;

import android.app.Application;
import android.util.Log;

import java.util.List;

public class HISourceKit {

    private static final String TAG = "HISourceKit";
    private static HISourceKit instance;

    public static synchronized HISourceKit getInstance() {
        if (instance == null) {
            instance = new HISourceKit();
        }
        return instance;
    }

    public void recordWithAPIKey(String apiKey, Application application) {
        Log.i(TAG, "recordWithAPIKey: " + apiKey + " for " + application.getPackageName());
    }

    public void logCustomEventWithTags(List<String> tags) {
        Log.i(TAG, "logCustomEventWithTags: " + tags);
    }
}

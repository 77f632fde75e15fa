/*
 * Holds the running application in a static field for getInstance and sends screen names and
 * exceptions to the log, at info and error level, under the tag HexApp.
 */
package tuba.tools;

import android.app.Application;
import android.util.Log;

/**
 * The application. The analytics service behind trackScreen and logException is not rebuilt:
 * both report to the app's log.
 */
public final class HexApp_ extends Application {

    public static final String TAG = "HexApp";
    private static HexApp_ INSTANCE_;

    /**
     * Null until the platform has called onCreate on the application.
     */
    public static HexApp_ getInstance() {
        return INSTANCE_;
    }

    @Override
    public void onCreate() {
        INSTANCE_ = this;
        super.onCreate();
    }

    public void trackScreen(String screenName) {
        Log.i(TAG, "Screen : " + screenName);
    }

    public void logException(Throwable e) {
        Log.e(TAG, "Exception", e);
    }
}

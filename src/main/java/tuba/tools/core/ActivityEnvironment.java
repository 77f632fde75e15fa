/*
 * Each getInstance call builds a new ActivityEnvironment, which has no fields of its own.
 */
package tuba.tools.core;

import android.app.Activity;

/**
 * The environment HexActivity_ keeps for its activity.
 */
public class ActivityEnvironment {

    public static ActivityEnvironment getInstance(Activity activity) {
        return new ActivityEnvironment();
    }
}

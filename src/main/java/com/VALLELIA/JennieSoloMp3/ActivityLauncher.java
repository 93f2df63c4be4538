package com.VALLELIA.JennieSoloMp3;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens another screen of the app.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void start(Activity activity, Intent intent) {

        activity.startActivity(intent);
    }
}

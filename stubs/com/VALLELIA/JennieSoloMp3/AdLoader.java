package com.VALLELIA.JennieSoloMp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build does not include: its calls load no ad and leave
 * the ad container empty.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would load an ad into the container; the stand-in leaves it empty. */
    public static void loadInto(Activity activity, LinearLayout container) {
    }

    /** Would resume the ads after the screen returns; the stand-in has none. */
    public static void resume() {
    }
}

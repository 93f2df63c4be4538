/*
 * Starts the app the way the system does, by resolving the manifest's MAIN/LAUNCHER activity, and
 * finds the launcher's entries by walking its view tree for the first ListView. tap clicks the
 * entry whose item equals a title string and returns the intent the click started; GalleryTest
 * uses launch and tap to reach its screen. The one test checks that the list holds four entries
 * and that tapping the gallery title targets the Gallery182788 activity.
 */
package com.VALLELIA.JennieSoloMp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** Starts the activity that the manifest names for MAIN/LAUNCHER, as Android does. */
    static Activity launch() throws ClassNotFoundException {

        // The device's media store: the stand-in that takes file paths.
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);

        // Restricting the intent to this package limits resolution to the app's own launcher
        // activity; resolveActivity returns null if there is none, and the next line then fails.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume, so its list is laid out
        // before tap reads it.
        return Robolectric.buildActivity(launcher, main).setup().get();
    }

    /** Taps the launcher's entry with the given title and returns the intent it started. */
    static Intent tap(Activity launcher, int titleRes) {

        ListView list = findList(launcher.getWindow().getDecorView());
        String title = launcher.getString(titleRes);
        for (int i = 0; i < list.getCount(); i++) {
            // Items are compared with String.equals, so an entry matches only if the adapter's
            // item is a string equal to the resolved title.
            if (title.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
                // The started intent is only recorded by the shadow, not launched, so the caller
                // decides whether to open it.
                return shadowOf(launcher).getNextStartedActivity();
            }
        }
        // Reached when no entry carries the title.
        throw new AssertionError("no entry " + title);
    }

    private static ListView findList(android.view.View view) {

        // Depth-first search in child order; the first ListView met wins, and null means the tree
        // has none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void launcherListsTheFourScreensAndOpensTheOneTapped() throws Exception {

        Activity launcher = launch();
        assertEquals(4, findList(launcher.getWindow().getDecorView()).getCount());
        Intent opened = tap(launcher, R.string.Gallery182788_activity_title);
        assertEquals("com.VALLELIA.JennieSoloMp3.Gallery182788", opened.getComponent().getClassName());
    }
}

package com.VALLELIA.JennieSoloMp3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

/**
 * An audio screen opened from the launcher on a device whose player and cache services run, and
 * the taps a person makes on it.
 */
final class AudioScreen {

    final ServiceHost host;
    final ActivityController<? extends Activity> controller;
    final Activity activity;

    private AudioScreen(ServiceHost host, ActivityController<? extends Activity> controller) {

        this.host = host;
        this.controller = controller;
        this.activity = controller.get();
    }

    static AudioScreen open(int titleRes) throws Exception {

        // The device's player: every track lasts 3 s and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        return open(titleRes, ServiceHost.device());
    }

    /** Opens another screen on the same device. */
    static AudioScreen open(int titleRes, ServiceHost host) throws Exception {

        // Taps the launcher entry as a person would, so the screen gets the launcher's intent.
        Intent intent = LauncherTest.tap(LauncherTest.launch(), titleRes);
        AudioScreen opened = new AudioScreen(host, Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        // The list fills asynchronously; the screen is returned only once it has rows.
        opened.until(() -> opened.rows() > 0, "the list");
        return opened;
    }

    AudioService player() {

        return host.service(AudioService.class);
    }

    void until(BooleanSupplier done, String what) {

        host.until(done, what);
    }

    RecyclerView list() {

        return activity.findViewById(R.id.recycler);
    }

    int rows() {

        RecyclerView.Adapter<?> adapter = list().getAdapter();
        // 0 until the screen has set an adapter.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    View row(int index) {

        // Scroll, measure and lay out at 480x800 so the row has a view holder; an unlaid row would
        // give null below.
        list().scrollToPosition(index);
        ShadowLooper.idleMainLooper();
        list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 480, 800);
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    String text(int id) {

        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    void click(int id) {

        activity.findViewById(id).performClick();
        // Runs what the click posted to the main looper before returning.
        ShadowLooper.idleMainLooper();
    }

    void menu(int id) {

        shadowOf(activity).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses a row and picks the context menu entry with the given title. */
    void longPressAndPick(int index, int titleRes) {

        longPressAndPick(activity, row(index), titleRes);
    }

    /** Long-presses a view and picks the context menu entry with the given title. */
    static void longPressAndPick(Activity activity, View view, int titleRes) {

        // Fails the test when the long press is not handled.
        assertTrue(view.performLongClick());
        // The context menu is the latest dialog shown.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Matched by entry text, so the order of entries does not matter.
            if (activity.getString(titleRes).equals(String.valueOf(items.getItemAtPosition(i)))) {
                shadowOf(menu).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu entry " + activity.getString(titleRes));
    }

    /** True when a long press on the row offers the entry. */
    boolean offers(int index, int titleRes) {

        assertTrue(row(index).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        boolean found = false;
        for (int i = 0; i < items.getCount(); i++) {
            // Checks every entry rather than stopping at the first match.
            found |= activity.getString(titleRes).equals(String.valueOf(items.getItemAtPosition(i)));
        }
        // Dismissed so the next long press starts with a fresh menu.
        menu.dismiss();
        return found;
    }

    /** The text of the last ACTION_SEND the screen started. */
    String sharedText() {

        Intent sent = shadowOf(activity).getNextStartedActivity();
        while (sent != null && !Intent.ACTION_SEND.equals(sent.getAction())) sent = shadowOf(activity).getNextStartedActivity();
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}

package com.VALLELIA.JennieSoloMp3;

import android.widget.Toast;

final class Audio456355$19
    implements Runnable
{

    @Override
    public final void run()
    {
        // Dialog 3 is closed first so the failure toast is not shown behind it.
        outer.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio456355 outer;

    Audio456355$19(Audio456355 audio456355)
    {
        outer = audio456355;
    }
}

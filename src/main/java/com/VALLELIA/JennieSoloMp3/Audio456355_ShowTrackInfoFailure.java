package com.VALLELIA.JennieSoloMp3;

import android.widget.Toast;

final class Audio456355_ShowTrackInfoFailure
    implements Runnable
{

    @Override
    public final void run()
    {
        // Dialog 3 is closed first so the failure toast is not shown behind it.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio456355 owner;

    Audio456355_ShowTrackInfoFailure(Audio456355 owner)
    {
        this.owner = owner;
    }
}

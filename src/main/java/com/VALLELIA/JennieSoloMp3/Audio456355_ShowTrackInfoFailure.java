package com.VALLELIA.JennieSoloMp3;

import android.widget.Toast;

final class Audio456355_ShowTrackInfoFailure
    implements Runnable
{

    @Override
    public final void run()
    {
        // The wait dialog is closed first so the failure toast is not shown behind it.
        owner.removeDialog(Audio456355.TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio456355 owner;

    Audio456355_ShowTrackInfoFailure(Audio456355 owner)
    {
        this.owner = owner;
    }
}

/*
 * Removes dialog 3 on the owner Audio456356 and shows a long toast with the
 * unable_to_get_track_info string, using the owner as its Context.
 */
package com.VALLELIA.JennieSoloMp3;

import android.widget.Toast;

final class Audio456356_ShowTrackInfoFailure implements Runnable {
    final Audio456356 owner;

    Audio456356_ShowTrackInfoFailure(Audio456356 owner)
    {
      this.owner = owner;
    }

    @Override
    public final void run()
    {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }

/*
 * Removes dialog 3 on the owner Audio456466 and shows a long toast with the
 * unable_to_get_track_info string, using the owner as its Context.
 */
package com.VALLELIA.JennieSoloMp3;

import android.widget.Toast;

final class Audio456466_ShowTrackInfoFailure implements Runnable {
    final Audio456466 owner;

    Audio456466_ShowTrackInfoFailure(Audio456466 owner)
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

package com.VALLELIA.JennieSoloMp3;

import android.widget.Toast;

final class Audio456356$19 implements Runnable {
    final Audio456356 owner;

    Audio456356$19(Audio456356 paramAudio)
    {
      this.owner = paramAudio;
    }

    /**
     * Closes dialog 3 and reports the failure with a long toast instead of opening the info
     * dialog.
     */
    @Override
    public final void run()
    {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
  }

package com.VALLELIA.JennieSoloMp3;

/**
 * Forwards metadata results for one item to the owning activity; only error codes -3 and -1 record
 * the failing text.
 */
final class Audio456466$16 implements MetadataTask.LoadListener {
    final Audio456466 owner;
    final AudioItem item;

    Audio456466$16(Audio456466 paramAudioItem, AudioItem paramAudioItem2)
    {
      this.owner = paramAudioItem;
      this.item = paramAudioItem2;
    }

    @Override
    public final void onLoaded(TrackInfo paramStreamInfo)
    {
      this.owner.showTrackInfo(this.item, paramStreamInfo);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
      // Other error codes are ignored, so lastBadHtml keeps whatever an earlier -3 or -1 error
      // stored.
      if ((paramInt != -3) && (paramInt != -1))
        return;
      this.owner.lastBadHtml = paramString;
    }
  }

package com.VALLELIA.JennieSoloMp3;

/**
 * Forwards metadata results for one item to the owning activity; only error codes -3 and -1 record
 * the failing text.
 */
final class Audio456466_MetadataListener implements MetadataTask.LoadListener {
    final Audio456466 owner;
    final AudioItem item;

    Audio456466_MetadataListener(Audio456466 owner, AudioItem item)
    {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo)
    {
      this.owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
      // Other error codes are ignored, so lastBadHtml keeps whatever an earlier -3 or -1 error
      // stored.
      if ((errorCode != -3) && (errorCode != -1))
        return;
      this.owner.lastBadHtml = html;
    }
  }

/*
 * Callback that, when track info arrives, removes dialog 3, fills the owner Audio456466's track
 * info fields and shows dialog 2. Title and description come from the item given at construction.
 * Artist, album and year come from trackInfo, or are empty when it is null, so the dialog still
 * opens without it; the fields are set before updateTrackInfoViews and refreshTrackInfo run.
 */
package com.VALLELIA.JennieSoloMp3;

final class Audio456466_TrackInfoListener implements TrackInfoListener {
    final Audio456466 owner;
    final AudioItem item;

    Audio456466_TrackInfoListener(Audio456466 owner, AudioItem item)
    {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
      this.owner.removeDialog(3);
      this.owner.clearTrackInfo();
      this.owner.trackInfoTitle = this.item.title;
      if (trackInfo != null)
      {
        this.owner.trackInfoArtist = trackInfo.artist;
        this.owner.trackInfoAlbum = trackInfo.album;
        this.owner.trackInfoYear = trackInfo.year;
      }
      else
      {
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
      }
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.updateTrackInfoViews();
      this.owner.showingTrackInfo = true;
      this.owner.refreshTrackInfo();
      this.owner.showDialog(2);
    }
  }

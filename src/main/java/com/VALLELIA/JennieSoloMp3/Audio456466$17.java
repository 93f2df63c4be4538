package com.VALLELIA.JennieSoloMp3;

final class Audio456466$17 implements TrackInfoListener {
    final Audio456466 owner;
    final AudioItem item;

    Audio456466$17(Audio456466 paramAudioItem, AudioItem paramAudioItem2)
    {
      this.owner = paramAudioItem;
      this.item = paramAudioItem2;
    }

    /**
     * Fills the track info fields from the loaded info and shows dialog 2 after closing dialog 3.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
    {
      this.owner.removeDialog(3);
      this.owner.clearTrackInfo();
      this.owner.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with empty artist, album and year rather than stale
      // values.
      if (paramTrackInfo != null)
      {
        this.owner.trackInfoArtist = paramTrackInfo.artist;
        this.owner.trackInfoAlbum = paramTrackInfo.album;
        this.owner.trackInfoYear = paramTrackInfo.year;
      }
      else
      {
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
      }
      // The shoutcast field is always cleared here, whatever the loaded info holds.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.updateTrackInfoViews();
      // showingTrackInfo is set before showDialog so dialog setup can see it.
      this.owner.showingTrackInfo = true;
      this.owner.refreshTrackInfo();
      this.owner.showDialog(2);
    }
  }

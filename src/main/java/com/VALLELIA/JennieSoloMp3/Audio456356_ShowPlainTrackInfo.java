/*
 * Runnable for the owner Audio456356 that removes dialog 3 and shows dialog 2 with only the item's
 * title and description, setting the artist, album, year and shoutcast fields to empty strings;
 * here refreshTrackInfo runs before the fields are assigned, not after.
 */
package com.VALLELIA.JennieSoloMp3;

final class Audio456356_ShowPlainTrackInfo implements Runnable {
    final Audio456356 owner;
    final AudioItem item;

    Audio456356_ShowPlainTrackInfo(Audio456356 owner, AudioItem item)
    {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void run()
    {
      this.owner.removeDialog(3);
      this.owner.clearTrackInfo();
      this.owner.refreshTrackInfo();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.updateTrackInfoViews();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
    }
  }

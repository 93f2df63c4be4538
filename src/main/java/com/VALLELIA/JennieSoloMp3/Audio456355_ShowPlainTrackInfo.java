package com.VALLELIA.JennieSoloMp3;

final class Audio456355_ShowPlainTrackInfo
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Unlike the lookup callback, this refreshes before the fields are filled and then shows
        // dialog 2 with only item title and description.
        owner.clearTrackInfo();
        owner.refreshTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio456355 owner;
    final AudioItem item;

    Audio456355_ShowPlainTrackInfo(Audio456355 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}

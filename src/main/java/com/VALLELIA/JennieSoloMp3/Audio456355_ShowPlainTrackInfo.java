package com.VALLELIA.JennieSoloMp3;

final class Audio456355_ShowPlainTrackInfo
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(Audio456355.TRACK_INFO_PROGRESS_DIALOG);
        // Unlike the lookup callback, this refreshes before the fields are filled and then shows
        // the info dialog with only item title and description.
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
        owner.showDialog(Audio456355.TRACK_INFO_DIALOG);
    }

    final Audio456355 owner;
    final AudioItem item;

    Audio456355_ShowPlainTrackInfo(Audio456355 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}

package com.VALLELIA.JennieSoloMp3;

final class Audio456355_TrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        // The wait dialog is closed before the info dialog is shown; title and description always
        // come from the item, while the other fields come from trackInfo.
        owner.removeDialog(Audio456355.TRACK_INFO_PROGRESS_DIALOG);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            // A null result still opens the info dialog, with empty artist, album and year instead
            // of an error.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfo();
        owner.showDialog(Audio456355.TRACK_INFO_DIALOG);
    }

    final Audio456355 owner;
    final AudioItem item;

    Audio456355_TrackInfoListener(Audio456355 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}

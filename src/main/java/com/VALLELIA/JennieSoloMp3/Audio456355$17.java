package com.VALLELIA.JennieSoloMp3;

final class Audio456355$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before dialog 2 is shown; title and description always come from the
        // item, while the other fields come from trackinfo.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            // A null result still opens the info dialog, with empty artist, album and year instead
            // of an error.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfo();
        outer.showDialog(2);
    }

    final Audio456355 outer;
    final AudioItem item;

    Audio456355$17(Audio456355 audio456355, AudioItem audioitem)
    {
        outer = audio456355;
        item = audioitem;
    }
}

package com.VALLELIA.JennieSoloMp3;

final class Audio456355$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Unlike the lookup callback, this refreshes before the fields are filled and then shows
        // dialog 2 with only item title and description.
        outer.clearTrackInfo();
        outer.refreshTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio456355 outer;
    final AudioItem item;

    Audio456355$18(Audio456355 audio456355, AudioItem audioitem)
    {
        outer = audio456355;
        item = audioitem;
    }
}

package com.VALLELIA.JennieSoloMp3;

final class Audio456355$16 implements MetadataTask.LoadListener
{
    final Audio456355 outer;
    final AudioItem item;

    @Override
    public final void onLoaded(TrackInfo streaminfo)
    {
        outer.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned html; other errors are dropped without
        // effect.
        if (errorCode == -3 || errorCode == -1)
        {
            outer.lastBadHtml = html;
        }
    }

    Audio456355$16(Audio456355 audio456355, AudioItem audioitem)
    {
        outer = audio456355;
        item = audioitem;
    }
}

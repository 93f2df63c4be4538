/*
 * Passes the outcome of loading metadata for one audio item back to its Audio456355 owner, which
 * displays the track info on success.
 */
package com.VALLELIA.JennieSoloMp3;

final class Audio456355_MetadataListener implements MetadataTask.LoadListener
{
    final Audio456355 owner;
    final AudioItem item;

    @Override
    public final void onLoaded(TrackInfo trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only these two error codes keep the HTML on the owner; any other error is dropped.
        if (errorCode == -3 || errorCode == -1)
        {
            owner.lastBadHtml = html;
        }
    }

    Audio456355_MetadataListener(Audio456355 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}

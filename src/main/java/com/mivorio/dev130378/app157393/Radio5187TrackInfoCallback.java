/*
 * Completes a track info lookup for one AudioItem on a Radio5187 by clearing trackInfoTask,
 * writing all trackInfo fields, setting showingTrackInfo and clearing trackInfoItem before opening
 * dialog 2. Title and description always come from the item; only artist, album and year depend on
 * the TrackInfo.
 */
package com.mivorio.dev130378.app157393;

final class Radio5187TrackInfoCallback implements TrackInfoCallback {
    final Radio5187 radio;
    final AudioItem item;

    Radio5187TrackInfoCallback(Radio5187 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed first, and every track field is set before showDialog(2).
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            // A null trackInfo clears artist, album and year to empty strings, so values from an
            // earlier item never remain.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Never taken from the lookup, so it is blank after every result.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}

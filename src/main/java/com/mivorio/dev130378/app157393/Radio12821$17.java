package com.mivorio.dev130378.app157393;

final class Radio12821$17 implements Runnable {
    final Radio12821 radio;
    final AudioItem item;

    Radio12821$17(Radio12821 mediaplayer, AudioItem audioitem) {
        super();
        radio = mediaplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This fills the same fields as a null trackinfo, but access$5400 runs before
        // showingTrackInfo is set, not after.
        radio.removeDialog(3);
        Radio12821.access$5200(radio);
        Radio12821.access$5400(radio);
        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings, never null.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio12821.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

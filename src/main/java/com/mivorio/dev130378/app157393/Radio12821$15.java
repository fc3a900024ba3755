package com.mivorio.dev130378.app157393;

final class Radio12821$15 implements StreamInfoTask.DownloadListener2 {
    final Radio12821 radio;
    final AudioItem item;

    Radio12821$15(Radio12821 mediaplayer, AudioItem audioitem) {
        super();
        radio = mediaplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackResult(TrackResult trackresult) {
        Radio12821.access$3100(radio, item, trackresult);
    }

    @Override
    public final void onFailure(String response, int code) {
        // Only failure codes -3 and -1 keep the response text in lastBadHtml. Every other failure
        // is ignored.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = response;
        }
    }
}

/*
 * Bridges StreamInfoDownloader results for one AudioItem to a Radio12821: onStreamInfo passes the
 * captured item and the result to showTrackInfo, while onError only ever touches lastBadHtml.
 */
package com.mivorio.dev130378.app157393;

final class Radio12821StreamInfoListener implements StreamInfoDownloader.DownloadListener2 {
    final Radio12821 radio;
    final AudioItem item;

    Radio12821StreamInfoListener(Radio12821 mediaplayer, AudioItem audioitem) {
        super();
        radio = mediaplayer;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo trackresult) {
        radio.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only failure codes -3 and -1 keep the stream url in lastBadHtml. Every other failure
        // is ignored.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = url;
        }
    }
}

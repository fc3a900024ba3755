/*
 * Ties a StreamInfoDownloader request to one AudioItem on a Radio5195, so each result reaches
 * showTrackInfo with the item it was made for; onError changes nothing but lastBadHtml.
 */
package com.mivorio.dev130378.app157393;

final class Radio5195StreamInfoListener implements StreamInfoDownloader.DownloadListener2 {
    final Radio5195 radio;
    /**
     * Set once in the constructor and never replaced.
     */
    final AudioItem item;

    Radio5195StreamInfoListener(Radio5195 activity, AudioItem audioItem) {
       radio = activity;
       item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Forwards the stream info for this item to the activity.
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int type) {
       // Only failure types -3 and -1 keep the stream url in lastBadHtml; other types are
       // ignored.
       switch (type) {
          case -3:
          case -1:
             radio.lastBadHtml = url;
       }
    }

}

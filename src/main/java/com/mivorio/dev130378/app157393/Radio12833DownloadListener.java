package com.mivorio.dev130378.app157393;

/**
 * Forwards stream info for one item to the radio and keeps the stream url of selected download errors.
 */
final class Radio12833DownloadListener implements StreamInfoDownloader.DownloadListener2 {
    final Radio12833 radio;
    final AudioItem item;

    Radio12833DownloadListener(Radio12833 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int errCode) {
        // Only codes -3 and -1 store the stream url. Other errors leave lastBadHtml unchanged.
        if (errCode == -3 || errCode == -1)
            radio.lastBadHtml = url;
    }
}

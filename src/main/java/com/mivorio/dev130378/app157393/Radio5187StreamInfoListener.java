/*
 * Routes StreamInfoDownloader results for one AudioItem to a Radio5187: onStreamInfo calls
 * showTrackInfo with the captured item, and onError stores its message argument only for the codes
 * it checks.
 */
package com.mivorio.dev130378.app157393;

final class Radio5187StreamInfoListener implements StreamInfoDownloader.DownloadListener2 {
    final Radio5187 radio;
    final AudioItem item;

    Radio5187StreamInfoListener(Radio5187 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 record the stream url in lastBadHtml; all other codes are ignored.
        if ((code == -3) || (code == -1))
            radio.lastBadHtml = message;
    }
}

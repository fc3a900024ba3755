/*
 * Listener for stream info about one audio item: results are handed to Radio12814.access$3100 with
 * the item, and errors with code -1 or -3 keep their message text in the instance's lastBadHtml,
 * while other error codes are ignored.
 */
package com.mivorio.dev130378.app157393;

final class Radio12814$15
    implements StreamInfoDownloader.DownloadListener2
{

    Radio12814$15(Radio12814 radio12814, AudioItem audioitem)
    {
        radio = radio12814;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        Radio12814.access$3100(radio, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(-1 == i || -3 == i)
            radio.lastBadHtml = s;
    }

    final Radio12814 radio;
    final AudioItem item;
}

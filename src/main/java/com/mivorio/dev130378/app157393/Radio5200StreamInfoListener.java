/*
 * Bound to one Radio5200 and one AudioItem, it sends a successful result to showTrackInfoDialog
 * together with that item.
 */
package com.mivorio.dev130378.app157393;

/**
 * Passes stream info for item to owner. onError stores s in lastBadHtml only for codes -1 and -3
 * and ignores every other code.
 */
final class Radio5200StreamInfoListener implements StreamInfoDownloader.DownloadListener2
{

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        owner.showTrackInfoDialog(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        // Codes -2 and 0 have their own labels but, like the default, do nothing.
        case -2: 
        default:
            break;

        case -3: 
        case -1:
            owner.lastBadHtml = s;
            break;

        case 0:
            break;
        }
    }

    Radio5200StreamInfoListener(Radio5200 radio5200, AudioItem audioitem)
    {
        super();
        owner = radio5200;
        item = audioitem;
    }

    /**
     * Set in the constructor; declared after the methods but assigned before any callback can run.
     */
    final Radio5200 owner;
    final AudioItem item;
}

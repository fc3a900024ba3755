/*
 * Forwards stream info for one AudioItem to the Radio12726 activity, and on a failed download with
 * code -3 or -1 keeps the response text in its lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev130378.app157393;

final class TrackDownloadListener
  implements Downloader.DownloadListener2
{
  final Radio12726 radio;
  final AudioItem item;

  TrackDownloadListener(Radio12726 activity, AudioItem audioItem)
  {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void onStreamInfoLoaded(StreamInfo streamInfo)
  {
    radio.onStreamInfoReceived(item, streamInfo);
  }

  @Override
  public final void onDownloadFailed(String response, int code)
  {
    if ((code == -3) || (code == -1))
    {
      radio.lastBadHtml = response;
    }
  }
}

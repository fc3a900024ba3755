/*
 * Connects a StreamInfoDownloader request for one AudioItem to a Radio5194: a result is forwarded
 * with that item to showTrackInfo, and errors only ever update lastBadHtml.
 */
package com.mivorio.dev130378.app157393;

final class Radio5194StreamInfoListener
  implements StreamInfoDownloader.DownloadListener2
{
  final Radio5194 radio;
  /**
   * Fixed at construction and paired with every result.
   */
  final AudioItem item;

  Radio5194StreamInfoListener(Radio5194 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String url, int resultCode)
  {
    // Only codes -3 and -1 keep the stream url. The cases share one body, and other codes
    // leave lastBadHtml unchanged.
    switch (resultCode) {
    case -3:
    case -1:
      radio.lastBadHtml = url;
    }
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    radio.showTrackInfo(item, streamInfo);
  }
}

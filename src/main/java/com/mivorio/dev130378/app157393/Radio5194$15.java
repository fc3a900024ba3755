package com.mivorio.dev130378.app157393;

final class Radio5194$15
  implements Downloader.DownloadListener2
{
  final Radio5194 this$0;
  final AudioItem val$item;

  Radio5194$15(Radio5194 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onDownloadFinished(String html, int resultCode)
  {
    // Only codes -3 and -1 keep the downloaded HTML. The cases share one body, and other codes
    // leave downloadedHtml unchanged.
    switch (resultCode) {
    case -3:
    case -1:
      this$0.downloadedHtml = html;
    }
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    Radio5194.access$3100(this$0, val$item, streamInfo);
  }
}

package com.mivorio.dev130378.app157393;

final class Radio5187$15 implements StreamInfoFetcher.DownloadListener2 {
    final Radio5187 this$0;
    final AudioItem val$item;

    Radio5187$15(Radio5187 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        Radio5187.access$3100(this$0, val$item, streamInfo);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 record the message in lastStreamError; all other codes are ignored.
        if ((code == -3) || (code == -1))
            this$0.lastStreamError = message;
    }
}

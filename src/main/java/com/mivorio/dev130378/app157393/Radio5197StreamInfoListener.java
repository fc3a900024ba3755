package com.mivorio.dev130378.app157393;

        /**
         * Listener tied to one item, so the stream info is passed on together with the item it was
         * requested for.
         */
        final class Radio5197StreamInfoListener implements StreamInfoDownloader.DownloadListener2
        {
            final Radio5197 radio;
            final AudioItem item;
            
            @Override
            public final void onError(String url, int code)
            {
                // only these error codes keep the stream url
                if (code == -3 || code == -1)
                    radio.lastBadHtml = url;
            }

            @Override
            public final void onStreamInfo(StreamInfo streamInfo)
            {
                // Forwards the captured item along with the result. All other error codes leave
                // lastBadHtml as it was.
                radio.showTrackInfo(item, streamInfo, null);
            }

            Radio5197StreamInfoListener(Radio5197 radio, AudioItem item)
            {
                this.radio = radio;
                this.item = item;
            }
        }

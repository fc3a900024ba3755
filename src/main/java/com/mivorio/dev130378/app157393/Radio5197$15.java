package com.mivorio.dev130378.app157393;

        /**
         * Listener tied to one item, so the stream info is passed on together with the item it was
         * requested for.
         */
        final class Radio5197$15 implements StreamInfoLoader.Listener
        {
            final Radio5197 this$0;
            final AudioItem val$item;
            
            @Override
            public final void onError(String html, int code)
            {
                // only these error codes keep the returned text
                if (code == -3 || code == -1)
                    this$0.lastBadHtml = html;
            }

            @Override
            public final void onStreamInfo(StreamInfo streamInfo)
            {
                // Forwards the captured item along with the result. All other error codes drop the
                // text silently.
                Radio5197.access$3100(this$0, val$item, streamInfo);
            }

            Radio5197$15(Radio5197 radio, AudioItem item)
            {
                this$0 = radio;
                val$item = item;
            }
        }

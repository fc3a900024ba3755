package com.mivorio.dev130378.app157393;

        /**
         * Shows dialog 2 for the item with every track field blank, as when no track info is
         * available.
         */
        final class Radio5197$17 implements Runnable
        {

            final Radio5197 this$0;
            final AudioItem val$item;

            @Override
            public final void run()
            {
                this$0.removeDialog(3);
                Radio5197.access$5200(this$0);
                // Called before the fields are filled, unlike the track info listener, which calls
                // it after.
                Radio5197.access$5400(this$0);
                this$0.trackInfoItemTitle = val$item.title;
                this$0.trackInfoArtist = "";
                this$0.trackInfoTitle = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoComment = "";
                this$0.trackInfoItemUrl = val$item.url;
                Radio5197.access$5000(this$0);
                this$0.showingTrackInfo = true;
                this$0.showDialog(2);
            }

                Radio5197$17(Radio5197 radio, AudioItem item)
                {
                    this$0 = radio;
                    val$item = item;
                }
        }

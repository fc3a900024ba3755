package com.mivorio.dev130378.app157393;

            /**
             * Fills the track info fields for one item and then shows dialog 2, replacing dialog
             * 3.
             */
            final class Radio5197$16
                implements TrackInfoCallback
            {

                final Radio5197 this$0;
                final AudioItem val$item;

                @Override
                public final void onTrackInfo(TrackInfo trackInfo)
                {
                    this$0.removeDialog(3);
                    Radio5197.access$5200(this$0);
                    this$0.trackInfoItemTitle = val$item.title;
                    // A null result blanks artist, title and album, so values from a previously
                    // shown track never remain.
                    if (trackInfo != null)
                    {
                        this$0.trackInfoArtist = trackInfo.artist;
                        this$0.trackInfoTitle = trackInfo.title;
                        this$0.trackInfoAlbum = trackInfo.album;
                    } else
                    {
                        this$0.trackInfoArtist = "";
                        this$0.trackInfoTitle = "";
                        this$0.trackInfoAlbum = "";
                    }
                    // Comment is always cleared, even when track info arrives.
                    this$0.trackInfoComment = "";
                    this$0.trackInfoItemUrl = val$item.url;
                    Radio5197.access$5000(this$0);
                    // Set before showDialog(2), so the flag is already true while the dialog is
                    // built.
                    this$0.showingTrackInfo = true;
                    Radio5197.access$5400(this$0);
                    this$0.showDialog(2);
                }

                Radio5197$16(Radio5197 radio, AudioItem item)
                {
                    this$0 = radio;
                    val$item = item;
                }
            }

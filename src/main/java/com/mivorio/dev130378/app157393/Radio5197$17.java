/*
 * Runnable that sets the same Radio5197 fields as a track-info lookup with no result. It blanks
 * artist, title, album and comment, keeps the item's title and url, sets showingTrackInfo and
 * shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev130378.app157393;

        final class Radio5197$17 implements Runnable
        {

            final Radio5197 radio;
            final AudioItem item;

            @Override
            public final void run()
            {
                radio.removeDialog(3);
                Radio5197.access$5200(radio);
                Radio5197.access$5400(radio);
                radio.trackInfoItemTitle = item.title;
                radio.trackInfoArtist = "";
                radio.trackInfoTitle = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoComment = "";
                radio.trackInfoItemUrl = item.url;
                Radio5197.access$5000(radio);
                radio.showingTrackInfo = true;
                radio.showDialog(2);
            }

                Radio5197$17(Radio5197 radio, AudioItem item)
                {
                    this.radio = radio;
                    this.item = item;
                }
        }

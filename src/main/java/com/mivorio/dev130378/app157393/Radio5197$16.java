/*
 * Callback for a track-info lookup on an AudioItem. It removes dialog 3, then copies the item's
 * title and url and the result's artist, title and album into the Radio5197 fields. It then clears
 * the comment, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev130378.app157393;

            final class Radio5197$16
                implements TrackInfoCallback
            {

                final Radio5197 radio;
                final AudioItem item;

                @Override
                public final void onTrackInfo(TrackInfo trackInfo)
                {
                    radio.removeDialog(3);
                    Radio5197.access$5200(radio);
                    radio.trackInfoItemTitle = item.title;
                    // A null result blanks the three fields, so values from a previous item are
                    // not shown.
                    if (trackInfo != null)
                    {
                        radio.trackInfoArtist = trackInfo.artist;
                        radio.trackInfoTitle = trackInfo.title;
                        radio.trackInfoAlbum = trackInfo.album;
                    } else
                    {
                        radio.trackInfoArtist = "";
                        radio.trackInfoTitle = "";
                        radio.trackInfoAlbum = "";
                    }
                    radio.trackInfoComment = "";
                    radio.trackInfoItemUrl = item.url;
                    Radio5197.access$5000(radio);
                    radio.showingTrackInfo = true;
                    Radio5197.access$5400(radio);
                    radio.showDialog(2);
                }

                Radio5197$16(Radio5197 radio, AudioItem item)
                {
                    this.radio = radio;
                    this.item = item;
                }
            }

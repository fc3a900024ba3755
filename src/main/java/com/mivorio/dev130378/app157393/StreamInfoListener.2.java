/*
 * Receives stream details for one item and passes them to the owner's showTrackInfo along with
 * that item. On error it keeps the returned html on the owner for error types -3 and -1 only.
 */
package com.mivorio.dev130378.app157393;

final class StreamInfoListener implements Downloader.DownloadListener2
   {
      final Radio33544 owner;
      final AudioItem item;
      
      StreamInfoListener(Radio33544 owner, AudioItem item) 
      {
         this.owner = owner;
         this.item = item;
      }
      
      @Override
      public final void onStreamInfo(StreamInfo streamInfo) 
      {
         owner.showTrackInfo(item, streamInfo);
      }
      
      @Override
      public final void onError(String html, int errorType) 
      {
         //keep the html only for these two error types
         switch(errorType)
         {
            // Any other error type leaves the owner's previous lastBadHtml unchanged.
            case -3:
            case -1:
               owner.lastBadHtml = html;
               break;
         }
      }
   }

/*
 * An Android activity that lists radio and audio tracks, drives playback through a bound
 * AudioService, and keeps the list in step with Radio12713_PlaylistManager and an
 * AudioCacheService. The playlist is either built at once from resource arrays or requested from
 * the playlist manager. The manager's reply comes back as a local broadcast, which
 * PlaylistManagerReceiver adopts, reconciles with the service's list and shows through a
 * PlaylistAdapter. Control taps and context-menu picks become service intents, and
 * AudioServiceReceiver turns the service's state broadcasts back into button, title and time
 * updates. onStart binds the player and registers the receivers, and onStop undoes both and saves
 * the list. Setting a ringtone passes through write-settings and storage-permission prompts, with
 * the request carried in pendingRequestCode and pendingItemIndex.
 */
package com.mivorio.dev130378.app157393;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio12713 extends MivorioActivity implements View.OnClickListener,
                                                                  PlaylistAdapter.OnItemClickListener,
                                                                  PlaylistAdapter.OnItemContextMenuListener
{
   private static boolean firstLaunch = true;
   /**
    * Static, so one helper is shared by every instance of this activity; isParentReachable asks it
    * about the "material" parent.
    */
   private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

   private int toolbarColor;
   /**
    * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
    * ScrollView, onCreate restores it, and onPrepareDialog posts a scrollTo with it once the
    * description text is set.
    */
   int trackInfoScrollY;
   /**
    * trackTitle and the five fields below it hold what the track info dialog (id 2) shows.
    * onTrackInfoReady fills them and onPrepareDialog renders them. A null or empty value hides
    * that section's heading, divider and text.
    */
   String trackTitle;
   String trackArtist;
   String trackAlbum;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
    * across recreation and compared with the no_track string to decide whether a stop should blank
    * the title.
    */
   private String statusText;
   private PlaylistManagerReceiver playlistReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;

   /**
    * True when the resource arrays describe a playlist that must be expanded by the playlist
    * manager. It decides whether onCreate loads through the manager, whether onStop saves, and
    * whether onRestart reloads.
    */
   private boolean playlistExpandable;
   /**
    * One-shot request to start track 0. onServiceConnected or refreshPlaylistView consumes it and
    * clears it. onCreate starts it at false.
    */
   private boolean autoPlayFirst;
   private boolean retainingInstance;
   /**
    * Records a refresh-spinner request made before the options menu existed. onCreateOptionsMenu
    * starts the spinner when this is set. It is saved and restored with the instance state.
    */
   private boolean progressWhenReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh action. It is set when the playlist is
    * expandable.
    */
   private boolean needRefresh;
   boolean showingTrackInfo;
   private View trackInfoView;
   /**
    * Item whose track info is being fetched for the progress dialog (id 3). Null means no fetch is
    * awaited, and the file-info callback checks this to decide between showing results and just
    * closing the progress dialog.
    */
   AudioItem pendingItem;
   /**
    * The running info fetch. onDestroy and the progress dialog's cancel listener cancel it, and
    * onTrackInfoReady clears it.
    */
   TrackInfoTask infoTask;
   /**
    * URL that hasNewHtml treats as not worth fetching again. It is saved under the key
    * "LastBad7Html" and restored in onCreate. It is volatile because fetch callbacks may touch
    * this activity off the main thread.
    */
   volatile String lastBadHtml;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * -1 until onCreate asks ColorHelper.getAccentColor for a value; the share fallback text passes
    * it to ColorHelper.getColorName.
    */
   int themeIndex = -1;
   /**
    * Menu item whose action view is expanded as a refresh spinner. It is null when the menu is not
    * yet created or the refresh item was removed, and then startRefreshSpinner only records the
    * request.
    */
   private MenuItem refreshItem;
   private Playlist playlist;
   private AudioCacheApi playlistLoader;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView trackTitleView;
   /**
    * pendingRequestCode and pendingItemIndex carry a ringtone request (type 1, 2 or 3 and the list
    * position) across the permission prompts. -1 means no request is pending. Every path that
    * finishes or abandons the request resets both.
    */
   private int pendingRequestCode = -1;
   private int pendingItemIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   private LocalBroadcastManager broadcastManager;
   private Toast toast = null;
   /**
    * Color applied to the control icons and texts. applyToolbarTheme replaces it when given a
    * color, or when given -1 and the toolbar_theme attribute resolves; otherwise this start value
    * stays.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;
   private AudioService audioService;
   /**
    * serviceBound is set by playerConnection. serviceStarting marks a bind already requested, so
    * onStart and playTrack do not bind twice. onStop clears both after unbinding.
    */
   private boolean serviceBound = false;
   private boolean serviceStarting = false;
   private boolean cacheBound;
   /**
    * These flags gate the context-menu entries and the matching branches in onContextItemSelected.
    * A menu entry and its action are only available while its flag is true.
    */
   private boolean canSetRingtone = false;
   private boolean canSetNotification = false;
   private boolean canSetAlarm = false;
   private boolean canShare = true;
   private boolean showShareAction = true;
   private AudioCacheService cacheService;
   private CacheSyncTask syncTask;
   /**
    * Toggled on every blinker tick so the current-time view alternates between shown and hidden
    * while playback is paused.
    */
   private boolean blinkVisible = false;
   /**
    * Created while the activity is constructed, so its posts run on that thread's looper.
    * onTrackInfoReady and the info callbacks use it to touch dialogs from task results.
    */
   private final Handler handler = new Handler();
   private int screenRotation = -1;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It takes
    * precedence over autoPlayFirst and is cleared once used.
    */
   private int autoPlayTrack = -1;
   /**
    * When the player service binds, this takes the service object from the binder's
    * serviceReference, refreshes the controls, and reconciles playlists. If the service has no
    * list, it gets this one without autoplay. If the service already holds the same list, this
    * activity adopts the service's instance. A pending autoplay request then runs.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder service)
      {
         audioService = (AudioService) ( (ServiceBinder) service ).serviceReference.get();

         serviceBound = true;
         refreshPlayerUi();
         if ( audioService != null )
         {
            // A paused service on this same list restarts the time blink that stopBlinking or a
            // new activity instance left off.
            if ( isPlayingCurrentPlaylist() &&
                  audioService.getState() == AudioService.PlaybackState.Paused )
            {
               if ( blinker != null )
               {
                  blinker.start();
               }
            }

         }

         if ( playlist != null && audioService != null )
         {
            final Playlist downloadedList = audioService.getPlaylist();
            // A null or empty service list is replaced by ours, with autoplay off so handing the
            // list over does not start sound by itself.
            if ( downloadedList == null ||
                  downloadedList.size() == 0 )
            {
               audioService.setPlaylist( playlist );
               audioService.playerType = 3;
               audioService.setAutoPlay( false );
            }
            else if ( playlist.isSameAs( downloadedList ) )
            {
               // Taking the service's own object means the current index and state that the
               // service moves are the ones this activity reads, and the adapter is switched to
               // the same object.
               playlist = downloadedList;
               audioService.playerType = 3;
               audioService.setAutoPlay( false );

               final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if ( adapter != null )
               {
                  adapter.setPlaylist( downloadedList );
               }
            }

            // A specific track wins over the first-track request. Both flags are then cleared so a
            // later reconnect does not start playback again.
            if ( autoPlayTrack >= 0 )
            {
               playTrack( autoPlayTrack );
               autoPlayTrack = -1;
               autoPlayFirst = false;
            }
            else if ( autoPlayFirst )
            {
               playTrack( 0 );
               autoPlayFirst = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(final ComponentName name)
      {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy nulls
         // it.
         serviceBound = false;
      }
   };
   /**
    * When the cache service binds, this stores it, calls switchTo with the shared cache file name,
    * and then passes this activity's own cache file name to mergeAndDelete. The calls run in that
    * order.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder service)
      {
         cacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceReference.get();
         cacheBound = true;

         cacheService.switchTo( "audio_cache.dat" );
         cacheService.mergeAndDelete( "Radio12713_cache.dat" );
      }

      @Override
      public final void onServiceDisconnected(final ComponentName name)
      {
         cacheBound = false;
         // The loader is dropped with the cache connection.
         playlistLoader = null;
      }
   };
   /**
    * Each tick flips currentTimeView between visible and invisible. stopBlinking stops the ticks
    * and forces the view back to visible so it is not left hidden.
    */
   private Blinker blinker = new Blinker( new Runnable()
   {
      @Override
      public final void run()
      {
         if ( currentTimeView != null )
         {
            currentTimeView.setVisibility( ( blinkVisible ? View.VISIBLE
                  : View.INVISIBLE ) );
            blinkVisible = !blinkVisible;
         }
      }
   } );
   /**
    * Reads the service position, shows it on the seek bar and the time view, and re-posts itself
    * 1000 ms later while the service is playing. The loop ends on the first tick that finds
    * playback not running, and refreshPlayerUi starts it again. A position of -1 shows as "0:00".
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         if ( audioService != null )
         {
            if ( seekBar != null )
            {
               final int pos = audioService.getPosition();
               if ( pos != -1 )
               {
                  seekBar.setProgress( pos );
                  setCurrentTime( TimeFormatter.format( pos ) );
               }
               else
               {
                  seekBar.setProgress( pos );
                  setCurrentTime( "0:00" );
               }

               if ( audioService.isPlaying() )
               {
                  // The re-post is what keeps the loop alive. Without it the time would only
                  // change on POSITION_CHANGED broadcasts.
                  seekBar.postDelayed( progressUpdater, 1000L );
               }
            }
            else
            {
               // With no seek bar, only the time text is updated and the next tick is posted on
               // the time view instead.
               final int pos = audioService.getPosition();
               if ( pos != -1 )
               {
                  Radio12713.this.setCurrentTime( TimeFormatter.format( pos ) );
               }
               else
               {
                  Radio12713.this.setCurrentTime( "0:00" );
               }
               if ( audioService.isPlaying() )
               {
                  currentTimeView.postDelayed( progressUpdater, 1000L );
               }
            }
         }
      }
   };

   /**
    * Builds the share text for an item. A title gets a parenthesised list of whichever of artist,
    * album and year are non-empty, and then the URI if it is shareable. Without a title the URI
    * alone is used. The result is wrapped in the listening_to string. Example: title "Song",
    * artist "A", no album, year "1999" gives "Song (A, 1999)".
    */
   private String formatNowPlaying(final AudioItem audioItem)
   {
      String nowPlayingText = "";
      if ( audioItem != null )
      {
         String title = audioItem.title;
         if ( title != null && title.length() > 0 )
         {
            final String artist = audioItem.artist;
            final String album = audioItem.album;
            final String year = audioItem.year;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            // The parentheses are added only when at least one of the three parts exists, so a
            // bare title stays bare.
            if ( hasArtist || hasAlbum || hasYear )
            {
               title += " (";
               if ( hasArtist )
               {
                  title += artist;
                  if ( hasAlbum )
                  {
                     title += ", " + album;
                  }

                  if ( hasYear )
                  {
                     title += ", " + year;
                  }
               }
               else if ( hasAlbum )
               {
                  title += album;
                  if ( hasYear )
                  {
                     title += ", " + year;
                  }
               }
               else if ( hasYear )
               {
                  title += year;
               }

               title += ")";
            }

            if ( audioItem.hasShareableUri() )
            {
               if ( title.length() > 0 )
               {
                  title += " ";
               }
               title += audioItem.uri;
            }

            nowPlayingText = title;
         }
         else
         {
            // Fallback for untitled items; a null or empty URI leaves the text empty inside
            // listening_to.
            final String url = audioItem.uri;
            if ( url != null && url.length() > 0 )
            {
               nowPlayingText = audioItem.uri;
            }
         }
      }

      return getString( R.string.listening_to, nowPlayingText );
   }

   /**
    * Records the request, then checks storage permission. If permission is missing, it either
    * shows a rationale dialog first or asks right away. Both ways use the ringtone type as the
    * request code, so onRequestPermissionsResult can map codes 1, 2 and 3 back to a ringtone kind.
    * If permission is already granted, it applies the ringtone at once and clears the pending
    * request.
    */
   private void requestSetRingtone( final int ringtoneType, final int audioItemIndex )
   {
      pendingRequestCode = ringtoneType;
      pendingItemIndex = audioItemIndex;
      final int permissionCheck = ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
      if ( permissionCheck != PackageManager.PERMISSION_GRANTED )
      {
         if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
         {
            showConfirmDialog( getString( R.string.file_save_permission_request ),
                                     new DialogInterface.OnClickListener()
                                     {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int button)
                                        {
                                           switch ( button )
                                           {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                 // pendingRequestCode equals ringtoneType here, so
                                                 // the permission callback gets the same code as the
                                                 // direct request below.
                                                 ActivityCompat.requestPermissions( Radio12713.this,
                                                       new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                       pendingRequestCode );
                                                 break;

                                              default:
                                                 // The cancel button reaches this listener too
                                                 // (showConfirmDialog gives both buttons one
                                                 // listener), so any non-positive button drops the
                                                 // request.
                                                 pendingRequestCode = -1;
                                                 pendingItemIndex = -1;
                                                 break;
                                           }
                                        }
                                     },
                                     new DialogInterface.OnCancelListener()
                                     {
                                        @Override
                                        public final void onCancel(DialogInterface dialogInterface)
                                        {
                                           pendingRequestCode = -1;
                                           pendingItemIndex = -1;

                                        }
                                     } );
         }
         else
         {
            ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                         ringtoneType );
         }
      }
      else
      {
         // request codes 1, 2 and 3 stand for ringtone, notification and alarm
         switch ( ringtoneType )
         {
            case 1:
               setRingtoneFromItem( audioItemIndex, RingtoneManager.TYPE_RINGTONE );
               break;

            case 2:
               setRingtoneFromItem( audioItemIndex, RingtoneManager.TYPE_NOTIFICATION );
               break;

            case 3:
               setRingtoneFromItem( audioItemIndex, RingtoneManager.TYPE_ALARM );
               break;

            default:
               break;
         }

         // The request is complete on this path, so clearing stops onActivityResult from applying
         // it again.
         pendingRequestCode = -1;
         pendingItemIndex = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
    * milliseconds. onCreate passes 0 when track info state is being restored and a day otherwise.
    * The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
    * PlaylistManagerReceiver.
    */
   private void loadPlaylist( final long maxAgeMillis )
   {
      final Intent intent =
            new Intent( "com.mivorio.dev130378.app157393.Radio12713.PlaylistManager.action.LOAD",
                               null, this, Radio12713_PlaylistManager.class );
      intent.putExtra( "com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio12713_playlist.json" );
      intent.putExtra( "com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
      startService( intent );
   }

   /**
    * Ends an info fetch. It clears infoTask and pendingItem first, so the progress dialog's cancel
    * listener and the file-info callback see nothing in flight. It then posts the dialog work to
    * the handler: close the progress dialog, fill the track fields, and show the info dialog.
    */
   private void onTrackInfoReady(final AudioItem item, final StreamInfo info, final TrackInfo tags)
   {
      infoTask = null;
      pendingItem = null;
      if ( handler != null )
      {
         handler.post(
               new Runnable()
               {
                  @Override
                  public final void run()
                  {
                     removeDialog( 3 );
                     String shoutcast = "";
                     // The comparison with StreamInfo.empty() is by reference, so the sentinel
                     // that the no-fetch and failure paths pass counts as no stream data.
                     if ( info != null && info != StreamInfo.empty() )
                     {
                        final String lineSep = System.getProperty( "line.separator" );
                        if ( info.getSongTitle().length() > 0 )
                        {
                           // Example: item title "Jazz FM" and song "Blue" give "Jazz FM", two
                           // line separators, then "Blue".
                           trackTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        }
                        else
                        {
                           trackTitle = item.title;
                        }

                           // Five lines: online or offline (any non-zero streamStatus is online),
                           // current and unique listeners, peak, maximum and bitrate.
                           shoutcast = getString( ( info.streamStatus != 0 ?
                                 R.string.metadata_status_online :
                                 R.string.metadata_status_offline ) ) +
                                       lineSep +
                                       getString( R.string.metadata_current_listeners, info.currentListeners,
                                                        info.uniqueListeners ) +
                                       lineSep +
                                       getString( R.string.metadata_peak_listeners, info.peakListeners ) +
                                       lineSep +
                                       getString( R.string.metadata_max_listeners, info.maxListeners ) +
                                       lineSep +
                                       getString( R.string.metadata_bitrate, info.bitrate );
                     }
                     else
                     {
                        trackTitle = item.title;
                     }

                     trackShoutcast = shoutcast;
                     // Artist, album and year come from a file's tags; without them they are blanked.
                     // That keeps values from an earlier item out of the dialog.
                     trackArtist = tags != null ? tags.artist : "";
                     trackAlbum = tags != null ? tags.album : "";
                     trackYear = tags != null ? tags.year : "";
                     trackDescription = item.description;
                     // A newly shown info dialog starts scrolled to the top; only a restore after
                     // recreation keeps an earlier offset.
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog( 2 );
                     hasNewHtml( item.uri );
                  }
               } );
      }
   }

   /**
    * Both buttons share one click listener, so callers must switch on the button value. Back or an
    * outside touch goes to cancelListener instead.
    */
   private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                          final DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder( this )
            .setMessage( message )
            .setPositiveButton( android.R.string.ok, listener )
            .setNegativeButton( android.R.string.cancel, listener )
            .setOnCancelListener( cancelListener )
            .create().
            show();
   }

   /**
    * Shows pause while playing and play otherwise. It counts as playing only when the service is
    * on this activity's playlist, so playback of another list shows the play button. Buttons are
    * looked up lazily and skipped if absent.
    */
   private void updateControlButtons(boolean playing)
   {
      playing = ( playing && isPlayingCurrentPlaylist() );
      if ( playButton == null )
      {
         playButton = (ImageButton) findViewById( R.id.play );
      }

      if ( playButton != null )
      {
         if ( playing )
         {
            playButton.setVisibility( View.GONE );
         }
         else
         {
            playButton.setVisibility( View.VISIBLE );
         }
      }

      if ( pauseButton == null )
      {
         pauseButton = (ImageButton) findViewById( R.id.pause );
      }

      if ( pauseButton != null )
      {
         if ( playing )
         {
            pauseButton.setVisibility( View.VISIBLE );
         }
         else
         {
            pauseButton.setVisibility( View.GONE );
         }
      }
   }

   @Override
   protected void setContentView()
   {
      setContentView( R.layout.audio_main );
   }

   /**
    * False for a null URL or one equal to lastBadHtml. onPrepareDialog uses this to skip the
    * network fetch and show empty stream info instead.
    */
   private boolean hasNewHtml(final String url)
   {
      return url != null && !url.equals( lastBadHtml );
   }

   /**
    * Keeps the request and asks the user to allow system-settings writes. OK opens the system
    * screen for this package with request code 50. onActivityResult then checks canWriteSettings
    * again and resumes requestSetRingtone with the kept values. Cancel or back drops them.
    */
   private void requestWriteSettingsPermission( final int ringtoneType, final int audioItemIndex )
   {
      pendingRequestCode = ringtoneType;
      pendingItemIndex = audioItemIndex;
      showConfirmDialog( getString( R.string.write_settings_permission_request ),
                               new DialogInterface.OnClickListener()
                               {
                                  @Override
                                  public final void onClick(DialogInterface dialog, int button)
                                  {
                                     switch ( button )
                                     {
                                        case DialogInterface.BUTTON_POSITIVE:
                                           final Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                           intent.setData( Uri.parse( "package:com.mivorio.dev130378.app157393" ) );
                                           startActivityForResult( intent, 50 );
                                           break;

                                        default:
                                           pendingRequestCode = -1;
                                           pendingItemIndex = -1;
                                           break;
                                     }
                                  }
                               },
                               new DialogInterface.OnCancelListener()
                               {
                                  @Override
                                  public final void onCancel(final DialogInterface dialogInterface)
                                  {
                                     pendingRequestCode = -1;
                                     pendingItemIndex = -1;

                                  }
                               } );

   }

   /**
    * Hands a freshly loaded list to the service while keeping its place. If the service holds an
    * object other than our current list and not the same playlist as newPlaylist, it is left
    * alone. Otherwise the current index is worked out again from the service's current item, the
    * service's player state is copied in, and the list is given to the service.
    */
   private void syncWithServicePlaylist(final Playlist newPlaylist)
   {
      if ( audioService != null && newPlaylist != null )
      {
         final Playlist audioServicePlaylist = audioService.getPlaylist();
         if ( audioServicePlaylist != null )
         {
            Playlist.isDebugEnabled();
            if ( !audioServicePlaylist.isEqualTo( (Object) playlist ) )
            {
               if ( !audioServicePlaylist.isSameAs( newPlaylist ) )
               {
                  // Returning here leaves the service with its own, unrelated list and does not
                  // call setPlaylist.
                  return;
               }

               int currentTrack = audioServicePlaylist.getCurrentIndex();
               // The stored index is recomputed when it is unset or the new list does not hold
               // the item the service is playing there. Item equality is tried first, then a URI match.
               if ( currentTrack == -1 ||
                    !newPlaylist.isValidIndex( currentTrack ) || !AudioItem.areSame( newPlaylist.getItem( currentTrack ),
                                        audioService.getCurrentItem() ) )
               {
                  final AudioItem audioServiceItem = audioService.getCurrentItem();
                  if ( audioServiceItem != null )
                  {
                     // Example: the service plays URI u at stored index 4, but the new list holds
                     // u at index 2. If indexOf misses it, indexOfUri finds 2.
                     currentTrack = newPlaylist.indexOf( audioServiceItem );
                     if ( currentTrack == -1 )
                     {
                        currentTrack = newPlaylist.indexOfUri( audioServiceItem.uri );
                     }
                  }
                  else
                  {
                     currentTrack = -1;
                  }
               }

               // -1 or any out-of-range value leaves the new list's own current index untouched.
               if ( newPlaylist.isValidIndex( currentTrack ) )
               {
                  newPlaylist.setCurrentIndex( currentTrack );
               }
            }

            // The state is copied whenever the service has a list, including when it equals our
            // current list.
            newPlaylist.playerState = audioService.getState();
         }

         // This is also reached when the service had no list at all, which hands it newPlaylist
         // directly.
         audioService.setPlaylist( newPlaylist );
         audioService.playerType = 3;
      }
   }

   /**
    * False when the cache service is unbound or the name is null or empty. Otherwise it checks the
    * file at the path the cache service maps the name to.
    */
   private boolean cachedFileExists(final String fileName)
   {
      return cacheService != null && fileName != null && fileName.length() > 0 &&
             new File( cacheService.getCachedPath( fileName ) ).exists();
   }

   /**
    * One Toast is made lazily and reused. A new message replaces the text of the one already on
    * screen instead of queuing another toast. Null or empty messages are ignored.
    */
   private void showToast(final String msg)
   {
      if ( msg != null && msg.length() > 0 )
      {
         if ( toast == null )
         {
            toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
         }
         if ( toast != null )
         {
            toast.setText( msg );
            toast.show();
         }
      }
   }

   /**
    * Colors the play, pause and stop icons and the title and time texts. A color of -1 means the
    * text color is taken from the toolbar_theme attribute's themed context. secondaryColor starts
    * equal to the primary color and becomes a tint of it when that attribute resolves. onCreate
    * passes -1 and onToolbarSwatchReady passes the text swatch.
    */
   private void applyToolbarTheme(int color)
   {
      if ( color == -1 )
      {
         final int resId = ThemeUtils.getAttributeResourceId( this,
                                                    R.attr.toolbar_theme );
         if ( resId != 0 )
         {
            primaryColor = color = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, resId ) );
         }
      }
      else
      {
         primaryColor = color;
      }

      secondaryColor = primaryColor;
      final int resId = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme );
      if ( resId != 0 )
      {
         secondaryColor = ThemeUtils.getTintColor( ThemeUtils.getThemedContext( this, resId ), primaryColor );
      }

      final ImageView playButton = (ImageView) findViewById( R.id.play );
      if ( playButton != null )
      {
         playButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
      }

      final ImageView pauseButton = (ImageView) findViewById( R.id.pause );
      if ( pauseButton != null)
      {
         pauseButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
      }

      final TextView trackTitleText = (TextView) findViewById( R.id.track_title );
      if ( trackTitleText != null )
      {
         trackTitleText.setTextColor( primaryColor );
      }

      final TextView progressText = (TextView) findViewById( R.id.time_current );
      if ( progressText != null )
      {
         progressText.setTextColor( primaryColor );
      }

      final ImageView stopButton = (ImageView) findViewById( R.id.stop );
      if ( stopButton != null )
      {
         stopButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
      }
   }

   /**
    * Checks, in order, that external storage is mounted, a playlist exists, the position holds an
    * item, the item is not a live stream, and (for ringtones only) the device has telephony. Each
    * failed check shows a long toast. Otherwise it starts SetRingtoneService with the item, the
    * playlist folder and the type, and that service answers with broadcasts to
    * SetRingtoneReceiver.
    */
   private void setRingtoneFromItem( final int position, final int ringtoneType )
   {
      if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
      {
         if ( playlist != null )
         {
            AudioItem item = null;
            if ( playlist.isValidIndex( position ) )
            {
               item = playlist.getItem( position );
            }

            if ( item != null )
            {
               if ( item.type.isLiveStream() )
               {
                  final Toast t = Toast.makeText( this,
                                                            getString( R.string.unable_to_set_live_stream,
                                                                               getRingtoneTypeName( ringtoneType ) ),
                                                            Toast.LENGTH_LONG );
                  t.show();
               }
               else if ( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
               {
                  Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
               }
               else
               {
                  final Intent intent = new Intent( this, SetRingtoneService.class );
                  intent.putExtra( "com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_ITEM", item );
                  intent.putExtra( "com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                  intent.putExtra( "com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                  startService( intent );
               }
            }
            else
            {
               Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            }
         }
         else
         {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
         }
      }
      else
      {
         Toast.makeText( this,
                                 getString( R.string.unable_to_set_no_external_storage,
                                                    getRingtoneTypeName( ringtoneType ) ),
                                 Toast.LENGTH_LONG ).show();
      }
   }

   /**
    * Looks the view up once and caches it; onStop does not clear this one, unlike the title view
    * and seek bar.
    */
   private void setCurrentTime(final String timeString)
   {
      if ( currentTimeView == null )
      {
         currentTimeView = (TextView) findViewById( R.id.time_current );
      }

      if ( currentTimeView != null )
      {
         currentTimeView.setText( timeString );
      }
   }

   /**
    * Makes the index current, takes the item from the adapter, and starts the service's play
    * action for that index after handing it the playlist with autoplay off. Nothing is played when
    * the adapter has no item there or the service is not yet bound. recyclerView must already
    * exist.
    */
   private void playTrack(final int index)
   {
      if ( playlist != null )
      {
         playlist.setCurrentIndex( index );
      }

      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      final AudioItem selectedItem = ( adapter != null ? adapter.getItem( index ) : null );
      if ( selectedItem != null && audioService != null )
      {
         audioService.setPlaylist( playlist );
         audioService.playerType = 3;
         audioService.setAutoPlay( false );

         final Intent intent = new Intent( audioService.getPlayAction(),
                                                     null, this, audioService.getClass() );
         intent.putExtra( "com.mivorio.dev130378.app157393.extra.TRACK_INDEX", index );
         startService( intent );

         // Dropping the cached title view lets refreshPlayerUi, which sets the title only while
         // this is null, show the new track's text.
         trackTitleView = null;
         if ( !serviceBound )
         {
            serviceStarting = true;
            // The bind reuses the play intent. When this bind connects, onServiceConnected does
            // the UI refresh that the bound case does right away.
            bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
         }
         else
         {
            refreshPlayerUi();
         }
      }
   }

   /**
    * The text is stored in statusText before any view lookup, so it survives recreation even when
    * the title view is missing.
    */
   private void setTrackTitle(final String title)
   {
      statusText = title;
      if ( trackTitleView == null )
      {
         trackTitleView = (TextView) findViewById( R.id.track_title );
      }

      if ( trackTitleView != null )
      {
         trackTitleView.setText( title );
      }
   }

   /**
    * Maps a RingtoneManager type to its display label and throws IllegalArgumentException for any
    * other value. The request codes 1 to 3 must be converted to these constants before this is
    * called.
    */
   private String getRingtoneTypeName(final int ringtoneType)
   {
      int stringId;
      switch ( ringtoneType )
      {
         case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;

         default:
            throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
      }

      return getString( stringId );
   }

   /**
    * Yields "radio_event".
    */
   private static String getAnalyticsEvent()
   {
      return "Radio".toLowerCase() + "_event";
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray( R.array.activity_000_classes );
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString( R.string.Radio12713_activity_title );
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return activityHelper.isReachable( this, "material" );
   }

   /**
    * Rebuilds the list from the asset path and resource arrays through the playlist manager. The
    * built playlist is set as the manager's current one before the EXPAND intent is sent, along
    * with the resource ids and a save-after-expanding flag. A spinner is started, and
    * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
    */
   private void reloadPlaylist()
   {
      final Intent intent = new Intent( "com.mivorio.dev130378.app157393.Radio12713.PlaylistManager.action.EXPAND",
                                                  null, getApplicationContext(),
                                                  Radio12713_PlaylistManager.class );

      final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
      expander.path = "Radio12713/radio_playlist_157393_130378_12713";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      // Shuffle carries over from the current mode, while repeat always restarts at OFF.
      expander.shuffleMode = getPlaybackMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.id = getClass().getName();
      Radio12713_PlaylistManager.setCurrentPlaylist( expander.build() );
      intent.putExtra( "com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID", R.array.Radio12713_track_files );
      intent.putExtra( "com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio12713_track_titles );
      intent.putExtra( "com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio12713_track_descriptions );
      intent.putExtra( "com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio12713_track_types );
      intent.putExtra( "com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio12713_playlist.json" );
      intent.putExtra( "com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
      startService( intent );

      startRefreshSpinner();
   }

   /**
    * Creates the adapter the first time and otherwise swaps in the current playlist. It then
    * scrolls to the "listIndex" saved by savePlaybackState. Last, it honours a pending autoplay,
    * but only if the service is stopped or paused on a different list. Example: the service is
    * paused on this same list, so nothing plays, yet the flags are still cleared.
    */
   private void refreshPlaylistView()
   {
      if ( recyclerView == null )
      {
         return;
      }

      if ( recyclerView.getAdapter() == null )
      {
         recyclerView.setAdapter( new PlaylistAdapter( this, this,
                                                                       this, playlist,
                                                                       R.layout.audio_list_row_radio12713 ) );
      }
      else
      {
         final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if ( adapter != null )
         {
            adapter.setPlaylist( playlist );
         }
      }

      // getPreferences is private to this activity, unlike the shared file used for shuffle and
      // repeat modes.
      final SharedPreferences playlistPrefs = getPreferences( MODE_PRIVATE );
      if ( playlistPrefs != null )
      {
         final int firstVisible = playlistPrefs.getInt( "listIndex", 0 );
         if ( layoutManager != null )
         {
            layoutManager.scrollToPosition( firstVisible );
         }
      }

      if ( playlist != null && audioService != null )
      {
         if ( autoPlayTrack >= 0 )
         {
            final boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
            if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) )
            {
               playTrack( autoPlayTrack );
            }

            autoPlayTrack = -1;
            autoPlayFirst = false;
         }
         else if ( autoPlayFirst )
         {
            final boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
            if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) )
            {
               playTrack( 0 );
            }

            autoPlayFirst = false;
         }
      }
   }

   /**
    * Shared preferences file where setPlaybackMode and setRepeatMode store PLAYLIST_MODE and
    * REPEAT_MODE.
    */
   private SharedPreferences getPlaylistPreferences()
   {
      return getSharedPreferences( "com.mivorio.dev130378.app157393.AudioActivity",
            Context.MODE_PRIVATE );
   }

   /**
    * Picks the shuffle mode from the first available source: this playlist, then the service, then
    * SEQUENTIAL.
    */
   private Playlist.ShuffleMode getPlaybackMode()
   {
      Playlist.ShuffleMode mode = null;
      if ( mode == null )
      {
         if ( playlist != null )
         {
            mode = playlist.shuffleMode;
         }
         else if ( audioService != null )
         {
            mode = audioService.getShuffleMode();
         }
         else
         {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Stores the first fully visible row (0 when none is fully visible), plus the player state and
    * current index when a list exists. Nothing is written without a layout manager. commit writes
    * synchronously, which onPause relies on before the activity may be killed.
    */
   private void savePlaybackState()
   {
      if ( layoutManager != null )
      {
         int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
         if ( pos == -1 )
         {
            pos = 0;
         }

         final SharedPreferences playlistPrefs = getPreferences( MODE_PRIVATE );
         if ( playlistPrefs != null )
         {
            final SharedPreferences.Editor editor = playlistPrefs.edit();
            if ( editor != null )
            {
               editor.putInt( "listIndex", pos );

               if ( playlist != null )
               {
                  editor.putString( "playerState", playlist.playerState.name() );
                  editor.putInt( "currentTrack", playlist.getCurrentIndex() );
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Gate used by most UI updates and by AudioServiceReceiver. It is false while the service is
    * unbound or playing a list that isSameAs does not match.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return audioService != null && playlist != null &&
             playlist.isSameAs( audioService.getPlaylist() );
   }

   /**
    * The view is forced visible after stopping because the last blink tick may have left it
    * hidden.
    */
   private void stopBlinking()
   {
      if ( blinker != null && currentTimeView != null )
      {
         blinker.stop();
         currentTimeView.setVisibility( View.VISIBLE );
      }
   }

   /**
    * Puts the seek bar and the time text back to zero, looking the seek bar up if onStop dropped
    * it.
    */
   private void resetProgress()
   {
      if ( seekBar == null )
      {
         seekBar = (SeekBar) findViewById( R.id.seekbar );
      }

      if ( seekBar != null )
      {
         seekBar.setProgress( 0 );
      }

      setCurrentTime( "0:00" );
   }

   private void startBlinking()
   {
      if ( blinker != null )
      {
         blinker.start();
      }
   }

   /**
    * Routes control taps by view id. Play hands over the playlist and starts the current index (0
    * without a list). Pause and stop go straight to the service. Previous and next go to the
    * service only when it plays this list; otherwise they move this list's own cursor and redraw
    * the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
    */
   @Override
   public void onClick(final View view)
   {
      if ( view == null )
      {
         return;
      }

      final int id = view.getId();
      if ( id == R.id.play )
      {
         if ( audioService != null )
         {
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
            final Intent intent = new Intent( audioService.getPlayAction(),
                                                        null, Radio12713.this,
                                                        audioService.getClass() );
            intent.putExtra( "com.mivorio.dev130378.app157393.extra.TRACK_INDEX",
                                   playlist != null ? playlist.getCurrentIndex() : 0 );
            intent.putExtra( "com.mivorio.dev130378.app157393.extra.PLAYER_TYPE",
                                   3 );
            startService( intent );

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
         }

         return;
      }

      if ( id == R.id.pause )
      {
         if ( audioService != null )
         {
            final Intent intent = new Intent( audioService.getPauseAction(), null,
                                                        Radio12713.this, audioService.getClass() );
            startService( intent );
         }

         return;
      }

      if ( id == R.id.stop )
      {
         if ( audioService != null )
         {
            final Intent intent = new Intent( audioService.getStopAction(), null,
                                                        Radio12713.this, audioService.getClass() );
            startService( intent );
         }

         return;
      }

      if ( id == R.id.prev )
      {
         // While another list plays, moving this list's cursor changes the highlighted row without
         // touching playback.
         if ( isPlayingCurrentPlaylist() )
         {
            final Intent intent = new Intent( audioService.getPreviousAction(), null,
                                                        Radio12713.this,
                                                        audioService.getClass() );
            startService( intent );
         }
         else if ( playlist != null )
         {
            playlist.previous();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null )
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText( this, R.string.error_no_playlist,
                                  Toast.LENGTH_LONG ).show();
         }
         return;
      }

      if ( id == R.id.next )
      {
         if ( isPlayingCurrentPlaylist() )
         {
            final Intent intent = new Intent( audioService.getNextAction(), null,
                                                        Radio12713.this,
                                                        audioService.getClass() );
            startService( intent );
         }
         else if ( playlist != null )
         {
            playlist.advance( Playlist.AdvanceReason.MANUAL );

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null )
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText( this, R.string.error_no_playlist,
                                  Toast.LENGTH_LONG ).show();
         }

         return;
      }

      if ( id == R.id.indicator_shuffle )
      {
         if ( getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL )
         {
            setPlaybackMode( Playlist.ShuffleMode.SHUFFLE,
                                    getString( R.string.audio_shuffle_is_on ) );
         }
         else
         {
            setPlaybackMode( Playlist.ShuffleMode.SEQUENTIAL,
                                    getString( R.string.audio_shuffle_is_off ) );
         }
         return;
      }

      if ( id == R.id.indicator_repeat )
      {
         // Without a playlist the mode counts as OFF, so the tap still calls setRepeatMode with
         // ONE_TRACK, and the service and preferences get it.
         switch ( playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF )
         {
            case OFF:
               setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                                        getString( R.string.repeating_current_song ) );
               break;

            case ONE_TRACK:
               setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                                        getString( R.string.repeating_all_songs ) );
               break;

            case ALL_TRACKS:
               setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
               break;

            default:
               break;
         }

         return;
      }
   }

   /**
    * Applies the mode to this list and to the service's list, which may be a different object. It
    * stores the mode in PLAYLIST_MODE and toasts a non-empty message. The options menu passes null
    * to change the mode silently.
    */
   private void setPlaybackMode(final Playlist.ShuffleMode mode, final String message)
   {
      if ( playlist != null )
      {
         playlist.shuffleMode = mode;
      }

      Playlist servicePlaylist;
      if ( audioService != null )
      {
         servicePlaylist = audioService.getPlaylist();
      }
      else
      {
         servicePlaylist = null;
      }

      if ( servicePlaylist != null )
      {
         servicePlaylist.shuffleMode = mode;
      }

      final SharedPreferences preferences = getPlaylistPreferences();
      if ( preferences != null )
      {
         final SharedPreferences.Editor editor = preferences.edit();
         if ( editor != null )
         {
            editor.putString( "PLAYLIST_MODE", mode.name() );
            editor.commit();
         }
      }

      if ( message != null && message.length() > 0 )
      {
         showToast( message );
      }
   }

   /**
    * Negative positions are ignored; any other position goes to playTrack.
    */
   @Override
   public void onItemClick(final int position)
   {
      if ( position < 0 )
      {
         return;
      }

      playTrack( position );

      getAnalyticsEvent();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds the row menu. The group id names the action (6 info, 1 ringtone, 2 notification, 3
    * alarm, 4 share) and the item id carries the list position back to onContextItemSelected. The
    * ringtone entry also needs telephony. Invalid positions produce no menu items.
    */
   @Override
   public void onCreateItemContextMenu(final ContextMenu menu, final int position)
   {
      if ( playlist == null || !playlist.isValidIndex( position ) )
      {
         return;
      }

      final AudioItem item = playlist.getItem( position );
      if ( item != null )
      {
         menu.setHeaderTitle( item.title );
         menu.add( 6,
                                 position, 0,
                                 R.string.audio_context_menu_track_info );
      }
      else
      {
         menu.setHeaderTitle( R.string.audio_context_menu_title );
      }

      if ( canSetRingtone && hasTelephony() )
      {
         menu.add( 1,
                                 position, 0,
                                 R.string.audio_context_menu_ringtone );
      }

      if ( canSetNotification )
      {
         menu.add( 2,
                                 position, 0,
                                 R.string.audio_context_menu_notification_sound );
      }

      if ( canSetAlarm )
      {
         menu.add( 3,
                                 position, 0,
                                 R.string.audio_context_menu_alarm_sound );
      }

      if ( canShare )
      {
         menu.add( 4,
                                 position, 0, R.string.audio_context_menu_share );
      }
   }

   /**
    * Dispatches context-menu actions. The item id is always the playlist position set in
    * onCreateItemContextMenu. An id of -1 and unknown groups go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(final MenuItem item)
   {
      final int itemId = item.getItemId();
      if ( itemId == -1 )
      {
         return super.onContextItemSelected( item );
      }

      final int groupId = item.getGroupId();
      // group 6 shows the track info dialog
      if ( groupId == 6 )
      {
         // pendingItem is set before showDialog(3) because onPrepareDialog reads it to start the
         // fetch for that item.
         if ( playlist != null )
         {
            final AudioItem audioItem = playlist.getItem( itemId );
            if ( audioItem != null )
            {
               audioItem.type.isLiveStream();
               pendingItem = audioItem;
               showDialog( 3 );
            }
         }

         return true;
      }

      // Set by the play branches so the analytics getters run once after the switch.
      boolean logEvent = false;
      switch ( groupId )
      {
         // Each ringtone kind first needs permission to write system settings. Without it,
         // requestWriteSettingsPermission asks, and onActivityResult resumes the request.
         case 1:
            if ( canSetRingtone )
            {
               if ( canWriteSettings() )
               {
                  requestSetRingtone( 1, itemId );
               }
               else
               {
                  requestWriteSettingsPermission( 1, itemId );
               }
            }

            break;

         case 2:
            if ( canSetNotification )
            {
               if ( canWriteSettings() )
               {
                  requestSetRingtone( 2, itemId );
               }
               else
               {
                  requestWriteSettingsPermission( 2, itemId );
               }
            }

            break;

         case 3:
            if ( canSetAlarm )
            {
               if ( canWriteSettings() )
               {
                  requestSetRingtone( 3, itemId );
               }
               else
               {
                  requestWriteSettingsPermission( 3, itemId );
               }
            }

            break;

         case 4:
            if ( canShare )
            {
               Intent intent = null;
               if ( playlist != null)
               {
                  final AudioItem audioItem = playlist.getItem( itemId );
                  if ( audioItem != null )
                  {
                     String msg = formatNowPlaying( audioItem );
                     // A fallback built from ColorHelper.getColorName is used if the formatted
                     // text is empty.
                     if ( msg.length() == 0 )
                     {
                        msg = getString( R.string.listening_to,
                                                 ColorHelper.getColorName( this, themeIndex ) );
                     }

                     intent = new Intent( Intent.ACTION_SEND );
                     intent.setType( "text/plain" );
                     intent.putExtra( Intent.EXTRA_TEXT, msg );
                  }
                  else
                  {
                     Toast.makeText( this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG ).show();
                  }
               }
               else
               {
                  Toast.makeText( this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG ).show();
               }

               if ( intent != null )
               {
                  startActivity( intent );
               }
            }

            break;

         // Download-and-play. A play intent for AudioService is built, carrying the index, player
         // type, playlist id, manager action prefix, title and a PendingIntent for the manager's
         // load intent. It is wrapped in a PendingIntent that is given to the cache service as the
         // action to run after download, either directly or through a DOWNLOAD intent with
         // AUTOPLAY. Live streams and non-downloadable items do nothing.
         case 11:
            if ( playlist != null )
            {
               final AudioItem audioItem = playlist.getItem( itemId );
               if ( audioItem != null)
               {
                  if ( audioItem.isDownloadable() )
                  {
                     if ( !audioItem.type.isLiveStream() )
                     {
                        // Each PendingIntent gets its own IdGenerator.next() request code. With
                        // flags 0, an equal intent with the same code would make the system return
                        // the existing PendingIntent rather than a new one.
                        final int notificationId = IdGenerator.next();
                        final Playlist currentList = playlist;
                        final String title = audioItem.title;
                        final Intent intent =
                              new Intent( "com.mivorio.dev130378.app157393.audio.action.PLAY",
                                                null, this, AudioService.class );
                        intent.putExtra( "com.mivorio.dev130378.app157393.extra.TRACK_INDEX", itemId );
                        intent.putExtra( "com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3 );
                        if ( currentList != null )
                        {
                           intent.putExtra( "com.mivorio.dev130378.app157393.extra.PLAYLIST_ID", currentList.id );
                        }

                        intent.putExtra( "com.mivorio.dev130378.app157393.extra.PLAYLIST_MANAGER_PREFIX",
                                               Radio12713_PlaylistManager.getActionPrefix() );
                        if ( title != null && !title.isEmpty() )
                        {
                           intent.putExtra( "com.mivorio.dev130378.app157393.extra.TITLE", title );
                        }

                        final Intent loadIntent =
                              Radio12713_PlaylistManager.createLoadIntent( this, "Radio12713_playlist.json" );
                        intent.putExtra( "com.mivorio.dev130378.app157393.extra.PLAYLIST_LOAD_INTENT",
                                               PendingIntent.getService( this,
                                                                                 IdGenerator.next(),
                                                                                 loadIntent, 0 ) );
                        final PendingIntent nowPlayingIntent =
                              PendingIntent.getService( this, notificationId,
                                                                intent, 0 );
                        if ( nowPlayingIntent != null )
                        {
                           if ( cacheService != null )
                           {
                              cacheService.enqueueDownload( audioItem.uri, false, true,
                                                                       nowPlayingIntent );
                           }
                           else
                           {
                              final Intent cacheIntent =
                                    new Intent( "com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD",
                                                      null,
                                                      getApplicationContext(),
                                                      AudioCacheService.class );
                              cacheIntent.putExtra( "com.mivorio.dev130378.app157393.extra.FROM_URI",
                                                          audioItem.uri );
                              cacheIntent.putExtra( "com.mivorio.dev130378.app157393.extra.AUTOPLAY", true );
                              cacheIntent.putExtra( "com.mivorio.dev130378.app157393.extra.AUTOPLAY_INTENT",
                                                          nowPlayingIntent );
                              startService( cacheIntent );
                           }

                           logEvent = true;
                        }
                        else
                        {
                           // Returns right away so no analytics is run for a failed start.
                           Toast.makeText( this,
                                                 R.string.error_unable_to_start_audio_service,
                                                 Toast.LENGTH_LONG ).show();
                           return true;
                        }
                     }
                  }
               }
            }

            break;

         // Download only: same checks as group 11 but no autoplay, using the bound cache service
         // when there is one and an AUTOPLAY false intent otherwise.
         case 12:
            if ( playlist != null )
            {
               final AudioItem audioItem = playlist.getItem( itemId );
               if ( audioItem != null)
               {
                  if ( audioItem.isDownloadable() )
                  {
                     if ( !audioItem.type.isLiveStream() )
                     {
                        if ( cacheService != null )
                        {
                           cacheService.download( audioItem.uri );
                        }
                        else
                        {
                           Intent intent = new Intent( "com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD",
                                                                 null, getApplicationContext(), AudioCacheService.class );
                           intent.putExtra( "com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri );
                           intent.putExtra( "com.mivorio.dev130378.app157393.extra.AUTOPLAY", false);
                           startService( intent );
                        }
                     }
                  }
               }
            }

            break;

         case 13:
            // Cancelling needs the bound cache service; there is no intent fallback here.
            if ( playlist != null && cacheService != null )
            {
               final AudioItem audioItem = playlist.getItem( itemId );
               if ( audioItem != null)
               {
                  cacheService.cancelDownload( audioItem.uri );
               }
            }

            break;

         case 14:
         case 15:
            playTrack( itemId );
            logEvent = true;
            break;

         case 16:
            // Pause only acts when the service plays this same list and the row is its current
            // item; otherwise the tap does nothing.
            if ( audioService != null && playlist != null )
            {
               // ensure that we are modifying the correct playlist
               boolean updated = false;
               if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
               {
                  updated = true;
                  audioService.playerType = 3;
                  audioService.setAutoPlay( false );
               }

               if ( updated )
               {
                  final Intent intent = new Intent(
                        audioService.getPauseAction(), null, Radio12713.this, audioService.getClass() );
                  startService( intent );
               }
            }

            break;

         case 17:
            // Stop follows the same rule as pause: this list must be the service's and the row
            // must be current.
            if ( audioService != null && playlist != null )
            {
               // ensure that we are modifying the correct playlist
               boolean updated = false;
               if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
               {
                  updated = true;
                  audioService.playerType = 3;
                  audioService.setAutoPlay( false );
               }

               if ( updated )
               {
                  final Intent intent = new Intent(
                        audioService.getStopAction(), null, Radio12713.this, audioService.getClass() );
                  startService( intent );
               }
            }

            break;

         case 18:
            // Resetting progress on the current item also resets the player. Any other row only
            // gets its stored progress set to 0, which needs the cache service. Rows are redrawn
            // only when something changed.
            if ( audioService != null && playlist != null )
            {
               // ensure that we are modifying the correct playlist
               boolean updated = false;
               if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay( false );
                  audioService.resetPlayback();
                  if ( cacheService != null )
                  {
                     cacheService.setProgress2( playlist.getUri( itemId ), 0 );
                  }
                  updated = true;
               }
               else
               {
                  if ( cacheService != null )
                  {
                     cacheService.setProgress2( playlist.getUri( itemId ), 0 );
                     updated = true;
                  }
               }

               if ( updated )
               {
                  final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if ( adapter != null )
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }

            break;

         case 19:
            // Deletes the cached copy, through the bound service or through a DELETE intent when
            // unbound.
            if ( playlist != null )
            {
               final AudioItem audioItem = playlist.getItem( itemId );
               if ( audioItem != null)
               {
                  if ( cacheService != null )
                  {
                     cacheService.deleteCached( audioItem.uri );
                  }
                  else
                  {
                     final Intent intent = new Intent( "com.mivorio.dev130378.app157393.AudioCache.action.DELETE",
                                                                 null,
                                                                 getApplicationContext(),
                                                                 AudioCacheService.class );
                     intent.putExtra( "com.mivorio.dev130378.app157393.extra.FROM_URI",
                                            audioItem.uri );
                     startService( intent );
                  }
               }
            }

            break;

         default:
            return super.onContextItemSelected( item );
      }

      if ( logEvent )
      {
         getAnalyticsEvent();
         getActivityTitleForAnalytics();
      }
      return true;
   }


   /**
    * Inflates the options. Share becomes an always-shown action or is removed, depending on
    * showShareAction. Refresh is kept only when needRefresh is set, and a spinner requested before
    * the menu existed is started here. The superclass's three-argument overload finishes the menu.
    */
   @Override
   public boolean onCreateOptionsMenu(final Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate( R.menu.radio_list_options_menu, menu );

      if ( showShareAction )
      {
         final MenuItem share = menu.findItem( R.id.share );
         if ( share != null )
         {
            share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
            if ( share != null )
            {
               share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
               share.setIcon( R.drawable.ic_share_black_24dp );
            }
         }
      }
      else
      {
         menu.removeItem( R.id.share );
      }

      if ( needRefresh )
      {
         // Keeping the item lets startRefreshSpinner expand it later; removing it leaves
         // refreshItem null.
         refreshItem = menu.findItem( R.id.refresh );
         if ( progressWhenReady )
         {
            startRefreshSpinner();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem( R.id.refresh );
      }

      return super.onCreateOptionsMenu( inflater, menu, true );
   }

   /**
    * Handles the menu item and hands anything still marked unhandled to the superclass. After the
    * shuffle items change the mode, handled stays false, so the superclass also receives them.
    * Repeat items count as handled only when a playlist exists.
    */
   @Override
   public boolean onOptionsItemSelected(final MenuItem item)
   {
      boolean handled = true;
      final int id = item.getItemId();
      if ( id == R.id.stop )
      {
         if ( audioService != null )
         {
            final Intent intent =
                  new Intent( audioService.getStopAction(), null,
                              Radio12713.this, audioService.getClass() );
            startService( intent );
         }
         handled = true;
      }
      else if ( id == R.id.refresh)
      {
         // The scroll position and player state are saved before the list is rebuilt, so
         // refreshPlaylistView can restore the scroll position afterwards.
         savePlaybackState();
         reloadPlaylist();
         getAnalyticsEvent();
         getActivityTitleForAnalytics();
         handled = true;
      }
      else if ( id == R.id.share )
      {
         // The share text prefers the service's now-playing text, unless it is the no_track
         // placeholder, then the playlist's current item, then a name from ColorHelper.getColorName.
         String msg = "";
         if ( audioService != null && audioService.isActive() )
         {
            final String title = audioService.getNowPlayingText();
            if ( title != null && title.length() > 0 &&
                 !title.equals( getString( R.string.no_track ) ) )
            {
               msg = getString( R.string.listening_to, title );
            }

            // The current item's URI is appended when shareable, even if the now-playing text was
            // empty or the placeholder.
            final AudioItem currentItem = audioService.getCurrentItem();
            if ( currentItem != null && currentItem.hasShareableUri() )
            {
               if ( msg.length() > 0 )
               {
                  msg += " ";
               }

               msg += currentItem.uri;
            }
         }
         else if ( playlist != null && playlist.getCurrentIndex() != -1 )
         {
            // Without an active service, the share text comes from this list's current item via
            // formatNowPlaying.
            msg = formatNowPlaying( playlist.getCurrentItem() );
         }

         if ( msg.length() == 0)
         {
            msg = getString( R.string.listening_to,
                                     ColorHelper.getColorName( this, themeIndex ) );
         }

         final Intent intent = new Intent( Intent.ACTION_SEND );
         intent.setType( "text/plain" );
         intent.putExtra( Intent.EXTRA_TEXT, msg );
         startActivity( intent );
         handled = true;
      }
      else if ( id == R.id.repeat_mode_all )
      {
         if ( playlist != null )
         {
            setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
            handled = true;
         }
         else
         {
            handled = false;
         }
      }
      else if ( id == R.id.repeat_mode_off )
      {
         if ( playlist != null )
         {
            setRepeatMode( Playlist.RepeatMode.OFF, null );
            handled = true;
         }
         else
         {
            handled = false;
         }
      }
      else if ( id == R.id.repeat_mode_single )
      {
         if ( playlist != null )
         {
            setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
            handled = true;
         }
         else
         {
            handled = false;
         }
      }
      else if ( id == R.id.shuffle_mode_on )
      {
         setPlaybackMode( Playlist.ShuffleMode.SHUFFLE, null );
         handled = false;
      }
      else if ( id == R.id.shuffle_mode_off )
      {
         setPlaybackMode( Playlist.ShuffleMode.SEQUENTIAL, null );
         handled = false;
      }
      else if ( id == R.id.goto_current_track )
      {
         Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();

         handled = true;
      }
      else
      {
         handled = false;
      }

      if ( !handled )
      {
         handled = super.onOptionsItemSelected( item );
      }

      return handled;
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Saves the track info dialog state and texts, the refresh flags and the status text; onCreate
    * reads them back. The scroll offset is read from the live ScrollView only while the info
    * dialog is showing.
    */
   @Override
   public void onSaveInstanceState(final Bundle outState)
   {
      super.onSaveInstanceState( outState );

      if ( pendingItem != null )
      {
         // Present only while a fetch was awaited; onCreate treats its presence as track info
         // being restored.
         outState.putParcelable( "GettingTrackInfo", pendingItem );
      }

      outState.putString( "LastBad7Html", lastBadHtml );
      outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
      if ( showingTrackInfo && trackInfoView != null )
      {
         final View scrollView = trackInfoView.findViewById( R.id.scrollview );
         if ( scrollView != null )
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
         }
      }

      outState.putString( "TrackInfoTitle", trackTitle );
      outState.putString( "TrackInfoAlbum", trackAlbum );
      outState.putString( "TrackInfoArtist", trackArtist );
      outState.putString( "TrackInfoYear", trackYear );
      outState.putString( "TrackInfoShoutcast", trackShoutcast );
      outState.putString( "TrackInfoDescription", trackDescription );
      outState.putBoolean( "StartProgressWhenActionReady", progressWhenReady );
      outState.putBoolean( "NeedRefreshAction", needRefresh );
      outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
      outState.putString( "StatusText", statusText );
   }

   @Override
   protected void onRestoreInstanceState(final Bundle save)
   {
      super.onRestoreInstanceState( save );
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Cleared again in onPause, so it is true only between this call and the next pause.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Inflates the control bar into its stub and wires the buttons. It sets up the list, restores
    * saved dialog and refresh state, and reads AutoPlayTrack. The playlist then comes from the
    * manager (expandable), is built at once from resources, or is left to a load already running.
    * It finishes with the volume stream, an ad, the display rotation and the toolbar colors.
    */
   @Override
   public void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate( savedInstanceState );

      broadcastManager = LocalBroadcastManager.getInstance( this );
      setToolbarTitle( R.string.Radio12713_activity_title );


      final ViewStub controlsStub = (ViewStub) findViewById( R.id.music_controls );
      if ( controlsStub != null )
      {
         controlsStub.setLayoutResource( R.layout.radio_controls );
         // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking one
         // from the stub.
         controlsStub.setInflatedId( -1 );
         final View music_controls = controlsStub.inflate();
         if ( music_controls == null )
         {
            controlsStub.setVisibility( View.GONE );
         }
      }

      if ( playButton == null )
      {
         playButton = (ImageButton) findViewById( R.id.play );
      }

      if ( playButton != null )
      {
         playButton.setOnClickListener( this );
      }

      if ( pauseButton == null )
      {
         pauseButton = (ImageButton) findViewById( R.id.pause );
      }

      if ( pauseButton != null )
      {
         pauseButton.setOnClickListener( this );
      }

      if ( stopButton == null )
      {
         stopButton = (ImageButton) findViewById( R.id.stop );
      }

      if ( stopButton != null )
      {
         stopButton.setOnClickListener( this );
      }

      // recyclerView is used without null checks by playTrack, the context actions and the
      // receivers, so the layout must provide this view.
      recyclerView = (RecyclerView) findViewById( R.id.recycler );
      recyclerView.setHasFixedSize( true );
      layoutManager = new LinearLayoutManager( this );
      recyclerView.setLayoutManager( layoutManager );

      if ( themeIndex == -1 )
      {
         themeIndex = ColorHelper.getAccentColor( this );
      }

      // Becomes true when the info dialog or an awaited fetch is restored; the playlist load below
      // then passes a maximum age of 0.
      boolean retainingTrackInfo = false;
      if ( savedInstanceState != null )
      {
         showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
         retainingTrackInfo = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
         pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
         if ( pendingItem != null )
         {
            retainingTrackInfo = true;
         }
         trackTitle = savedInstanceState.getString( "TrackInfoTitle" );
         trackAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
         trackArtist = savedInstanceState.getString( "TrackInfoArtist" );
         trackYear = savedInstanceState.getString( "TrackInfoYear" );
         trackShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
         trackDescription = savedInstanceState.getString( "TrackInfoDescription" );
         trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
         statusText = savedInstanceState.getString( "StatusText" );
         if ( statusText != null )
         {
            setTrackTitle( statusText );
         }

         progressWhenReady =
               savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
         needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
         playlistExpandable =
               savedInstanceState.getBoolean( "PlaylistIsExpandable" );
      }

      final Intent intent = getIntent();
      if ( intent != null )
      {
         autoPlayTrack =
               intent.getIntExtra( "AutoPlayTrack", -1 );
         intent.getBooleanExtra( "fromNotification", false);
      }

      // Only autoPlayTrack from the intent can start playback of this instance.
      autoPlayFirst = false;
      if ( !Radio12713_PlaylistManager.isLoading( this ) )
      {
         playlistExpandable = Playlist.isExpandable(
               this, R.array.Radio12713_track_types,
               R.array.Radio12713_track_files );
         if ( playlistExpandable )
         {
            // The refresh action is kept for expandable lists.
            needRefresh = true;
            /* load the playlist again if it was more than 24 hours ago */
            loadPlaylist( !showingTrackInfo && !retainingTrackInfo ?
                                DateUtils.DAY_IN_MILLIS : 0 );
         }
         else if ( !playlistExpandable  )
         {
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
            expander.path = "Radio12713/radio_playlist_157393_130378_12713";
            final Playlist.PlaylistExpander loaded = expander.withResources( this,
                                   R.array.Radio12713_track_files,
                                   R.array.Radio12713_track_titles,
                                   R.array.Radio12713_track_descriptions,
                                   R.array.Radio12713_track_types );
            loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
            loaded.shuffleMode = getPlaybackMode();
            loaded.repeatMode = Playlist.RepeatMode.OFF;
            loaded.id = getClass().getName();
            // The playlist is ready at once here, so the view is filled without waiting for a
            // manager broadcast.
            playlist = loaded.build();

            refreshPlaylistView();
         }
      }
      else
      {
         // On recreation the restored flags are kept; on a first launch they are computed from the
         // resource arrays.
         if ( savedInstanceState == null )
         {
            playlistExpandable =
                  Playlist.isExpandable( this, R.array.Radio12713_track_types,
                                                      R.array.Radio12713_track_files );
            needRefresh = playlistExpandable;
         }

         // If the manager is still expanding, the spinner is shown now (or recorded until the menu
         // exists).
         if ( Radio12713_PlaylistManager.isExpanding( this ) )
         {
            startRefreshSpinner();
         }
      }

      // Volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream( AudioManager.STREAM_MUSIC );

      AdHelper.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

      final Display display =
            ( (WindowManager) getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
      if ( display != null )
      {
         screenRotation = display.getRotation();
      }

      // -1 makes applyToolbarTheme derive the color from the toolbar theme attribute.
      applyToolbarTheme( -1 );

   }

   /**
    * Expands the refresh action view when the menu item exists. Otherwise it records the request
    * in progressWhenReady for onCreateOptionsMenu. Example: a call during onCreate, before the
    * menu exists, sets progressWhenReady to true.
    */
   private void startRefreshSpinner()
   {
      boolean needStart = true;
      if ( refreshItem != null )
      {
         needStart = false;
         MenuItemCompat.expandActionView( refreshItem );
      }

      progressWhenReady = needStart;
   }

   /**
    * Collapses the spinner if present and always clears the pending request, so a later menu build
    * does not restart it.
    */
   private void stopRefreshSpinner()
   {
      if ( refreshItem != null )
      {
         MenuItemCompat.collapseActionView( refreshItem );
      }

      progressWhenReady = false;
   }

   /**
    * For expandable lists, this checks the manager's stored status on return. EXPANDED rebuilds
    * through reloadPlaylist, and SAVED reloads the JSON with a one-day maximum age. Other statuses
    * do nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if ( playlistExpandable )
      {
         AdHelper.reset();

         final PlaylistStatus status = Radio12713_PlaylistManager.readStatus( this );
         if ( status == PlaylistStatus.EXPANDED )
         {
            reloadPlaylist();
         }
         else if ( status == PlaylistStatus.SAVED )
         {
            loadPlaylist( DateUtils.DAY_IN_MILLIS );
         }
      }
   }

   /**
    * Cancels an in-flight info fetch and drops the item and service references so late callbacks
    * find nothing to act on.
    */
   @Override
   protected void onDestroy()
   {
      if ( infoTask != null )
      {
         infoTask.cancel(true );
         infoTask = null;
      }

      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      // The list position and player state are written on every pause, so they survive the
      // activity being killed.
      savePlaybackState();
      retainingInstance = false;
   }

   /**
    * Saves an expandable list unless the manager is already saving. It cancels the cache sync,
    * unbinds the player and unregisters the three receivers registered in onStart. It then drops
    * the cached title and seek bar views and stops the spinner. Receivers and the binding
    * therefore exist only between onStart and onStop.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      if ( playlistExpandable &&
            !Radio12713_PlaylistManager.isSaving( this ) )
      {
         savePlaylist();
      }

      if ( syncTask != null )
      {
         syncTask.cancel(true );
         syncTask = null;
      }

      // serviceStarting is cleared with serviceBound so the next onStart binds again.
      if ( serviceBound )
      {
         unbindService( playerConnection );
         serviceBound = false;
         serviceStarting = false;
      }

      if ( audioServiceReceiver != null )
      {
         broadcastManager.unregisterReceiver( audioServiceReceiver );
         audioServiceReceiver = null;
      }

      if ( ringtoneReceiver != null )
      {
         broadcastManager.unregisterReceiver( ringtoneReceiver );
         ringtoneReceiver = null;
      }

      if ( playlistReceiver != null )
      {
         broadcastManager.unregisterReceiver( playlistReceiver );
         playlistReceiver = null;
      }

      // Cleared so the next lookup finds the views again after the activity becomes visible.
      trackTitleView = null;
      seekBar = null;

      stopRefreshSpinner();
   }

   /**
    * Reads the player type preference, binds to AudioService with a START action and player type 3
    * unless a bind is already done or pending, and registers the service, ringtone and playlist
    * receivers if they are not yet registered. Then it refreshes the controls from whatever
    * service state is already known.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType( this );
      if ( !serviceBound && !serviceStarting )
      {
         serviceStarting = true;
         final Intent intent = new Intent(
               "com.mivorio.dev130378.app157393.audio.action.START", null,
               Radio12713.this, AudioService.class );
         intent.putExtra( "com.mivorio.dev130378.app157393.extra.PLAYER_TYPE",
                                3 );
         bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
      }

      if ( audioServiceReceiver == null )
      {
         final IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED" );
         intentFilter.addAction( "com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED" );
         intentFilter.addAction( "com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED" );
         intentFilter.addAction( "com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED" );
         intentFilter.addAction( "com.mivorio.dev130378.app157393.broadcast.ERROR" );
         intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
         audioServiceReceiver = new AudioServiceReceiver();
         if ( audioServiceReceiver != null )
         {
            broadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
         }
      }

      if ( ringtoneReceiver == null )
      {
         final IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET" );
         intentFilter.addAction( "com.mivorio.dev130378.app157393.SetRingtoneService.ERROR" );
         intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
         ringtoneReceiver = new SetRingtoneReceiver();
         if ( ringtoneReceiver != null )
         {
            broadcastManager.registerReceiver( ringtoneReceiver, intentFilter );
         }
      }

      if ( playlistReceiver == null )
      {
         final IntentFilter intentFilter =
               new IntentFilter( "com.mivorio.dev130378.app157393.Radio12713.PlaylistManager.broadcast.PLAYLIST_LOADED" );
         intentFilter.addAction( "com.mivorio.dev130378.app157393.Radio12713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
         intentFilter.addAction( "com.mivorio.dev130378.app157393.Radio12713.PlaylistManager.broadcast.PLAYLIST_SAVED" );
         intentFilter.addAction( "com.mivorio.dev130378.app157393.Radio12713.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
         intentFilter.addAction( "com.mivorio.dev130378.app157393.Radio12713.PlaylistManager.broadcast.ERROR" );
         intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
         playlistReceiver = new PlaylistManagerReceiver();
         if ( playlistReceiver != null )
         {
            broadcastManager.registerReceiver( playlistReceiver, intentFilter );
         }
      }

      refreshPlayerUi();
   }

   /**
    * Acts only when the bound service plays this list. For an active service it sets the title (if
    * the title view is not yet cached) and the time, and starts the progress loop while playing.
    * An inactive service shows "0:00". The buttons are updated in both cases.
    */
   private void refreshPlayerUi()
   {
      if ( audioService != null && isPlayingCurrentPlaylist() )
      {
         if ( audioService.isActive() )
         {
            if ( trackTitleView == null )
            {
               setTrackTitle( audioService.getNowPlayingText() );
            }

            final int pos = audioService.getPosition();
            setCurrentTime( pos != -1 ? TimeFormatter.format( pos ) : "0:00" );
            if ( audioService.isPlaying() )
            {
               if ( currentTimeView != null )
               {
                  currentTimeView.postDelayed( progressUpdater, 1000L );
               }
            }
         }
         else
         {
            setCurrentTime( "0:00" );
         }

         updateControlButtons( audioService.isPlaying() );
      }
   }

   /**
    * Applies the mode to the service and this list and stores it under REPEAT_MODE. A non-empty
    * message is toasted, and the options menu passes null to stay silent.
    */
   private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
   {
      if ( audioService != null )
      {
         audioService.setRepeatMode( mode );
      }

      if ( playlist != null )
      {
         playlist.repeatMode = mode;
      }

      final SharedPreferences preferences = getPlaylistPreferences();
      if ( preferences != null )
      {
         final SharedPreferences.Editor editor = preferences.edit();
         if ( editor != null )
         {
            editor.putString( "REPEAT_MODE", mode.name() );
            editor.commit();
         }
      }

      if ( message != null && message.length() > 0 )
      {
         showToast( message );
      }
   }

   /**
    * The manager reads the list from setCurrentPlaylist, so it is set before the SAVE intent
    * starts the service.
    */
   private void savePlaylist()
   {
      final Intent intent = new Intent( "com.mivorio.dev130378.app157393.Radio12713.PlaylistManager.action.SAVE",
                                                  null, this, Radio12713_PlaylistManager.class );
      intent.putExtra( "com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio12713_playlist.json" );
      Radio12713_PlaylistManager.setCurrentPlaylist( playlist );
      startService( intent );
   }

   @Override
   public boolean onPrepareOptionsMenu(final Menu menu)
   {
      return super.onPrepareOptionsMenu( menu );
   }

   /**
    * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
    * writing is now allowed and a request is pending, it is resumed through requestSetRingtone,
    * which may still ask for storage permission. Otherwise the pending request is dropped.
    */
   @Override
   protected void onActivityResult(final int requestCode, final int resultCode,
               final Intent data)
   {
      switch ( requestCode )
      {
         case 50:
            if ( canWriteSettings() )
            {
               if ( pendingRequestCode != -1 &&
                    pendingItemIndex != -1 )
               {
                  requestSetRingtone( pendingRequestCode, pendingItemIndex );
               }
            }
            else
            {
               pendingRequestCode = -1;
               pendingItemIndex = -1;
            }

            break;

         default:
            break;
      }

      super.onActivityResult( requestCode, resultCode, data );
   }

   /**
    * Codes 1, 2 and 3 match the ringtone types that requestSetRingtone used as request codes. A
    * grant applies the ringtone for pendingItemIndex and a denial does nothing. Other codes go to
    * the superclass, and the pending request is cleared in every case.
    */
   @Override
   public void onRequestPermissionsResult( final int requestCode,
                                                    final String[] permissions, final int[] grantResults )
   {
      switch ( requestCode )
      {
         case 1:
            if ( grantResults.length > 0 &&
                 grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
               setRingtoneFromItem( pendingItemIndex, RingtoneManager.TYPE_RINGTONE );
            }

            break;

         case 2:
            if ( grantResults.length > 0 &&
                 grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
               setRingtoneFromItem( pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION );
            }

            break;

         case 3:
            if ( grantResults.length > 0 &&
                 grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
               setRingtoneFromItem( pendingItemIndex, RingtoneManager.TYPE_ALARM );
            }

            break;

         default:
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            break;
      }

      pendingRequestCode = -1;
      pendingItemIndex = -1;
   }

   /**
    * True when no TelephonyManager is available or the phone type is anything but PHONE_TYPE_NONE,
    * so only a device that reports no phone radio counts as lacking telephony.
    */
   private boolean hasTelephony()
   {
      final TelephonyManager manager = (TelephonyManager)
            getSystemService( TELEPHONY_SERVICE );
      final boolean hasTelephony = ( ( manager == null ||
                                           manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) );
      return hasTelephony;
   }

   /**
    * Below API 23 there is no runtime check, so writing is assumed allowed.
    */
   private boolean canWriteSettings()
   {
      boolean canWrite = true;
      if ( Build.VERSION.SDK_INT >= 23 )
      {
         canWrite = Settings.System.canWrite( this );
      }

      return canWrite;
   }

   /**
    * For the info dialog (2), each section's heading, divider and text are shown when its field is
    * non-empty and hidden otherwise. For the progress dialog (3), the fetch for pendingItem
    * starts. Live streams use StreamInfoDownloader. Files use the asset or URL tag reader. Every
    * route ends in onTrackInfoReady, or in closing the progress dialog when nothing is pending.
    */
   @Override
   @SuppressWarnings("deprecation")
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog( id, dialog );
      switch (id)
      {
         case 2:
            // trackInfoView exists only after onCreateDialog built dialog 2, so this step does
            // nothing until then.
            if ( showingTrackInfo && trackInfoView != null )
            {
               TextView textView =
                     (TextView) trackInfoView.findViewById( R.id.title_text );
               if ( textView != null )
               {
                  String value = "";
                  if ( trackTitle != null && trackTitle.length() > 0 )
                  {
                     value = trackTitle;
                  }
                  else
                  {
                     value = getString( R.string.track_has_no_title );
                  }

                  textView.setText( value );
               }

               final View artistHeader = trackInfoView.findViewById( R.id.artist_heading );
               final View artistBar = trackInfoView.findViewById( R.id.artist_line );
               textView =
                     (TextView) trackInfoView.findViewById( R.id.artist_text );
               if ( trackArtist != null && trackArtist.length() > 0 )
               {
                  if ( artistHeader != null )
                  {
                     artistHeader.setVisibility( View.VISIBLE );
                  }

                  if ( artistBar != null )
                  {
                     artistBar.setVisibility( View.VISIBLE );
                  }

                  if ( textView != null )
                  {
                     textView.setText( trackArtist );
                     textView.setVisibility( View.VISIBLE );
                  }
               }
               else
               {
                  if ( artistHeader != null )
                  {
                     artistHeader.setVisibility( View.GONE );
                  }

                  if ( artistBar != null )
                  {
                     artistBar.setVisibility( View.GONE );
                  }

                  if ( textView != null )
                  {
                     textView.setVisibility( View.GONE );
                  }
               }

               final View albumHeader = trackInfoView.findViewById( R.id.album_heading );
               final View albumBar = trackInfoView.findViewById( R.id.album_line );
               textView = (TextView) trackInfoView.findViewById( R.id.album_text );
               if ( trackAlbum != null && trackAlbum.length() > 0 )
               {
                  if ( albumHeader != null )
                  {
                     albumHeader.setVisibility( View.VISIBLE );
                  }

                  if ( albumBar != null )
                  {
                     albumBar.setVisibility( View.VISIBLE );
                  }

                  if ( textView != null )
                  {
                     textView.setText( trackAlbum );
                     textView.setVisibility( View.VISIBLE );
                  }
               }
               else
               {
                  if ( albumHeader != null )
                  {
                     albumHeader.setVisibility( View.GONE );
                  }

                  if ( albumBar != null )
                  {
                     albumBar.setVisibility( View.GONE );
                  }

                  if ( textView != null )
                  {
                     textView.setVisibility( View.GONE );
                  }
               }

               final View yearHeader = trackInfoView.findViewById( R.id.year_heading );
               final View yearBar = trackInfoView.findViewById( R.id.year_line );
               textView = (TextView) trackInfoView.findViewById( R.id.year_text );
               if ( trackYear != null && trackYear.length() > 0 )
               {
                  if ( yearHeader != null )
                  {
                     yearHeader.setVisibility( View.VISIBLE );
                  }

                  if ( yearBar != null )
                  {
                     yearBar.setVisibility( View.VISIBLE );
                  }

                  if ( textView != null )
                  {
                     textView.setText( trackYear );
                     textView.setVisibility( View.VISIBLE );
                  }
               }
               else
               {
                  if ( yearHeader != null )
                  {
                     yearHeader.setVisibility( View.GONE );
                  }

                  if ( yearBar != null )
                  {
                     yearBar.setVisibility( View.GONE );
                  }

                  if ( textView != null )
                  {
                     textView.setVisibility( View.GONE );
                  }
               }

               final View scHeader =
                     trackInfoView.findViewById( R.id.shoutcast_heading );
               final View scBar =
                     trackInfoView.findViewById( R.id.shoutcast_line );
               textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
               if ( trackShoutcast != null && trackShoutcast.length() > 0 )
               {
                  if ( scHeader != null )
                  {
                     scHeader.setVisibility( View.VISIBLE );
                  }

                  if ( scBar != null )
                  {
                     scBar.setVisibility( View.VISIBLE );
                  }

                  if ( textView != null )
                  {
                     textView.setText( trackShoutcast );
                     textView.setVisibility( View.VISIBLE );
                  }
               }
               else
               {
                  if ( scHeader != null )
                  {
                     scHeader.setVisibility( View.GONE );
                  }

                  if ( scBar != null )
                  {
                     scBar.setVisibility( View.GONE );
                  }

                  if ( textView != null )
                  {
                     textView.setVisibility( View.GONE );
                  }
               }

               final View descriptionHeader = trackInfoView.findViewById( R.id.description_heading );
               final View descriptionBar = trackInfoView.findViewById( R.id.description_line );
               textView = (TextView) trackInfoView.findViewById( R.id.description_text );
               if ( trackDescription != null && trackDescription.length() > 0 )
               {
                  if ( descriptionHeader != null )
                  {
                     descriptionHeader.setVisibility( View.VISIBLE );
                  }

                  if ( descriptionBar != null )
                  {
                     descriptionBar.setVisibility( View.VISIBLE );
                  }

                  if ( textView != null )
                  {
                     textView.setText(trackDescription );
                     textView.setVisibility( View.VISIBLE );
                     final ScrollView sv =
                           (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                     if ( sv != null )
                     {
                        // Posted so the scroll happens after the new text is laid out; an
                        // immediate scrollTo could be clamped to the old content height.
                        sv.post(
                              new Runnable()
                              {
                                 @Override
                                 public final void run()
                                 {
                                    sv.scrollTo( 0, trackInfoScrollY );
                                 }
                              } );
                     }
                  }
               }
               else
               {
                  if ( descriptionHeader != null )
                  {
                     descriptionHeader.setVisibility( View.GONE );
                  }

                  if ( descriptionBar != null )
                  {
                     descriptionBar.setVisibility( View.GONE );
                  }

                  if ( textView != null )
                  {
                     textView.setVisibility( View.GONE );
                  }
               }
            }

            break;

         case 3:
            final AudioItem info = pendingItem;
            if ( info != null )
            {
               if ( info.type.isLiveStream() )
               {
                  final String target = info.uri;
                  // A URL equal to lastBadHtml is not fetched again; the dialog opens at once with
                  // empty stream info.
                  if ( hasNewHtml( target ) )
                  {
                     pendingItem = info;
                     final StreamInfoDownloader.Listener listener =
                           new StreamInfoDownloader.Listener()
                           {
                              @Override
                              public final void onStreamInfo(final StreamInfo streamInfo)
                              {
                                 onTrackInfoReady( info, streamInfo, null );
                              }
                           };

                     final StreamInfoDownloader task = new StreamInfoDownloader( listener );
                     infoTask = task;
                     task.execute( target );
                  }
                  else
                  {
                     onTrackInfoReady( info, StreamInfo.empty(), null );
                  }
               }
               else
               {
                  pendingItem = info;
                  final TrackInfoCallback listener = new TrackInfoCallback()
                  {
                     @Override
                     public final void onTrackInfo(final TrackInfo trackInfo)
                     {
                        // the track info is only shown while it is still awaited
                        final AudioItem waitingItem = pendingItem;
                        // Null means the progress dialog was cancelled or another path already
                        // finished, so only the progress dialog is closed.
                        if ( waitingItem != null )
                        {
                           onTrackInfoReady( waitingItem, StreamInfo.empty(), trackInfo );
                        }
                        else if ( handler != null )
                        {
                           handler.post(
                                 new Runnable()
                                 {
                                    @Override
                                    public final void run()
                                    {
                                       removeDialog( 3 );
                                    }
                                 } );
                        }
                     }
                  };

                  // Assets are opened from the playlist folder when it is set. Example: folder
                  // "Radio12713" and URI "a.mp3" open "Radio12713/a.mp3".
                  if ( info.isAsset() )
                  {
                     final AssetTrackInfoTask task = new AssetTrackInfoTask( listener );
                     infoTask = task;
                     try
                     {
                        final String trackFile = info.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        String file = null;
                        if ( ( folder != null && !"".equals( folder ) ) )
                        {
                           file = folder + "/" + trackFile;
                        }
                        else
                        {
                           file = trackFile;
                        }

                        task.execute( new AssetFileDescriptor[] { getAssets().openFd( file ) } );
                     }
                     catch ( IOException e )
                     {
                        // If the asset cannot be opened, the fetch state is cleared and the info
                        // dialog still opens with the item's own title and description and no
                        // tags.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if ( handler != null )
                        {
                           handler.post(
                                 new Runnable()
                                 {
                                    @Override
                                    public final void run()
                                    {
                                       removeDialog( 3 );
                                       onTrackInfoReady( info, StreamInfo.empty(), null );
                                    }
                                 } );
                        }
                     }
                  }
                  else
                  {
                     final UrlTrackInfoTask task = new UrlTrackInfoTask( listener );
                     infoTask = task;
                     task.execute( info.uri );
                  }
               }
            }
            else
            {
               // Nothing to fetch: the progress dialog is closed on the handler's thread.
               if ( handler != null )
               {
                  handler.post(
                        new Runnable()
                        {
                           @Override
                           public final void run()
                           {
                              removeDialog( 3 );
                           }
                        } );
               }
            }

            break;

         default:
            break;
      }

   }

   /**
    * Builds the info dialog (2) and the progress dialog (3). The inflated info view is kept in
    * trackInfoView for onPrepareDialog and onSaveInstanceState. OK or cancel on it clears
    * showingTrackInfo. Cancelling the progress dialog stops the running fetch.
    */
   @Override
   protected Dialog onCreateDialog( int id )
   {
      Dialog dialog = null;
      switch ( id )
      {
         case 2:
            LayoutInflater factory = LayoutInflater.from( this );
            trackInfoView = factory.inflate( R.layout.audio_track_info, null );
            dialog = new AlertDialog.Builder( this )
                           .setTitle( R.string.track_info_dialog_title )
                           .setView( trackInfoView )
                           .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                           {
                              @Override
                              public final void onClick( final DialogInterface dialog, final int button )
                              {
                                 showingTrackInfo = false;
                              }
                           } )
                           .setOnCancelListener( new DialogInterface.OnCancelListener()
                           {
                              @Override
                              public final void onCancel(final DialogInterface dialogInterface)
                              {
                                 showingTrackInfo = false;
                              }
                           } )
                           .create();
            break;

         case 3:
            final ProgressDialog infoDialog = new ProgressDialog( this );
            infoDialog.setMessage( getString( R.string.getting_track_info ) );
            infoDialog.setIndeterminate( true );
            infoDialog.setOnCancelListener(
                  new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public final void onCancel(final DialogInterface dialog)
                     {
                        // With no task running there is nothing to stop; the dialog closes through
                        // the normal cancel path.
                        if ( infoTask != null )
                        {
                           infoTask.cancel( true );
                           infoTask = null;
                           pendingItem = null;
                           removeDialog( 3 );
                        }
                     }
                  } );

            dialog = infoDialog;
            break;

         default:
            dialog = super.onCreateDialog( id );
            break;
      }

      return dialog;
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdHelper.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
   }

   /**
    * A swatch of -1 leaves the control bar background alone. The text swatch is passed on either
    * way, and -1 there makes applyToolbarTheme fall back to the theme attribute.
    */
   @Override
   protected void onToolbarSwatchReady(final int swatch, final int textSwatch)
   {
      if ( swatch != -1 )
      {
         toolbarColor = swatch;
         final LinearLayout controlLayout =
               (LinearLayout) findViewById( R.id.music_controls );
         if ( controlLayout != null )
         {
            controlLayout.setBackgroundColor(toolbarColor );
         }
      }

      applyToolbarTheme(textSwatch );
   }

   /**
    * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         final String action = intent.getAction();
         if ( !"com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET".equals( action ) )
         {
            "com.mivorio.dev130378.app157393.SetRingtoneService.ERROR".equals( action );
         }
      }
   }

   /**
    * Handles the playlist manager's replies. LOADED adopts the manager's list, reconciles and
    * saves it, and refreshes the player. NOT_LOADED rebuilds the list from resources through
    * reloadPlaylist. EXPANDED adopts the list like LOADED without saving or refreshing the player,
    * and stops the spinner. ERROR reads a status name, and ERROR_EXPANDING stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         String action = intent.getAction();
         if ( "com.mivorio.dev130378.app157393.Radio12713.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
               action ) )
         {
            // Worked out before playlist is replaced, because afterwards the comparison would be
            // against the new list. A service with no list counts as current.
            boolean playlistIsCurrent =
                  audioService != null &&
                  ( audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs( playlist ) );
            // Repeat restarts at OFF on every load. Shuffle comes from getPlaybackMode, which at
            // this point still reads the list being replaced.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaybackMode();
            Playlist downloadedList = Radio12713_PlaylistManager.getCurrentPlaylist();
            if ( downloadedList != null )
            {
               playlist = downloadedList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncWithServicePlaylist( playlist );

               refreshPlaylistView();
               // Writing the adopted list back stores the reset modes and reconciled index in the
               // manager's file.
               savePlaylist();
               if ( playlistIsCurrent )
               {
                  audioService.setPlaylist( playlist );
                  audioService.playerType = 3;
               }

               refreshPlayerUi();
               if ( audioService != null && isPlayingCurrentPlaylist() )
               {
                  if ( audioService.getState() == AudioService.PlaybackState.Paused )
                  {
                     if ( blinker != null )
                     {
                        blinker.start();
                     }
                  }
               }
            }
         }
         else if ( "com.mivorio.dev130378.app157393.Radio12713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
               action ) )
         {
            reloadPlaylist();
         }
         else if ( "com.mivorio.dev130378.app157393.Radio12713.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
               action ) )
         {
            boolean playlistIsCurrent =
                  audioService != null &&
                  ( audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs( playlist ) );
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaybackMode();
            Playlist downloadedList = Radio12713_PlaylistManager.getCurrentPlaylist();
            if ( downloadedList != null )
            {
               playlist = downloadedList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncWithServicePlaylist( playlist );

               refreshPlaylistView();
               if ( playlistIsCurrent )
               {
                  audioService.setPlaylist( playlist );
                  audioService.playerType = 3;
               }
            }

            stopRefreshSpinner();
         }
         else if ( !"com.mivorio.dev130378.app157393.Radio12713.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
               action ) &&
                   "com.mivorio.dev130378.app157393.Radio12713.PlaylistManager.broadcast.ERROR".equals(
               action ) )
         {
            String statusText =
                  intent.getStringExtra( "com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS" );
            if ( statusText != null )
            {
               // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
               // constant.
               PlaylistStatus status = PlaylistStatus.valueOf( statusText );
               switch ( status )
               {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;

                  case ERROR_EXPANDING:
                     stopRefreshSpinner();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
      }
   }

   /**
    * Updates the controls from AudioService broadcasts, ignoring all of them unless the service
    * plays this list. STATE_CHANGED switches buttons, blink, progress and title by state and
    * redraws the rows. POSITION_CHANGED moves the time and seek bar. NOW_PLAYING_TEXT_CHANGED sets
    * the title. ERROR shows its message as the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         final String action = intent.getAction();
         if ( !isPlayingCurrentPlaylist() )
         {
            return;
         }

         if ( "com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED".equals( action ) )
         {
            final String state = intent.getStringExtra( "com.mivorio.dev130378.app157393.extra.STATE" );
            intent.getIntExtra( "com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 0 );
            // The state extra must name a PlaybackState constant; valueOf throws otherwise.
            switch ( AudioService.PlaybackState.valueOf( state ) )
            {
               case Preparing:
                  if ( audioService != null )
                  {
                     setTrackTitle( audioService.getNowPlayingText() );
                  }
                  updateControlButtons( true );
                  stopBlinking();
                  if ( seekBar != null )
                  {
                     seekBar.setProgress( 0 );
                  }
                  setCurrentTime( "0:00" );
                  break;

               case Stopped:
                  resetProgress();
                  updateControlButtons( false );
                  stopBlinking();
                  // Example: a stop while the title shows "Station X" blanks it, while a title
                  // already showing the no_track placeholder is kept.
                  if ( statusText != null &&
                       !statusText.equals( getString( R.string.no_track ) ) )
                  {
                     setTrackTitle( "" );
                  }
                  break;

               case Playing:
                  refreshPlayerUi();
                  updateControlButtons( true );
                  stopBlinking();
                  break;

               case Paused:
                  updateControlButtons( false );
                  startBlinking();
                  break;

               default:
                  break;
            }

            // Every state change redraws the rows so their playing markers follow the service.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null )
            {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         if ( "com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED".equals( action ) )
         {
            if ( seekBar != null )
            {
               final int position = intent.getIntExtra( "com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0 );
               seekBar.setProgress( position );
               setCurrentTime( TimeFormatter.format( position ) );
               return;
            }

            final int position = intent.getIntExtra( "com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0 );
            setCurrentTime( TimeFormatter.format( position ) );
            return;
         }

         if ( "com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
         {
            String nowPlaying = intent.getStringExtra( "com.mivorio.dev130378.app157393.extra.NOW_PLAYING_TEXT" );
            if ( nowPlaying != null && nowPlaying.length() != 0 )
            {
               // A non-empty text arriving after a stop, while a real title is displayed, is
               // turned into a blank title instead of being shown.
               if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals( getString( R.string.no_track ) ) )
               {
                  nowPlaying = "";
               }
            }
            else
            {
               nowPlaying = getString( R.string.no_track );
            }

            setTrackTitle( nowPlaying );
            return;
         }

         // TRACK_CHANGED is registered but excluded here, so it changes nothing; only ERROR with a
         // message updates the title.
         if ( !"com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED".equals( action ) &&
              "com.mivorio.dev130378.app157393.broadcast.ERROR".equals( action ) )
         {
            final String errorMessage = intent.getStringExtra( "com.mivorio.dev130378.app157393.extra.ERROR_MESSAGE" );
            if ( errorMessage != null )
            {
               setTrackTitle( errorMessage );
            }
         }
      }
   }

   /**
    * Background pass that reconciles cache records with files on disk and with the player.
    * activity must be assigned before execute, since each step goes through it. Cancelling ends
    * the loops early and stops onPostExecute from redrawing.
    */
   final class CacheSyncTask extends AsyncTask {

      Radio12713 activity;

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         // Rows are redrawn only when the pass changed a record and the task was not cancelled.
         Boolean shouldNotify = (Boolean) result;
         if ( !isCancelled() && shouldNotify && activity.recyclerView != null )
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if ( adapter != null )
            {
               adapter.notifyDataSetChanged();
            }
         }
      }

      /**
       * For each list item the cache knows about: persistent items whose file is gone lose the
       * flag; DOWNLOADED items become persistent if the file exists and drop to NONE if not;
       * QUEUED downloadable items are downloaded while online; PLAYING or STREAMING records not
       * matching the service's item become STOPPED. The service's own item then gets PLAYING,
       * STREAMING or PAUSED. Without a service, only the file checks run.
       */
      @Override
      protected final Object doInBackground(Object[] params)
      {
         boolean shouldNotify = false;
         final Playlist playlist = activity.playlist;
         if ( playlist != null && activity.cacheService != null )
         {
            // wifiAvailable holds NetworkUtils.isStorageAvailable(). When it is false, every
            // fileExists below is false, so persistent items lose the flag and downloaded ones
            // drop to NONE.
            final boolean wifiAvailable = NetworkUtils.isStorageAvailable();
            final boolean networkOnline = NetworkUtils.isOnline();
            if ( activity.audioService != null )
            {
               final boolean audioServiceActive =
                     activity.playlist.isSameAs( activity.audioService.getPlaylist() );
               // AudioItem.empty() stands in when the service plays another list, so no row matches
               // it.
               final AudioItem audioServiceItem =
                     audioServiceActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

               for ( int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++ )
               {
                  AudioItem audioItem = activity.playlist.getItem( i );
                  if ( audioItem != null )
                  {
                     final String audioItemUri = audioItem.uri;
                     boolean isAudioServiceItem =
                           audioItem.isSameAs( audioServiceItem );
                     if ( activity.cacheService.containsItem( audioItemUri ) )
                     {
                        final CacheItem cacheItem =
                              activity.cacheService.getCacheItem( audioItemUri );
                        // A persistent record is checked against its file.
                        if ( cacheItem.persistent )
                        {
                           final boolean fileExists =
                                 wifiAvailable && activity.cachedFileExists( cacheItem.fileName );
                           if ( !fileExists )
                           {
                              activity.cacheService.setPersistent( audioItemUri, false );
                              shouldNotify = true;
                           }
                        }
                        else
                        {
                           if ( cacheItem.state ==
                                CacheItem.CacheState.DOWNLOADED )
                           {
                              final boolean fileExists =
                                    wifiAvailable && activity.cachedFileExists( cacheItem.fileName );
                              if ( fileExists )
                              {
                                 activity.cacheService.setPersistent(audioItemUri, true);
                              }
                              else
                              {
                                 activity.cacheService.setStatus(
                                       audioItemUri, CacheItem.CacheState.NONE );
                              }

                              shouldNotify = true;
                           }
                        }

                        final CacheItem.CacheState status =
                              cacheItem.state;
                        // QUEUED items start downloading only while online, and live streams or
                        // non-downloadable items are skipped.
                        if ( networkOnline && status ==
                                                    CacheItem.CacheState.QUEUED )
                        {
                           if ( audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                           {

                              activity.cacheService.download( audioItem.uri );
                           }
                        }
                        else if ( status == CacheItem.CacheState.PLAYING ||
                                  status == CacheItem.CacheState.STREAMING )
                        {
                           // reset the status of items the audio service is not playing
                           if ( !audioServiceActive || !isAudioServiceItem )
                           {
                              activity.cacheService.setStatus( audioItemUri,
                                                                     CacheItem.CacheState.STOPPED );
                              shouldNotify = true;
                           }
                        }
                     }

                     // Runs whether or not the cache knew the URI, so the item the service is
                     // playing or has paused gets a status either way; any other service state
                     // leaves it unchanged.
                     if ( audioServiceActive && isAudioServiceItem )
                     {
                           if ( activity.audioService.isPlaying() )
                           {
                              if ( activity.audioService.isStreaming() )
                              {
                                 activity.cacheService.setStatus( audioItemUri, CacheItem.CacheState.STREAMING );
                              }
                              else
                              {
                                 activity.cacheService.setStatus( audioItemUri, CacheItem.CacheState.PLAYING );
                              }

                              shouldNotify = true;
                           }
                           else if ( activity.audioService.isPaused() )
                           {
                              activity.cacheService.setStatus(
                                    audioItemUri, CacheItem.CacheState.PAUSED );
                              shouldNotify = true;
                           }
                     }
                  }
               }
            }
            else
            {
               // With no service bound, playback statuses are not touched and only file existence
               // is reconciled.
               for ( int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++ )
               {
                  AudioItem audioItem = activity.playlist.getItem( i );
                  if ( audioItem != null )
                  {
                     final String audioItemUri = audioItem.uri;
                     if ( activity.cacheService.containsItem( audioItemUri ) )
                     {
                        final CacheItem cacheItem =
                              activity.cacheService.getCacheItem( audioItemUri );
                        if ( cacheItem.persistent )
                        {
                           final boolean fileExists =
                                 wifiAvailable && activity.cachedFileExists( cacheItem.fileName );
                           if ( !fileExists )
                           {
                              activity.cacheService.setPersistent( audioItemUri, false );
                              shouldNotify = true;
                           }
                        }
                        else if ( cacheItem.state ==
                                  CacheItem.CacheState.DOWNLOADED )
                        {
                           final boolean fileExists =
                                 wifiAvailable && activity.cachedFileExists( cacheItem.fileName );
                           if ( fileExists )
                           {
                              activity.cacheService.setPersistent(audioItemUri, true);
                           }
                           else
                           {
                              activity.cacheService.setStatus(
                                    audioItemUri, CacheItem.CacheState.NONE );
                           }

                           shouldNotify = true;
                        }
                     }
                  }
               }
            }
         }
         else if ( activity.playlist != null )
         {
            final AudioCacheService service = activity.cacheService;
         }

         // Boxed because AsyncTask passes the result to onPostExecute as an Object.
         return new Boolean( shouldNotify );
      }
   }

}

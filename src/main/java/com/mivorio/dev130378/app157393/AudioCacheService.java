/*
 * Keeps a per-file map of cached audio items for the current cache file, starts downloads through
 * FileDownloader, and saves and loads those maps through AudioCacheSaver and AudioCacheLoader.
 * Results come back as local broadcasts, caught by four inner receivers that onCreate registers;
 * they update cacheMap, track pending downloads and re-broadcast AudioCache.* events. A static
 * registry hands maps between services: a map is registered under a file name before a save
 * starts, and is looked up by that name after a load broadcast. Each item state change stamps
 * lastChangeTime. A save runs when activeDownloads falls to zero or in onDestroy, but only if
 * lastChangeTime is later than lastSaveTime.
 */
package com.mivorio.dev130378.app157393;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev130378.app157393.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves clients in two ways: bound clients reach the AudioCacheApi methods through the binder
 * from onBind, and callers that start the service send an action handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Name of the cache file that cacheMap belongs to; it stays empty until selectCache sets it.
	 * It tags outgoing download intents, and the downloader receiver compares it against incoming
	 * broadcasts to decide whether they are current.
	 */
	private String currentFile = "";
	/**
	 * File to load once the running save finishes; every outcome branch of the saver receiver
	 * loads it and then clears it.
	 */
	private String queuedFile = "";
	/**
	 * Number of enqueueDownload calls not yet balanced by releaseDownloadCount; the service stays
	 * in the foreground while it is above zero.
	 */
	private int activeDownloads;
	/**
	 * hasChanged compares these two stamps. For example, a change at 1000 and a save at 900 means
	 * the map is dirty; a save at 1200 makes it clean until the next change.
	 */
	private long lastSaveTime;
	private long lastChangeTime;

	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the file being saved, or empty when idle; it blocks a duplicate startSaving and
	 * filters saver broadcasts to the current save.
	 */
	private String savingFile;
	/**
	 * Name of the file being loaded, or empty when idle; it blocks a duplicate loadFile and
	 * filters loader cancel and error broadcasts.
	 */
	private String loadingFile;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * URIs whose downloads this service is waiting on. The set is null rather than empty, so every
	 * removal site sets it back to null once it empties.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Registry of maps keyed by cache file name, shared by all instances and created on first
	 * registration. Being a ConcurrentHashMap, it tolerates get and put from different threads.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast carrying
	 * the formatted message.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public void onDeleteFinished(final String from, final String path, boolean deleted) {
			if(deleted)
				broadcastDeleted(from, path);
			else
				broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Runs for every item state change in the attached map. The time stamp marks the map dirty for
	 * saveIfChanged before the STATUS_CHANGE broadcast and the optional listener callback.
	 */
	private AudioCacheListener itemListener = new AudioCacheListener() {
		@Override
		public void onStatusChanged(String key, CacheState state) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, state);
			if (listener != null)
				listener.onStatusChanged(key, state);
		}
	};

	/**
	 * Starting map; onCreate attaches itemListener to it, and selectCache or a merge later
	 * replaces it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	LocalBroadcastManager broadcaster;

	/**
	 * An empty or null key is ignored. A null map removes the entry, so callers can unregister
	 * with the same method.
	 */
	public static void registerCacheMap(String key, AudioCacheMap map) {
		if(key == null || key.length() == 0)
			return;
		if(cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if(cacheMaps == null)
			return;
		if(map != null)
			cacheMaps.put(key, map);
		else
			cacheMaps.remove(key);
	}

	/**
	 * Returns null for an empty key or before anything has been registered.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		if(key == null || key.length() == 0)
			return null;
		if(cacheMaps == null)
			return null;
		return cacheMaps.get(key);
	}

	/**
	 * Optional extra receiver of status changes; it is called after the broadcast, and only when
	 * non-null.
	 */
	private AudioCacheListener listener;

	/**
	 * Handles results from AudioCacheSaver. Only broadcasts whose FILENAME equals savingFile
	 * count, so results of an earlier save are dropped. Every outcome clears savingFile and then
	 * starts the queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent inIntent) {
			final String action = inIntent.getAction();
			if ("com.mivorio.dev130378.app157393.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					// Only a successful save moves lastSaveTime, so after a cancelled or failed
					// save hasChanged still reports the changes.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(fileName);
					// Cleared before loadFile so that a later startSaving for the same name is not
					// taken as a duplicate.
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.mivorio.dev130378.app157393.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.mivorio.dev130378.app157393.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheLoader in one of two modes, chosen by the MERGE_AND_DELETE
	 * extra: a normal load of the current file, or absorbing another file into the current map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent inIntent) {
			final String action = inIntent.getAction();
			if ("com.mivorio.dev130378.app157393.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					final boolean mergeAndDelete = inIntent.getBooleanExtra("com.mivorio.dev130378.app157393.extra.MERGE_AND_DELETE", false);
					// Merge mode: the map loaded for fileName takes in the current entries,
					// becomes cacheMap under currentFile, has its source file deleted in the
					// background, and is flagged as not found so that mergeAndDelete never asks
					// for it again.
					if (mergeAndDelete) {
						boolean success = false;
						// Merging the current file into itself is refused, and so is merging when
						// the loader left no map registered under fileName; in both cases nothing
						// is broadcast.
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
							AudioCacheMap otherMap = getCacheMap(fileName);
							if (otherMap != null) {
								if (otherMap != null) {
									otherMap.mapListener = mapListener;
									otherMap.itemListener = itemListener;
									// mergeFrom is called on otherMap, so otherMap is the object
									// that survives and the old cacheMap is dropped.
									if (otherMap != cacheMap && cacheMap != null) {
										otherMap.mergeFrom(cacheMap);
									}
									cacheMap = otherMap;
									// Registered under currentFile so that later saves and
									// getCacheMap(currentFile) find the merged map.
									AudioCacheService.registerCacheMap(currentFile, cacheMap);
								}
								File mergedFile = getFileStreamPath(fileName);
								final String path = mergedFile.getAbsolutePath();
								if (mergedFile.exists()) {
									AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
										@Override
										public void onResult(boolean result) {
											// The result of deleting the merged file is ignored
										}
									});
									deleter.execute(path);
								}
								// The notfound_ flag stops mergeAndDelete from starting another
								// loader for this file.
								markNotFound(AudioCacheService.this, fileName);
								// Removes the registry entry for the absorbed file so that its map
								// is no longer reachable by its old name.
								if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(fileName);
								}
								success = true;
							}
						}
						if (success) {
							// Stamping the change makes hasChanged true, so the next save writes
							// the merged result.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						// Normal mode accepts the result only while the file is still current.
						// selectCache with overwrite finds the registered map and merges in any
						// entries the interim map gathered, for example downloads started before
						// the load finished.
						if (fileName.equals(currentFile)) {
							selectCache(fileName, true);
							if (fileName.equals(queuedFile)) {
								queuedFile = "";
							}
							// Marked as changed so the interim entries merged above reach disk on
							// the next save.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFile = "";
						}
					}
				}
			} else if ("com.mivorio.dev130378.app157393.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);
					loadingFile = "";
				}
			} else if ("com.mivorio.dev130378.app157393.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.FILENAME");
				if (inIntent.getBooleanExtra("com.mivorio.dev130378.app157393.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("com.mivorio.dev130378.app157393.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.FILENAME");
				if (!inIntent.getBooleanExtra("com.mivorio.dev130378.app157393.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of AudioCacheUpdater, which the downloader receiver starts for downloads
	 * that finished under another cache file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent inIntent) {
			final String action = inIntent.getAction();
			if ("com.mivorio.dev130378.app157393.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.PATH");
					// The autoplay PendingIntent travels in the extras that the downloader
					// receiver copied into the SET_DOWNLOADED intent; a cancelled one is ignored.
					if (inIntent.getBooleanExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", false)) {
						PendingIntent autoplay = inIntent.getParcelableExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY_INTENT");
						if (autoplay != null) {
							try {
								autoplay.send();
							} catch (PendingIntent.CanceledException e) {
								// Ignore autoplay failure
							}
						}
					}
					// Only keys this service counted as pending release the counter, so
					// activeDownloads is not lowered for downloads it never counted.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						releaseDownloadCount();
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.mivorio.dev130378.app157393.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						releaseDownloadCount();
					}
				}
			} else if ("com.mivorio.dev130378.app157393.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						releaseDownloadCount();
					}
				}
			}
		}
	}

	/**
	 * Writes the current file's map only if it has changed since the last successful save.
	 */
	private void saveIfChanged() {
		if(hasChanged()) {
			final long currentTimeMillis = System.currentTimeMillis();
			startSaving(currentFile, cacheMap);
		}
	}

	/**
	 * Handles FileDownloader broadcasts. filename is the AUDIO_CACHE_FILENAME that enqueueDownload
	 * stamped on the request, so isCurrent means the download was started for the present cache
	 * file. A broadcast for another file is still applied when its URI is already in cacheMap.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent inIntent) {
			final String action = inIntent.getAction();
			final String filename = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrent = filename != null && filename.equals(currentFile);
			if ("com.mivorio.dev130378.app157393.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.contains(uri))) {
					final String path = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.TO_PATH");
					// Adding here also covers downloads this service did not enqueue, so their
					// later DOWNLOADED, CANCELLED or ERROR releases the counter; the ArraySet
					// keeps a URI already added by enqueueDownload as one entry.
					cacheMap.setStatus(uri, CacheState.DOWNLOADING);
					addPendingDownload(uri);
					broadcastDownloading(uri, path);
				}
			}

			// A finished download is marked persistent and DOWNLOADED, the autoplay intent is
			// fired, the URI leaves pendingDownloads, and DOWNLOADED is re-broadcast.
			if ("com.mivorio.dev130378.app157393.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if(isCurrent || cacheMap.contains(uri)) {
						final String path = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.TO_PATH");
						cacheMap.setPersistent(uri, true);
						cacheMap.setStatus(uri, CacheState.DOWNLOADED);

						if (inIntent.getBooleanExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", false)) {
							PendingIntent autoplay = inIntent.getParcelableExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY_INTENT");
							if (autoplay != null) {
								try {
									autoplay.send();
								} catch (PendingIntent.CanceledException e) {
									// Ignore autoplay failure
								}
							}
						}
						// Evaluated before the removal below, because isPending is false once the
						// URI is gone.
						boolean isOurDownload = (isCurrent || isPending(uri));
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(uri, path);
						if (isOurDownload) {
							releaseDownloadCount();
						}
					}
					// For a download tagged with another cache file, the result goes to
					// AudioCacheUpdater as SET_DOWNLOADED with that file name, key and path, and
					// its outcome returns through the updater receiver. When the URI is also in
					// cacheMap, both this block and the one above run.
					if (!isCurrent) {
						final String path = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.TO_PATH");
						if (filename != null && filename.length() > 0 &&
								uri != null && uri.length() > 0 &&
								path != null && path.length() > 0) {
							Intent setDownloadedIntent = new Intent("com.mivorio.dev130378.app157393.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (inIntent != null) {
								// All incoming extras are copied first, autoplay ones included,
								// and then the three keys are set explicitly on top.
								setDownloadedIntent.putExtras(inIntent.getExtras());
							}
							setDownloadedIntent.putExtra("com.mivorio.dev130378.app157393.extra.AUDIO_CACHE_FILENAME", filename);
							setDownloadedIntent.putExtra("com.mivorio.dev130378.app157393.extra.KEY", uri);
							setDownloadedIntent.putExtra("com.mivorio.dev130378.app157393.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
						}
					}
				}
			}
			// Updates the download notification with the target file name and byte counts. The
			// name is the text after the last '/', or after the last '\' when there is no slash;
			// for example "/x/cache/song.mp3" becomes "song.mp3".
			if ("com.mivorio.dev130378.app157393.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String key = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					final boolean isOurDownload = isCurrent || cacheMap.contains(key);
					if (isOurDownload) {
						final long progress = inIntent.getLongExtra("com.mivorio.dev130378.app157393.extra.PROGRESS_BYTES", 0);
						final long max = inIntent.getLongExtra("com.mivorio.dev130378.app157393.extra.TOTAL_BYTES", 0);
						final String path = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.TO_PATH");
						String name = "";
						if (path != null) {
							name = path;
							int slash = name.lastIndexOf('/');
							if (slash < 0)
								slash = name.lastIndexOf('\\');
							if (slash >= 0)
								name = name.substring(slash + 1);
						}
						Notification updatedNotification = getNotificationBuilder()
								.setContentText(name)
								.setProgress((int) max, (int) progress, false)
								.build();
						// Uses the same id as startForeground in enqueueDownload, so the
						// foreground notification is updated in place.
						notificationManager.notify(R.id.audio_download_notification, updatedNotification);
					}
				}
			}
			// A cancelled download sets the CANCELLED state, and the counter is released only for
			// the current file's downloads or pending ones.
			if ("com.mivorio.dev130378.app157393.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isCurrent || cacheMap.contains(uri)) {
						cacheMap.setStatus(uri, CacheState.CANCELLED);
						if (isCurrent || isPending(uri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							releaseDownloadCount();
						}
					}
				}
			}
			if ("com.mivorio.dev130378.app157393.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isCurrent || cacheMap.contains(uri)) {
						// The optional ERROR_MESSAGE is re-broadcast through
						// broadcastError(String), which puts it in the FILE extra.
						cacheMap.setStatus(uri, CacheState.ERROR);
						final String message = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							broadcastError(message);
						} else {
							broadcastError();
						}
						if (isCurrent || isPending(uri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							releaseDownloadCount();
						}
					}
				}
			}
		}
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this service, which exposes the AudioCacheApi
	 * methods.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again after all of them
	 * have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * On Android O and later, creates the low-importance "audio_cache" channel, hidden on the lock
	 * screen and without badge, lights or vibration; getNotificationBuilder uses the same id. Each
	 * receiver is registered once, guarded by a null check that onDestroy resets.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster =  LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// A fresh map is used instead of AudioCacheMap.defaultMap, so this service's listeners are
		// never attached to that shared instance.
		if(cacheMap == null || cacheMap == AudioCacheMap.defaultMap)
			cacheMap = new AudioCacheMap(mapListener);
		cacheMap.itemListener = itemListener;
		if(downloaderReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev130378.app157393.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev130378.app157393.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.mivorio.dev130378.app157393.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.mivorio.dev130378.app157393.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev130378.app157393.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcaster.registerReceiver(downloaderReceiver, downloadFilter);
			}
		}
		if(saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.mivorio.dev130378.app157393.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev130378.app157393.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev130378.app157393.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, saverFilter);
				// Busy markers are reset as the receivers that clear them come up.
				savingFile = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev130378.app157393.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev130378.app157393.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.mivorio.dev130378.app157393.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev130378.app157393.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, loaderFilter);
				loadingFile = "";
			}
		}
		if(updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev130378.app157393.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.mivorio.dev130378.app157393.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.mivorio.dev130378.app157393.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcaster.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * Unregisters first so that no broadcast reaches a service being torn down, saves while
	 * cacheMap is still set, and then detaches the listeners, because the map may stay in the
	 * static registry after this service is gone.
	 */
	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if(loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if(updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before cacheMap is nulled, since startSaving takes the current map.
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.itemListener = null;
			cacheMap.mapListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}


	// public API


	@Override
	public int onStartCommand(Intent inIntent, int flags, int inStartId) {
		// Dispatches on the start action; START and SET_ITEM do nothing beyond starting the
		// service. Returns START_NOT_STICKY, so the system does not recreate the service after
		// killing it.
		String action = inIntent.getAction();
		if(action.equals("com.mivorio.dev130378.app157393.AudioCache.action.START")) {

		} else if(action.equals("com.mivorio.dev130378.app157393.AudioCache.action.SAVE_CACHE")) {
			String fileName = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.FILENAME");
			// With no FILENAME extra, SAVE_CACHE and LOAD_CACHE act on currentFile.
			if((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
				fileName = currentFile;
			}
			// ONLY_IF_CHANGED skips the save when nothing has changed since the last successful
			// save.
			if(inIntent.getBooleanExtra("com.mivorio.dev130378.app157393.extra.ONLY_IF_CHANGED", false)) {
				if(hasChanged())
					saveCache(fileName);
			} else {
				saveCache(fileName);
			}
		} else if(action.equals("com.mivorio.dev130378.app157393.AudioCache.action.LOAD_CACHE")) {
			String fileName = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.FILENAME");
			if((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
				fileName = currentFile;
			}
			loadFile(fileName);
		} else if(action.equals("com.mivorio.dev130378.app157393.AudioCache.action.SET_ITEM")) {

		} else if(action.equals("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD")) {
			String from = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.FROM_URI");
			final boolean overwrite = inIntent.getBooleanExtra("com.mivorio.dev130378.app157393.extra.OVERWRITE", false);
			final boolean autoplay = inIntent.getBooleanExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = inIntent.getParcelableExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY_INTENT");
			enqueueDownload(from, overwrite, autoplay, autoplayIntent);
		} else if(action.equals("com.mivorio.dev130378.app157393.AudioCache.action.DELETE")) {
			String from = inIntent.getStringExtra("com.mivorio.dev130378.app157393.extra.FROM_URI");
			deleteCached(from);
		}
		return START_NOT_STICKY;
	}


	// AudioCacheApi

	@Override
	public CacheItem getCacheItem(String key) {
		// Falls back to CacheItem.empty() after onDestroy has nulled cacheMap.
		return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
	}

	@Override
	public boolean containsItem(String key) {
		return cacheMap != null && cacheMap.contains(key);
	}

	@Override
	public boolean isCached(String uri) {
		return cacheMap != null && cacheMap.isCached(uri);
	}

	@Override
	public String getCachedPath(String uri) {
		// Returns "" when there is no map.
		String path = "";
		if(cacheMap != null) {
			path = cacheMap.getPath(uri);
		}
		return path;
	}

	/**
	 * An empty name is ignored and the current name is a no-op. The first selection adopts the
	 * registered map and merges the interim map into it. Otherwise the old map is registered and
	 * saved under the old name, then the new one is selected without merging. Example: currentFile
	 * "a", switchTo("b") saves as "a", then uses the registered "b" map, or a fresh one plus
	 * loadFile("b").
	 */
	@Override
	public void switchTo(String filename) {
		if(filename.length() > 0) {
			if(cacheMap != null) {
				if(filename.equals(currentFile))
					return;
				if(currentFile == null || currentFile.length() <= 0) {
					selectCache(filename, true);
					return;
				}
				registerCacheMap(currentFile, cacheMap);
				saveCache(currentFile);
			}
			selectCache(filename, false);
		}
	}

	/**
	 * Skips files flagged notfound_ in the "AudioCacheService" preferences and the current file;
	 * otherwise it asks AudioCacheLoader for the file in merge mode, handled in the loader
	 * receiver's merge branch.
	 */
	@Override
	public void mergeAndDelete(String filename) {
		if(filename.length() > 0) {
			boolean notFound = false;
			if(filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if(prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if(!notFound && !filename.equals(currentFile)) {
				Intent loadFileIntent = new Intent(this, AudioCacheLoader.class);
				loadFileIntent.putExtra("com.mivorio.dev130378.app157393.extra.FILENAME", filename);
				loadFileIntent.putExtra("com.mivorio.dev130378.app157393.extra.MERGE_AND_DELETE", true);
				startService(loadFileIntent);
			}
		}
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present, or the
	 * download was started; returns false with no map, an empty URI, or no network. The foreground
	 * call and the counter increment come first, and every exit except the pending one either
	 * releases the counter or leaves a started download for a receiver to release. Example: two
	 * starts make the count 2; finishing both brings it to 0, which saves and leaves the
	 * foreground.
	 */
	@Override
	public boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(uri)) {
			// Already downloading
			return true;
		}
		Notification notification = getNotificationBuilder().setContentText("").build();
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);

		if (cacheMap != null && uri != null && uri.length() > 0) {

			// Without overwrite, an entry marked cached whose file still exists is reported
			// ALREADY_IN_CACHE and READY; if its file is gone, the code falls through and
			// downloads again.
			if (!overwrite) {
				if (cacheMap.isCached(uri)) {
					String target = cacheMap.getPath(uri);
					if (new File(target).exists()) {
						cacheMap.setStatus(uri, CacheState.READY);
						broadcastAlreadyInCache(uri, target);
						// Already cached
						releaseDownloadCount();
						return true;
					}
				}
			}

			if (NetworkUtils.isOnline()) {
				cacheMap.setStatus(uri, CacheState.QUEUED);
				// The cache directory is created before the path is generated, so the downloader
				// has a place to write.
				File dirFile = new File(cacheMap.getDirectory());
				dirFile.mkdirs();
				String path = cacheMap.generatePath(uri);
				// The path is stored before the download starts, so getCachedPath already returns
				// it while the download runs.
				cacheMap.setPath(uri, path);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", uri);
				downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.TO_PATH", cacheMap.getPath(uri));
				downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", autoplay);
				// Tagging with currentFile lets the downloader receiver route the result even if
				// the cache file is switched mid-download.
				downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.AUDIO_CACHE_FILENAME", currentFile);
				long timestamp = System.currentTimeMillis();
				downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.TIMESTAMP", timestamp);
				if(autoplayIntent != null)
					downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY_INTENT", autoplayIntent);
				// The downloader always receives OVERWRITE false; the overwrite parameter only
				// controls the cache check above.
				downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.mivorio.dev130378.app157393.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(downloadIntent);
				// Added after the start so the set holds only downloads actually requested from
				// FileDownloader.
				addPendingDownload(uri);
				return true;
			}
		}
		releaseDownloadCount();
		return false;
	}

	@Override
	public boolean download(String uri) {
		// Shorthand for a plain download: no overwrite, no autoplay.
		return enqueueDownload(uri, false, false, null);
	}

	@Override
	public void cancelDownload(String uri) {
		// Only QUEUED or DOWNLOADING items are cancelled. The state change itself arrives later
		// through the downloader's CANCELLED broadcast.
		if (cacheMap == null)
			return;
		if (uri == null || uri.length() <= 0)
			return;
		CacheState status = cacheMap.getState(uri);
		if (status != CacheState.QUEUED && status != CacheState.DOWNLOADING)
			return;
		Intent cancelIntent = new Intent("com.mivorio.dev130378.app157393.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		cancelIntent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", uri);
		long timestamp = System.currentTimeMillis();
		cancelIntent.putExtra("com.mivorio.dev130378.app157393.extra.TIMESTAMP", timestamp);
		cancelIntent.putExtra("com.mivorio.dev130378.app157393.extra.AUDIO_CACHE_FILENAME", currentFile);
		startService(cancelIntent);
	}

	@Override
	public boolean deleteCached(final String uri) {
		// Returns false with no map, an empty URI, no network, or an item not cached. An existing
		// file is deleted in the background, and the callback clears persistence and sets READY. A
		// missing file gets the same update at once. Every other case, including an empty stored
		// path, returns true.
		if(cacheMap == null)
			return false;
		if(uri == null || uri.length() <= 0)
			return false;
		if(!NetworkUtils.isOnline())
			return false;
		if(!cacheMap.isCached(uri))
			return false;
		final String path = cacheMap.getPath(uri);
		if(path != null && path.length() > 0) {
			if(new File(path).exists()) {
				AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
					@Override
					public void onResult(boolean result) {
						if (result) {
							cacheMap.setPersistent(uri, false);
							cacheMap.setStatus(uri, CacheState.READY);
							broadcastDeleted(uri, path);
						} else {
							broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
						}
					}
				});
				deleter.execute(path);
				return true;
			} else {
					// The file is already gone, so only the map entry is reset.
					cacheMap.setPersistent(uri, false);
					cacheMap.setStatus(uri, CacheState.READY);
			}
		}
		return true;
	}

	@Override
	public void setProgress2(String uri, int progress) {
		// These setters change the current map directly and are ignored after onDestroy.
		if(cacheMap != null)
			cacheMap.setProgress(uri, progress);
	}

	@Override
	public void setStatus(String uri, CacheState state) {
		if(cacheMap != null)
			cacheMap.setStatus(uri, state);
	}

	@Override
	public void setPersistent(String uri, boolean persistent) {
		if(cacheMap != null)
			cacheMap.setPersistent(uri, persistent);
	}


	// Utility


	private NotificationCompat.Builder getNotificationBuilder() {
		// Created once and reused, so values set on it, such as content text and progress, carry
		// into later builds; enqueueDownload sets the text back to "" before each start.
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Writes the notfound_<name> flag that mergeAndDelete checks; apply() saves asynchronously.
	 * Empty names are ignored.
	 */
	private static void markNotFound(Context context, String fileName) {
		if(fileName == null || fileName.length() == 0)
			return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				String key = "notfound_" + fileName;
				edit.putBoolean(key, true);
				edit.apply();
			}
		}
	}

	/**
	 * A load already running for the same name is not started twice. loadingFile is set before the
	 * start so that the loader broadcasts can be matched to it.
	 */
	void loadFile(String fileName) {
		if(fileName != null && fileName.length() > 0) {
			if(fileName.equals(loadingFile))
				return;
			Intent loadFileIntent = new Intent(this, AudioCacheLoader.class);
			loadFileIntent.putExtra("com.mivorio.dev130378.app157393.extra.FILENAME", fileName);
			loadingFile = fileName;
			startService(loadFileIntent);
			if(fileName.equals(queuedFile))
				queuedFile = "";
		}
	}

	/**
	 * Saves the current map under the given name through startSaving.
	 */
	private void saveCache(String fileName) {
		startSaving(fileName, cacheMap);
	}

	/**
	 * Ignores an empty key, a null map, or a save already running for the same key. The map is
	 * registered under the key before AudioCacheSaver is started with startForegroundService, so
	 * getCacheMap(key) already returns it when the saver starts.
	 */
	private void startSaving(String key, AudioCacheMap map) {
		if(key != null && key.length() > 0 && map != null) {
			if(key.equals(savingFile))
				return;
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(key, map);
			saverIntent.putExtra("com.mivorio.dev130378.app157393.extra.FILENAME", key);
			savingFile = key;
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * A registered map is adopted with this service's listeners; with overwrite, the current map
	 * is merged into it first. With no registered map, a fresh empty map is registered and a load
	 * is started to fill it. Either way, currentFile becomes fileName.
	 */
	private void selectCache(String fileName, boolean overwrite) {
		AudioCacheMap map = getCacheMap(fileName);
		if(map != null) {
			map.mapListener = mapListener;
			map.itemListener = itemListener;
			if(overwrite && cacheMap != null && map != cacheMap)
				map.mergeFrom(cacheMap);
			cacheMap = map;
		} else {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.itemListener = itemListener;
			registerCacheMap(fileName, cacheMap);
			loadFile(fileName);
		}
		currentFile = fileName;
	}

	/**
	 * Strictly greater: a change and a save in the same millisecond count as saved.
	 */
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Creates the set on demand, since removal sites null it when it empties.
	 */
	private void addPendingDownload(String uri) {
		if(pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(uri);
	}

	/**
	 * Clamped at zero so that extra releases cannot leave a negative count. Reaching zero saves
	 * pending changes, then stopForeground(true) removes the download notification.
	 */
	private void releaseDownloadCount() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}


	// Broadcasts


	void broadcastDownloading(String fromUrl, String toPath) {
		// Every AudioCache.* event goes out through LocalBroadcastManager, so only receivers
		// inside this app process see it; each carries CATEGORY_DEFAULT to match filters that list
		// it.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app157393.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", fromUrl);
		intent.putExtra("com.mivorio.dev130378.app157393.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastDownloaded(String fromUrl, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app157393.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", fromUrl);
		intent.putExtra("com.mivorio.dev130378.app157393.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastAlreadyInCache(String fromUrl, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app157393.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", fromUrl);
		intent.putExtra("com.mivorio.dev130378.app157393.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUrl, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app157393.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", fromUrl);
		intent.putExtra("com.mivorio.dev130378.app157393.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastStatusChange(String key, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app157393.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state is sent as its enum name string under STATUS, and the item key under FILE.
		intent.putExtra("com.mivorio.dev130378.app157393.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev130378.app157393.extra.FILE", key);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app157393.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app157393.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app157393.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app157393.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app157393.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app157393.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The three ERROR variants share one action and differ only in extras: this one sends FILE as
	 * "", broadcastError(String) puts the message in FILE, and broadcastErrorMessage sends
	 * ERROR_MESSAGE along with the file in FILE.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app157393.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app157393.extra.FILE", "");
		broadcaster.sendBroadcast(intent);
	}

	void broadcastError(String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app157393.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app157393.extra.FILE", message);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app157393.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app157393.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev130378.app157393.extra.FILE", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Null-safe: returns false for a null key or when nothing is pending.
	 */
	boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}
}

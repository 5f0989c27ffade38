/*
 * Keeps a cache of downloaded audio files keyed by source URI, grouped into named maps, and
 * coordinates helper services that download files and save, load or update those maps. Requests
 * come in as start intents or as direct calls from bound clients. Work goes to FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, whose results return as local
 * broadcasts to the four inner receivers and are re-announced under the AudioCache broadcast
 * actions. The static cacheMaps registry passes maps by filename between this service and those
 * helpers. activeDownloads keeps the service in the foreground; when it falls to zero the current
 * map is saved if changed and the notification is removed.
 */
package com.ixtaren.yelyelpramuka;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheHost so bound clients can call the public methods directly through the binder
 * from onBind. LocalBroadcastManager delivers broadcasts on the main thread after sendBroadcast
 * returns, so receiver code runs in a later main-thread pass than the call that triggered it.
 */
public class AudioCacheService extends Service implements CacheHost {
	/**
	 * Assigned in onCreate; every incoming helper result and outgoing AudioCache event goes
	 * through it, so it must be set before any receiver or broadcast method runs.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Turns the map's file-deletion results into a DELETED or ERROR broadcast. It is attached to
	 * each map that becomes current.
	 */
	private AudioCacheMap.CacheMapListener cacheMapListener = new AudioCacheMap.CacheMapListener() {
		@Override
		public void onFileDeleted(String fromUri, String path, boolean result) {
			if (result) {
				AudioCacheService.this.broadcastDeleted(fromUri, path);
			}
			else {
				AudioCacheService.this.broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * The map that every item query and state change acts on. The initializer sets only the
	 * listener; onCreate attaches the status callback. setCurrent and merge-and-delete loads
	 * replace it, and onDestroy sets it to null, after which the public accessors return defaults.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private CacheHost.StatusCallback statusCallback;
	/**
	 * Static, so registered maps outlive a single service instance within the process; created
	 * lazily by putMap as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * URIs with a download started here or reported DOWNLOADING. It is set to null instead of
	 * being left empty, and isPending treats null as "nothing pending".
	 */
	private Set<String> pendingDownloads;
	/**
	 * Counts requests that put the service in the foreground; clamped at zero on every decrement.
	 */
	private int activeDownloads;
	/**
	 * needsSave compares lastChangeTime with this. Example: change at 1000, save starts at 1200,
	 * change at 1300, SAVED arrives: lastSavedTime becomes 1200 < 1300, so the map still needs
	 * saving.
	 */
	private long lastSavedTime;
	private long saveStartTime;
	private long lastChangeTime;
	/**
	 * null until onCreate sets it to ""; the saver receiver acts only on results whose filename
	 * equals it.
	 */
	private String savingFile;
	private String loadingFile;
	/**
	 * A load to start once the current save ends; empty means none.
	 */
	private String pendingFile = "";
	/**
	 * The cache file name the current map belongs to. It is sent with each download request and
	 * compared when download events arrive.
	 */
	String currentFile = "";

	/**
	 * Handles the saver's three outcomes for savingFile only. Each one clears savingFile and then
	 * starts any pendingFile load, so a deferred load begins only after the save it waited for.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixtaren.yelyelpramuka.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				String filename = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// Set only on success, to the time the save started, so changes made while it
					// ran still count as unsaved. After a cancel or error, needsSave stays true, so
					// the next saveCurrent tries again.
					lastSavedTime = saveStartTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.ixtaren.yelyelpramuka.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.ixtaren.yelyelpramuka.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					// Cleared so that startSave accepts this filename again.
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						// startLoad clears pendingFile itself when it starts the load. This
						// assignment also covers the case where startLoad did nothing because the
						// same file was already loading.
						pendingFile = "";
					}
				}
			}
			else if ("com.ixtaren.yelyelpramuka.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.ixtaren.yelyelpramuka.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. LOADED is processed in one of three ways: merge-and-delete, loaded
	 * file is currentFile, or loaded file is loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		public AudioCacheLoaderReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixtaren.yelyelpramuka.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// In merge-and-delete mode, the loaded file's map absorbs the current content,
					// becomes current under currentFile's name, and the source file is deleted and
					// marked not found.
					boolean mergeAndDelete = intent.getBooleanExtra("com.ixtaren.yelyelpramuka.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean merged = false;
						// A file equal to currentFile is not merged into itself. merged stays
						// false and nothing is broadcast.
						if (!filename.equals(currentFile)) {
							// The map for filename must already be registered in cacheMaps. If it
							// is null, there is nothing to merge and no LOADED broadcast is sent.
							AudioCacheMap map = AudioCacheService.getMap(filename);
							if (map != null) {
								map.listener = cacheMapListener;
								map.statusCallback = mapStatusCallback;
								if (map != cacheMap && cacheMap != null) {
									map.mergeFrom(cacheMap);
								}
								cacheMap = map;
								// Re-registering under currentFile makes later getMap(currentFile)
								// calls and saves use the merged map. With an empty currentFile,
								// putMap ignores the call.
								AudioCacheService.putMap(currentFile, cacheMap);
								//delete from cache file
								File toDelFile = getFileStreamPath(filename);
								String toDelPath = toDelFile.getAbsolutePath();

								if (toDelFile.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleteResult(boolean result) {

										}
									});
									task.execute(new String[]{toDelPath});
								}

								markNotFound(AudioCacheService.this, filename);

								// Drops the deleted file's entry, so that name no longer resolves
								// to the map that is now current.
								if (cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								merged = true;
							}
						}
						if (merged) {
							// Marks a change so needsSave becomes true and the merged map is
							// written on the next saveCurrent.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFile)) {
						// With startLoad true, a map the loader registered receives the current
						// content and becomes cacheMap. If none is registered, setCurrent installs
						// an empty map and calls startLoad, which does nothing while loadingFile
						// still names this file, because loadingFile is cleared only below.
						setCurrent(filename, true);
						if (filename.equals(pendingFile)) {
							pendingFile = "";
						}
						// A freshly loaded map counts as changed, so the next saveCurrent writes
						// it.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
					else if (filename.equals(loadingFile)) {
						// Another file's map is now registered in cacheMaps.
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			}
			else if ("com.ixtaren.yelyelpramuka.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.ixtaren.yelyelpramuka.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.FILENAME");

				// For a merge-and-delete load, a missing file is only recorded as not found. No
				// broadcast is sent and loadingFile is left as is.
				boolean mergeAndDelete = intent.getBooleanExtra("com.ixtaren.yelyelpramuka.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
			else if ("com.ixtaren.yelyelpramuka.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.FILENAME");
				// Errors during a merge-and-delete load are dropped; only a plain load of
				// loadingFile reports an error.
				boolean mergeAndDelete = intent.getBooleanExtra("com.ixtaren.yelyelpramuka.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of the SET_DOWNLOADED requests that FileDownloaderReceiver sends for
	 * downloads belonging to other cache files. KEY holds the source URI and PATH the local file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixtaren.yelyelpramuka.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.ixtaren.yelyelpramuka.extra.AUTOPLAY", false);
					// The autoplay intent is fired before any bookkeeping. A cancelled
					// PendingIntent is ignored.
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.ixtaren.yelyelpramuka.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// If this service still tracks the key, this event ends that request: the key
					// is removed from pendingDownloads and the foreground count drops. Otherwise
					// the event is only re-broadcast.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						activeDownloads--;
						// Once the last request ends, the current map is saved if changed, and
						// stopForeground(true) also removes the progress notification.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.ixtaren.yelyelpramuka.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// A cancel from the updater only ends a request this service still tracks; nothing
				// is broadcast.
				String key = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.ixtaren.yelyelpramuka.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// Updater errors are handled like cancels: bookkeeping only, with no ERROR
				// broadcast.
				String key = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/**
	 * Handles download events. isCurrent is true when the download was requested for the cache
	 * file that is still current. Events are also accepted when the current map already holds the
	 * URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		public FileDownloaderReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.AUDIO_CACHE_FILENAME");
			// AUDIO_CACHE_FILENAME is set from currentFile in download(). If the current file has
			// changed since then, the event no longer counts as current.
			boolean isCurrent = filename != null && filename.equals(currentFile);
			if ("com.ixtaren.yelyelpramuka.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.TO_PATH");

						cacheMap.setState(fromUri, CacheItem.ItemState.DOWNLOADING);
						// A URI already added by download() stays single, since pendingDownloads
						// is a set. A DOWNLOADING event for a download not started here also makes
						// it pending, so its terminal event decrements the count.
						addPending(fromUri);

						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.ixtaren.yelyelpramuka.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.ixtaren.yelyelpramuka.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.ixtaren.yelyelpramuka.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			else if ("com.ixtaren.yelyelpramuka.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.TO_PATH");

						// The flag is set before the DOWNLOADED state, so a status listener
						// triggered by setState sees the flag already true.
						cacheMap.setFlag(fromUri, true);
						cacheMap.setState(fromUri, CacheItem.ItemState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.ixtaren.yelyelpramuka.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.ixtaren.yelyelpramuka.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Computed before the removal below, because afterwards isPending would
						// return false. With isCurrent, the event counts as pending even without a
						// set entry.
						boolean pending = isCurrent || isPending(fromUri);

						// The URI is removed from the set even when it did not count as pending.
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						if (pending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
					// A download made for another cache file is passed to AudioCacheUpdater so
					// that file records it. The forwarded intent carries all the original extras
					// plus filename, KEY and PATH. This also runs when the current map holds the
					// same URI.
					if (!isCurrent) {
						String toPath = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.TO_PATH");
						if (filename != null && !filename.isEmpty()) {
							if (toPath != null && !toPath.isEmpty()) {
								Intent updateIntent = new Intent("com.ixtaren.yelyelpramuka.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
								updateIntent.putExtras(intent.getExtras());
								updateIntent.putExtra("com.ixtaren.yelyelpramuka.extra.AUDIO_CACHE_FILENAME", filename);
								updateIntent.putExtra("com.ixtaren.yelyelpramuka.extra.KEY", fromUri);
								updateIntent.putExtra("com.ixtaren.yelyelpramuka.extra.PATH", toPath);
								ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
							}
						}
					}
				}
			}
			else if ("com.ixtaren.yelyelpramuka.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.contains(fromUri)) {
						long progress = intent.getLongExtra("com.ixtaren.yelyelpramuka.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.ixtaren.yelyelpramuka.extra.TOTAL_BYTES", 0);
						String filePath = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.TO_PATH");

						// The name shown is the part after the last '/' or, if there is none,
						// after the last '\\'. Example: "/data/files/a.mp3" shows "a.mp3"; a null
						// path shows nothing.
						String fileName;
						if (filePath == null) {
							fileName = "";
						}
						else {
							int p = filePath.lastIndexOf('/');
							if (p < 0) {
								p = filePath.lastIndexOf('\\');
							}
							if (p >= 0) {
								fileName = filePath.substring(p + 1);
							}
							else {
								fileName = filePath;
							}
						}
						// setProgress takes int values, so the long byte counts are narrowed. The
						// false argument gives a determinate bar.
						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int)total, (int)progress, false)
								.build();

						// Uses the same notification id as startForeground in download(), so this
						// updates the foreground notification instead of posting a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.ixtaren.yelyelpramuka.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.contains(fromUri)) {
						// A cancel changes the item state and ends the request if it counted as
						// pending, without any broadcast.
						cacheMap.setState(fromUri, CacheItem.ItemState.CANCELLED);

						boolean pending = isCurrent || isPending(fromUri);

						if (pending) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.ixtaren.yelyelpramuka.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.contains(fromUri)) {
						// A non-empty ERROR_MESSAGE is sent in the FILE extra; otherwise
						// broadcastError() sends an empty FILE.
						cacheMap.setState(fromUri, CacheItem.ItemState.ERROR);
						String message = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.ERROR_MESSAGE");

						if (message != null && message.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.ixtaren.yelyelpramuka.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.ixtaren.yelyelpramuka.extra.FILE", message);
							broadcastManager.sendBroadcast(errorIntent);
						}
						else {
							broadcastError();
						}

						boolean pending = isCurrent || isPending(fromUri);

						if (pending) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Each bind returns a ServiceBinder wrapping this instance, through which clients call the
	 * public methods.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(AudioCacheService.this);
	}

	/**
	 * Creates the notification channel, makes sure there is a usable map, and registers each
	 * receiver once. Each null check guards against a second registration of the same receiver.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from Android O on. The id "audio_cache" must match the
		// channel given to the builder in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final String id = "audio_cache";
			NotificationChannel channel = new NotificationChannel(id, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Makes sure cacheMap is its own instance, not AudioCacheMap.EMPTY, before the status
		// callback is attached to it.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(cacheMapListener);
		}
		cacheMap.statusCallback = mapStatusCallback;

		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixtaren.yelyelpramuka.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ixtaren.yelyelpramuka.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ixtaren.yelyelpramuka.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.ixtaren.yelyelpramuka.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixtaren.yelyelpramuka.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixtaren.yelyelpramuka.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.ixtaren.yelyelpramuka.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.ixtaren.yelyelpramuka.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, intentFilter);
			// Set to "" so the equals checks in the saver receiver and startSave compare against a
			// non-null value.
			savingFile = "";
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixtaren.yelyelpramuka.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.ixtaren.yelyelpramuka.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.ixtaren.yelyelpramuka.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixtaren.yelyelpramuka.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, intentFilter);
			loadingFile = "";
		}

		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixtaren.yelyelpramuka.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.ixtaren.yelyelpramuka.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.ixtaren.yelyelpramuka.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	/**
	 * Dispatches on the intent action. START and SET_ITEM do nothing here beyond starting the
	 * service. START_NOT_STICKY means the system does not recreate the service with a null intent
	 * after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.ixtaren.yelyelpramuka.AudioCache.action.START")) {

		}
		else if (action.equals("com.ixtaren.yelyelpramuka.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFile. Example: no extra with
			// currentFile "main" saves "main"; with both empty, startSave ignores the request.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.ixtaren.yelyelpramuka.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, the save is skipped when nothing has changed since the last
			// successful save started.
			if (!onlyIfChanged || needsSave()) {
				save(filename);
			}
		}
		else if (action.equals("com.ixtaren.yelyelpramuka.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			// The same fallback as for saving applies. startLoad ignores an empty name and a file
			// that is already loading.
			startLoad(filename);
		}
		else if (action.equals("com.ixtaren.yelyelpramuka.AudioCache.action.SET_ITEM")) {

		}
		else if (action.equals("com.ixtaren.yelyelpramuka.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ixtaren.yelyelpramuka.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.ixtaren.yelyelpramuka.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.ixtaren.yelyelpramuka.extra.AUTOPLAY_INTENT");

			download(fromUri, overwrite, autoplay, pendingIntent);
		}
		else if (action.equals("com.ixtaren.yelyelpramuka.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.FROM_URI");
			// The result of delete is not used here; failures arrive as ERROR broadcasts or not at
			// all.
			delete(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Saves only when something has changed. An empty currentFile makes startSave do nothing.
	 */
	private void saveCurrent() {
		if (needsSave()) {
			startSave(currentFile, cacheMap);
		}
	}

	/**
	 * Saves the current map under filename without changing currentFile.
	 */
	void save(String filename) {
		startSave(filename, cacheMap);
	}

	/**
	 * Every item state change marks the map as changed, broadcasts STATUS_CHANGE, and is forwarded
	 * to statusCallback if one is set.
	 */
	private CacheHost.StatusCallback mapStatusCallback = new CacheHost.StatusCallback() {
		@Override
		public void onStatusChanged(String fromUri, CacheItem.ItemState newState) {
			lastChangeTime = System.currentTimeMillis();
			AudioCacheService.this.broadcastStatusChanged(fromUri, newState);
			if (statusCallback != null) {
				statusCallback.onStatusChanged(fromUri, newState);
			}
		}
	};

	/**
	 * The saver intent carries only the filename, so the map is published in cacheMaps under that
	 * name first. A request for the file already in savingFile is ignored. saveStartTime is
	 * recorded for the saver receiver to copy into lastSavedTime.
	 */
	private void startSave(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (map != null) {
				if (!filename.equals(savingFile)) {
					Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
					intent.putExtra("com.ixtaren.yelyelpramuka.extra.FILENAME", filename);
					putMap(filename, map);
					savingFile = filename;
					saveStartTime = System.currentTimeMillis();
					ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}

	/**
	 * Loads use plain startService, unlike saves and updates, which use startForegroundService. A
	 * second request for the file already in loadingFile is ignored until a result clears it.
	 */
	void startLoad(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFile)) {
				Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra("com.ixtaren.yelyelpramuka.extra.FILENAME", filename);
				loadingFile = filename;
				startService(intent);
				if (filename.equals(pendingFile)) {
					pendingFile = "";
				}
			}
		}
	}

	/**
	 * An empty or null filename is ignored; a null map removes the entry. Example: putMap("a",
	 * null) unregisters "a".
	 */
	public static void putMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (map != null) {
				cacheMaps.put(filename, map);
			}
			else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, an unknown name, or before any map was registered.
	 */
	public static AudioCacheMap getMap(String filename) {
		AudioCacheMap map = null;

		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				map = cacheMaps.get(filename);
			}
		}
		return map;
	}

	/**
	 * An unknown filename gets a new empty registered map and a load. A known map gets this
	 * service's callbacks and becomes current. The startLoad argument only decides whether the old
	 * content is merged into a known map; loading is decided by loadNew. Example: setCurrent("b",
	 * false) with "b" registered switches maps without merging or loading.
	 */
	final void setCurrent(String filename, boolean startLoad) {
		boolean loadNew = false;

		AudioCacheMap map = getMap(filename);
		if (map == null) {
			//no such cache set
			cacheMap = new AudioCacheMap(cacheMapListener);
			cacheMap.statusCallback = mapStatusCallback;

			putMap(filename, cacheMap);
			loadNew = true;
		}
		else {
			map.listener = cacheMapListener;
			map.statusCallback = mapStatusCallback;
			//map exist
			if (startLoad && cacheMap != null && map != cacheMap) {
				//merge the current content into the existing map
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		currentFile = filename;

		if (loadNew) {
			startLoad(filename);
		}
	}

	/**
	 * The full path of a file in the cache directory.
	 */
	final String getFilePath(String filename) {
		// After onDestroy, cacheMap is null and EMPTY's directory is used instead.
		return new File((cacheMap != null ? cacheMap : AudioCacheMap.EMPTY).getDirectory(), filename).getAbsolutePath();
	}

	/**
	 * Both times start at 0, so nothing needs saving until the first change is recorded.
	 */
	private boolean needsSave() {
		return lastChangeTime > lastSavedTime;
	}

	private void addPending(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}
	final boolean isPending(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * Downloads without overwrite and without autoplay.
	 */
	public final boolean queueDownload(String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * One builder is created and reused; settings applied by one caller, such as content text or
	 * progress, remain on later builds unless overwritten.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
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
	 * Returns true without any other effect when the URI is already pending. Otherwise it enters
	 * the foreground first and undoes that at the end if no download was started.
	 */
	public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
		if (isPending(fromUri)) {
			return true;
		}
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);

		boolean res = false;
		if (cacheMap != null) {
			if (fromUri != null && fromUri.length() > 0) {
				// A do-while(false) block, so break jumps to the cleanup after it.
				do {
					// An existing cached file is reused unless overwrite is set: state READY,
					// ALREADY_IN_CACHE broadcast, autoplay fired. No download starts, so the URI
					// does not become pending.
					if (!overwrite && cacheMap.isCached(fromUri)) {
						String path = cacheMap.getPath(fromUri);
						File f = new File(path);
						if (f.exists()) {
							res = true;
							cacheMap.setState(fromUri, CacheItem.ItemState.READY);
							//use already existing file stored previously
							{
								Intent intent = new Intent();
								intent.setAction("com.ixtaren.yelyelpramuka.AudioCache.broadcast.ALREADY_IN_CACHE");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.ixtaren.yelyelpramuka.extra.FROM_URI", fromUri);
								intent.putExtra("com.ixtaren.yelyelpramuka.extra.TO_PATH", path);
								broadcastManager.sendBroadcast(intent);
							}
							if (autoplay && pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
							break;
						}
					}
					//start download
					if (NetworkUtils.isConnected()) {
						cacheMap.setState(fromUri, CacheItem.ItemState.QUEUED);
						File directory = new File(cacheMap.getDirectory());
						directory.mkdirs();

						// The allocated path is stored in the map and then read back for TO_PATH,
						// so the downloader writes where the map expects.
						String path = cacheMap.allocatePath(fromUri);
						cacheMap.setPath(fromUri, path);

						Intent intent = new Intent(this, FileDownloader.class);
						intent.putExtra("com.ixtaren.yelyelpramuka.extra.FROM_URI", fromUri);
						intent.putExtra("com.ixtaren.yelyelpramuka.extra.TO_PATH", cacheMap.getPath(fromUri));
						intent.putExtra("com.ixtaren.yelyelpramuka.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.ixtaren.yelyelpramuka.extra.AUTOPLAY", autoplay);
						// Sends the cache file that is current now. FileDownloaderReceiver
						// compares it with currentFile when the result arrives.
						intent.putExtra("com.ixtaren.yelyelpramuka.extra.AUDIO_CACHE_FILENAME", currentFile);
						intent.putExtra("com.ixtaren.yelyelpramuka.extra.TIMESTAMP", System.currentTimeMillis());

                        if (pendingIntent != null) {
                            intent.putExtra("com.ixtaren.yelyelpramuka.extra.AUTOPLAY_INTENT", pendingIntent);
                        }

						// The downloader always receives false here. The overwrite argument only
						// decides whether the cached-copy check above is skipped.
						intent.putExtra("com.ixtaren.yelyelpramuka.extra.OVERWRITE", false);
						ArrayList<String> unacceptable = new ArrayList<>();
						unacceptable.add("text/html");
						intent.putStringArrayListExtra("com.ixtaren.yelyelpramuka.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
						startService(intent);

						addPending(fromUri);
						res = true;
						break;
					}
				} while (false);
			}
		}
		// No download was started, so no terminal event will end this request.
		if (!isPending(fromUri)) {
			// Example: with two requests active, a cached hit lowers the count from 2 to 1 and the
			// service stays in the foreground; from 1 it drops to 0 and leaves it.
			activeDownloads--;
			if (activeDownloads <= 0) {
				activeDownloads = 0;
				stopForeground(true);
			}
		}
		return res;
	}

	/**
	 * Returns true once a cached item is found, before any asynchronous deletion finishes. A
	 * missing file is cleared at once; an existing one is deleted in the background, with the
	 * callback clearing the flag and reporting DELETED or ERROR. It also requires a network
	 * connection.
	 */
	public final boolean delete(String fromUri) {
		boolean res = false;
		if (cacheMap != null) {
			if (fromUri != null && fromUri.length() > 0) {
				if (NetworkUtils.isConnected()) {
					if (cacheMap.isCached(fromUri)) {
						final String path = cacheMap.getPath(fromUri);
						if (path != null && path.length() > 0) {
							final File f = new File(path);
							if (f.exists()) {
								FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public void onDeleteResult(boolean result) {
										if (result) {
											cacheMap.setFlag(fromUri, false);
											cacheMap.setState(fromUri, CacheItem.ItemState.READY);
											AudioCacheService.this.broadcastDeleted(fromUri, path);
										}
										else {
											AudioCacheService.this.broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
										}
									}
								});
								task.execute(path);
							}
							else {
								cacheMap.setFlag(fromUri, false);
								cacheMap.setState(fromUri, CacheItem.ItemState.READY);
							}
						}
						res = true;
					}
				}
			}
		}
		return res;
	}
	/**
	 * After onDestroy, cacheMap is null and this returns CacheItem.empty() instead.
	 */
	public final CacheItem getItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getItem(fromUri);
		}
		else {
			return CacheItem.empty();
		}
	}
	/**
	 * False when no map is present.
	 */
	public final boolean hasItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.contains(fromUri);
		}
		else {
			return false;
		}
	}
	public final boolean isCached(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.isCached(fromUri);
		}
		else {
			return false;
		}
	}

	public final void setFlag(String fromUri, boolean value) {
		if (cacheMap != null) {
			cacheMap.setFlag(fromUri, value);
		}
	}

	public final void setProgress(String fromUri, int value) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, value);
		}
	}

	public final void setState(String fromUri, CacheItem.ItemState state) {
		if (cacheMap != null) {
			cacheMap.setState(fromUri, state);
		}
	}

	/**
	 * Returns "" when no map is present; otherwise whatever the map holds for the URI.
	 */
	public final String getPath(String fromUri) {
		String path = "";
		if (cacheMap != null) {
			path = cacheMap.getPath(fromUri);
		}
		return path;
	}

	/**
	 * Receivers are removed first, so results from helpers started earlier are no longer handled.
	 * saveCurrent must run before cacheMap is nulled because it passes that map to startSave.
	 * Detaching the callbacks stops the map, which stays in cacheMaps, from calling into this
	 * destroyed instance.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrent();
		if (cacheMap != null) {
			cacheMap.statusCallback = null;
			cacheMap.listener = null;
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

	/**
	 * Sent for finished downloads from the downloader and for results forwarded from the updater.
	 */
	final void	broadcastDownloaded(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.ixtaren.yelyelpramuka.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixtaren.yelyelpramuka.extra.FROM_URI", fromUri);
		intent.putExtra("com.ixtaren.yelyelpramuka.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	final void	broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.ixtaren.yelyelpramuka.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixtaren.yelyelpramuka.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void	broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.ixtaren.yelyelpramuka.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixtaren.yelyelpramuka.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void	broadcastDeleted(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.ixtaren.yelyelpramuka.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixtaren.yelyelpramuka.extra.FROM_URI", fromUri);
		intent.putExtra("com.ixtaren.yelyelpramuka.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used when no file or message is known: FILE is empty and ERROR_MESSAGE is absent.
	 */
	final void	broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.ixtaren.yelyelpramuka.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixtaren.yelyelpramuka.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries both the file or URI and a readable message, as used for failed deletions.
	 */
	final void	broadcastError(String file, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.ixtaren.yelyelpramuka.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixtaren.yelyelpramuka.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.ixtaren.yelyelpramuka.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastStatusChanged(String file, CacheItem.ItemState state) {
		Intent intent = new Intent();
		intent.setAction("com.ixtaren.yelyelpramuka.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state is sent as its enum name, so receivers must parse the string back; a null
		// state would throw here.
		intent.putExtra("com.ixtaren.yelyelpramuka.extra.STATUS", state.name());
		intent.putExtra("com.ixtaren.yelyelpramuka.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Preference file for the not-found markers.
	 */
	private static final String PREFERENCES_NAME = "AudioCacheService";
 	/**
 	 * Records that a cache file no longer exists, under the key "notfound_" plus the name; for
 	 * example "main" uses "notfound_main". apply() writes asynchronously. An empty or null name is
 	 * ignored.
 	 */
 	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					String key = "notfound_" + filename;
					editor.putBoolean(key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Reads the marker written by markNotFound. filename must not be null; an empty name returns
	 * false.
	 */
	static boolean isNotFound(Context context, String filename) {
		boolean res = false;
		if (filename.length() > 0) {
			SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (pref != null) {
				String key = "notfound_" + filename;
				res = pref.getBoolean(key, false);
			}
		}
		return res;
	}
}

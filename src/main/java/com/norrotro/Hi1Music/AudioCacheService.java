/*
 * Keeps a map from audio keys (source URIs) to local files, and drives separate worker services
 * that download, load, save and update those files, trading requests and results with them through
 * local broadcasts. Requests reach it through onStartCommand or the bound AudioCacheApi methods. A
 * download starts the downloader under a foreground notification and records it in
 * activeDownloadCount and pendingDownloads; the downloader and updater receivers undo that record
 * and remove the notification once the count reaches zero. Loads and saves are matched to replies
 * through loadingFilename and savingFilename, and the static sCacheMaps registry hands maps
 * between this service and the loader and saver. Status changes stamp lastChangeTime, which
 * saveIfChanged compares with lastSaveTime, the time of the last confirmed save.
 */
package com.norrotro.Hi1Music;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements AudioCacheApi
{
    /**
     * Static registry from cache filename to map, shared across service instances and read through
     * getCache. It is created lazily by the first registerCache with a non-empty name, so getCache
     * returns null until then.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;
    /**
     * Downloads started by download() that have not yet reported completion, cancellation or
     * error. When a receiver brings it to zero or below, it is clamped to 0, unsaved changes are
     * saved and the foreground notification is removed.
     */
    private int activeDownloadCount;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the save now in flight, or "" when idle. saveCache refuses a second save of the
     * same name while it is set, and the saver receiver only acts on replies that match it.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Filename of the load now in flight, or "" when idle. loadFile refuses a repeat of it, and
     * the loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR handling only reacts to replies
     * that match it.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set by statusCallback and by the loader receiver when a map changes. Both timestamps start
     * at 0, so a fresh service reports no unsaved changes until the first status change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Keys with a download this service started or saw as DOWNLOADING. Every removal path sets the
     * field back to null once the set drains, so null means empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional second listener, called after the STATUS_CHANGE broadcast has been sent; while it
     * is null, that step is skipped.
     */
    private StatusListener externalStatusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * A load held back until the current save ends. The saver receiver starts it through loadFile
     * on SAVED, CANCELLED or ERROR and then clears it. loadFile also clears it when it starts the
     * same name itself.
     */
    private String pendingLoadFilename = "";
    /**
     * Set in onCreate. All traffic with the worker services and clients goes through it, so these
     * broadcasts stay inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Name of the cache file that cacheMap belongs to. It is the default target of SAVE_CACHE and
     * LOAD_CACHE, it is sent to the downloader so replies can be matched back, and switchToFile
     * replaces it.
     */
    String currentFilename = "";
    /**
     * Turns the map's delete results into a DELETED broadcast on success, or into an ERROR
     * broadcast whose localized message contains the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = (filename, path, ok) -> {
        if (ok)
            broadcastDeleted(filename, path);
        else
            broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, path));
    };
    /**
     * The active map. It is replaced by switchToFile and by the loader receiver's merge path, and
     * set to null in onDestroy, which is why the API methods check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Installed as the statusListener of every map this service adopts. Each change marks the
     * cache dirty through lastChangeTime, then sends STATUS_CHANGE with the enum name of the
     * status and the key.
     */
    private StatusListener statusCallback = (filename, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.exampledev.Hi1Music.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.Hi1Music.extra.STATUS", status.name());
        intent.putExtra("com.exampledev.Hi1Music.extra.FILE", filename);
        broadcaster.sendBroadcast(intent);
        if (externalStatusListener != null)
            externalStatusListener.onStatusChanged(filename, status);
    };

    /**
     * A null or empty filename is ignored, and a null cache unregisters the name. For example,
     * registerCache("a", m) makes getCache("a") return m, and a later registerCache("a", null)
     * makes it return null.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0) {
            if (sCacheMaps == null)
                sCacheMaps = new ConcurrentHashMap<>();
            if (cache != null)
                sCacheMaps.put(filename, cache);
            else
                sCacheMaps.remove(filename);
        }
    }

    /**
     * Reads the "notfound_" flag that markNotFound writes to the private "AudioCacheService"
     * preferences. filename must be non-null; an empty name returns false without reading
     * anything.
     */
    static boolean isNotFound(Context context, String filename)
    {
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    @Override
    public void onStatusChanged(String filename, CacheItem.CacheStatus status)
    {
	// Becomes a no-op once onDestroy has cleared cacheMap; the same holds for setProgress below.
	if (cacheMap != null)
	    cacheMap.setStatus(filename, status);
    }

    @Override
    public void setProgress(String filename, int progress)
    {
	if (cacheMap != null)
	    cacheMap.setProgress(filename, progress);
    }

    /**
     * Saves only when a status change came after the last confirmed save. saveCache also drops the
     * request when currentFilename is empty.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges()) {
            saveCache(currentFilename, cacheMap);
        }
    }

    /**
     * Saves the active map under the given name. This is the path SAVE_CACHE uses, and it is
     * subject to the same checks as the private overload.
     */
    final void saveCache(String filename)
    {
        saveCache(filename, cacheMap);
    }

    /**
     * Needs a non-empty name, a map, and no save of the same name already in flight; otherwise the
     * request is dropped without any broadcast.
     */
    private void saveCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // the saver picks the map up from the static registry
            registerCache(filename, cache);
            intent.putExtra("com.exampledev.Hi1Music.extra.FILENAME", filename);
            // Set before the saver starts, so a request that arrives in the meantime for the same
            // name is refused until the saver receiver resets the field to "".
            savingFilename = filename;
            // ContextCompat calls startForegroundService on Android O and later and startService
            // on earlier versions.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
	// Each bind returns a new ServiceBinder constructed around this instance.
	return new ServiceBinder<>(this);
    }

    /**
     * Sets static values the helpers read, creates the notification channel, attaches
     * statusCallback to the map and registers four local receivers. Each receiver is guarded by a
     * null check, so none is registered twice.
     */
    @Override
    public void onCreate()
    {
	super.onCreate();
	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	// download() asks NetworkChecker.isAvailable before queuing; it is given the application
	// context here.
	NetworkChecker.context = getApplicationContext();
	// The "audio" folder inside the app-specific external files directory becomes the static
	// directory of AudioCacheMap.
	AudioCacheMap.directory = new File(getExternalFilesDir(null), "audio").getPath();
	notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on Android O and later. The "audio_cache" id must match the one used
        // by getNotificationBuilder. Low importance with no lights, vibration or badge keeps
        // frequent progress updates quiet, and VISIBILITY_SECRET hides them on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map; it is replaced here only when it is null
        // or the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = statusCallback;
	if (downloaderReceiver == null) {
	    // These are the downloader's five outcomes; FileDownloaderReceiver dispatches on each of
	    // them.
	    IntentFilter filter = new IntentFilter("com.exampledev.Hi1Music.FileDownloader.broadcast.DOWNLOADED");
	    filter.addAction("com.exampledev.Hi1Music.FileDownloader.broadcast.DOWNLOADING");
	    filter.addAction("com.exampledev.Hi1Music.FileDownloader.broadcast.PROGRESS");
	    filter.addAction("com.exampledev.Hi1Music.FileDownloader.broadcast.CANCELLED");
	    filter.addAction("com.exampledev.Hi1Music.FileDownloader.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    downloaderReceiver = new FileDownloaderReceiver();
	    broadcaster.registerReceiver(downloaderReceiver, filter);
	}
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampledev.Hi1Music.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.exampledev.Hi1Music.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.exampledev.Hi1Music.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, filter);
            // Puts save tracking in the idle state, so the first saveCache and the first saver
            // reply compare against "" rather than null.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampledev.Hi1Music.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.exampledev.Hi1Music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.exampledev.Hi1Music.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.exampledev.Hi1Music.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, filter);
            // Puts load tracking in the idle state, for the same reason as savingFilename above.
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampledev.Hi1Music.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.exampledev.Hi1Music.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.exampledev.Hi1Music.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Unregisters the receivers first, so that no late reply touches the map; then saves if the
     * map is dirty, and only then detaches the listeners and drops the map.
     */
    @Override
    public void onDestroy()
    {
	if (downloaderReceiver != null) {
	    broadcaster.unregisterReceiver(downloaderReceiver);
	    downloaderReceiver = null;
	}
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // saveCache registers the map in sCacheMaps before starting the saver, so the saver can
        // still reach it after cacheMap is set to null below.
        saveIfChanged();
        if (cacheMap != null)
        {
            // The map can stay alive in sCacheMaps after this service is gone. Clearing its
            // listeners stops it from calling back into the destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
	cacheMap = null;
	super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
	super.onLowMemory();
    }

    /**
     * Dispatches on the action; both the intent and its action must be non-null. START and
     * SET_ITEM do nothing beyond starting the service. Every path returns START_NOT_STICKY, so the
     * system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
	if (action.equals("com.exampledev.Hi1Music.AudioCache.action.START")) {
	}
        else if (action.equals("com.exampledev.Hi1Music.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.exampledev.Hi1Music.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // saveCache drops the request.
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            // Saves unconditionally unless ONLY_IF_CHANGED is true, in which case it saves only
            // when hasUnsavedChanges.
            if (!intent.getBooleanExtra("com.exampledev.Hi1Music.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.exampledev.Hi1Music.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.exampledev.Hi1Music.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            // loadFile ignores an empty name and a repeat of the name already being loaded.
            loadFile(filename);
        }
        else if (action.equals("com.exampledev.Hi1Music.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.exampledev.Hi1Music.AudioCache.action.DOWNLOAD")) {
            // FROM_URI carries the cache key, which is the source URI of the download.
            String filename = intent.getStringExtra("com.exampledev.Hi1Music.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.exampledev.Hi1Music.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.exampledev.Hi1Music.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.exampledev.Hi1Music.extra.AUTOPLAY_INTENT");
            download(filename, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.exampledev.Hi1Music.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.exampledev.Hi1Music.extra.FROM_URI"));
        }
	return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
	super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind, rather than onBind, when clients bind again
        // after all of them have unbound.
        return true;
    }

    public final boolean queueDownload(String key)
    {
        // Same as download with no overwrite, no autoplay and no PendingIntent.
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when it is served from the cache, or when a
     * download starts. Returns false for a null or empty key, after onDestroy, or when there is no
     * network. For example, a cached key whose file exists, requested with overwrite false, is set
     * READY and answered with ALREADY_IN_CACHE, and the count does not change. If the file is
     * missing, the request falls through to a fresh download.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
    {
        if (isPendingDownload(key))
            return true;
        if (cacheMap != null && key != null && key.length() > 0) {
            if (!overwrite && cacheMap.isCached(key)) {
                final String path = cacheMap.getFilePath(key);
                if (new File(path).exists()) {
                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.exampledev.Hi1Music.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.exampledev.Hi1Music.extra.FROM_URI", key);
                    intent.putExtra("com.exampledev.Hi1Music.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(intent);
                    return true;
                }
            }
            // The network is checked only after the cache lookup, so files that are already
            // present are still served offline.
            if (!NetworkChecker.isAvailable())
                return false;
            cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);
            File directory = new File(cacheMap.getDirectory());
            // mkdirs also returns false when the directory already exists, so its result is not
            // checked.
            directory.mkdirs();
            String tmpPath = cacheMap.generateTempPath(key);
            // The key now points at a fresh temporary path, so the getFilePath call below returns
            // that path as TO_PATH.
            cacheMap.setPath(key, tmpPath);
            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra("com.exampledev.Hi1Music.extra.FROM_URI", key);
            intent.putExtra("com.exampledev.Hi1Music.extra.TO_PATH", cacheMap.getFilePath(key));
            intent.putExtra("com.exampledev.Hi1Music.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.exampledev.Hi1Music.extra.AUTOPLAY", autoplay);
            // The downloader echoes this back. The receiver compares it with currentFilename to
            // tell whether the reply belongs to the map that is active now or to another cache
            // file.
            intent.putExtra("com.exampledev.Hi1Music.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.exampledev.Hi1Music.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null)
                intent.putExtra("com.exampledev.Hi1Music.extra.AUTOPLAY_INTENT", pendingIntent);
            // The downloader always receives OVERWRITE false. The overwrite argument only decides
            // whether the cache lookup above is skipped.
            intent.putExtra("com.exampledev.Hi1Music.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.exampledev.Hi1Music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            NotificationCompat.Builder builder = getNotificationBuilder();
            // The content text starts empty; PROGRESS broadcasts later fill in the file name and
            // the byte counts.
            Notification notification = builder.setContentText("").build();
            // Every counted download needs exactly one matching decrement in a receiver on
            // DOWNLOADED, CANCELLED or ERROR, or the foreground notification is never removed.
            activeDownloadCount++;
            // Every download reuses the same notification id, so concurrent downloads share one
            // foreground notification.
            startForeground(R.id.audio_download_notification, notification);
            startService(intent);
            // Because the key is recorded here, the isPendingDownload check at the top answers a
            // repeated request with true, without counting it a second time.
            addPendingDownload(key);
            return true;
        }
        return false;
    }

    /**
     * Returns false unless the active map has the key cached. Otherwise it returns true, whether
     * deletion starts, the file is already gone, or the stored path is empty. Deletion runs in a
     * FileDeleteTask; on success the key is unretained, set READY and announced with DELETED. If
     * the file is already missing, the same state reset happens without a broadcast.
     */
    public final boolean deleteCachedFile(String key)
    {
	if (cacheMap != null && key != null && key.length() > 0 && cacheMap.isCached(key)) {
            final String path = cacheMap.getFilePath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(ok -> {
                        if (ok) {
                            cacheMap.setRetained(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                            broadcastDeleted(key, path);
                        } else
                            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                    }).execute(path);
                    return true;
                } else {
                    cacheMap.setRetained(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final void setRetained(String filename, boolean retained)
    {
	// Passes through to the active map; it is a no-op after onDestroy.
	if (cacheMap != null)
	    cacheMap.setRetained(filename, retained);
    }

    /**
     * This and the three accessors below return neutral values once onDestroy has cleared
     * cacheMap: false, CacheItem.empty() or "".
     */
    public final boolean hasItem(String key)
    {
	if (cacheMap != null) {
	    return cacheMap.contains(key);
	}
	return false;
    }

    @Override
    public final CacheItem getItem(String key)
    {
	if (cacheMap != null) {
	    return cacheMap.getItem(key);
	}
	return CacheItem.empty();
    }

    public final boolean isCached(String key)
    {
	if (cacheMap != null) {
	    return cacheMap.isCached(key);
	}
	return false;
    }

    public final String getFilePath(String key)
    {
	if (cacheMap != null) {
	    return cacheMap.getFilePath(key);
	}
	return "";
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or for a name that is not
     * registered.
     */
    public static AudioCacheMap getCache(String filename)
    {
	if (filename != null && filename.length() > 0 && sCacheMaps != null) {
	    return sCacheMaps.get(filename);
	}
	return null;
    }

    /**
     * Both values come from currentTimeMillis, and only a strictly later change counts. A change
     * stamped in the same millisecond as the save stamp counts as saved.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and then reused. download and the PROGRESS handler both modify this one builder,
     * so every value set on it carries into later notifications until it is overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String key)
    {
        // Created lazily as an ArraySet. Adding a key that is already present leaves the set
        // unchanged.
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(key);
    }

    final boolean isPendingDownload(String key)
    {
        // Returns false for a null key and while the set is null, that is, when it is empty.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Starts the loader with a plain startService, for a non-empty name that is not already
     * loading. loadingFilename is recorded so the loader receiver can match replies;
     * pendingLoadFilename is cleared if this was the deferred load.
     */
    final void loadFile(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.exampledev.Hi1Music.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingLoadFilename))
                pendingLoadFilename = "";
        }
    }

    /**
     * Writes the "notfound_" flag that isNotFound reads. apply() commits to memory at once and to
     * disk asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * With no registered map for the name, creates an empty one, registers it, starts loading it
     * and makes it active. Otherwise it adopts the registered map and wires in this service's
     * listeners. When loaded is true, it first passes the previous active map to cache.merge.
     */
    final void switchToFile(String filename, boolean loaded)
    {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusCallback;
            registerCache(filename, cacheMap);
            loadFile(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusCallback;
            if (loaded && cacheMap != null && cache != cacheMap)
                cache.merge(cacheMap);
            cacheMap = cache;
        }
        // The LOADED handler accepts only a file that equals currentFilename, so this must name
        // the file whose load result is expected.
        currentFilename = filename;
    }

    /**
     * This and the helpers below send local broadcasts that clients of this service listen for.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.Hi1Music.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.Hi1Music.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.Hi1Music.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.Hi1Music.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * FILE is sent as "" with no message, so listeners cannot tell which file failed;
     * broadcastErrorFor carries both.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.Hi1Music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.Hi1Music.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String filename, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.Hi1Music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.Hi1Music.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.exampledev.Hi1Music.extra.FILE", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.Hi1Music.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.Hi1Music.extra.FROM_URI", key);
        intent.putExtra("com.exampledev.Hi1Music.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.Hi1Music.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.Hi1Music.extra.FROM_URI", key);
        intent.putExtra("com.exampledev.Hi1Music.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * matchingCache is true when the download was started while the same cache file was current.
     * Otherwise a reply applies to the active map only if the map already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
	    // DOWNLOADING and DOWNLOADED are tested with separate ifs, but the action is a single
	    // string, so at most one branch runs.
	    String action = intent.getAction();
            boolean matchingCache = false;
            String cacheMapFilename = intent.getStringExtra("com.exampledev.Hi1Music.extra.AUDIO_CACHE_FILENAME");
            if (cacheMapFilename != null && cacheMapFilename.equals(currentFilename))
                matchingCache = true;
            if ("com.exampledev.Hi1Music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.exampledev.Hi1Music.extra.FROM_URI");
                if (key != null && key.length() > 0 && (matchingCache || cacheMap.contains(key))) {
                    String path = intent.getStringExtra("com.exampledev.Hi1Music.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    // Recording the key here makes a later queueDownload for it return true
                    // without starting a second download.
                    addPendingDownload(key);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.exampledev.Hi1Music.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.exampledev.Hi1Music.extra.FROM_URI", key);
                    broadcastIntent.putExtra("com.exampledev.Hi1Music.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
	    }
            if ("com.exampledev.Hi1Music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.exampledev.Hi1Music.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (matchingCache || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.exampledev.Hi1Music.extra.TO_PATH");
                        // A finished download is marked retained and DOWNLOADED in the active map.
                        cacheMap.setRetained(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.exampledev.Hi1Music.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.exampledev.Hi1Music.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                        }
                        // Computed before the removal below, because removing the key would make
                        // isPendingDownload return false.
                        boolean wasPending = matchingCache || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // For example, with two downloads in flight the count is 2. The first
                        // DOWNLOADED leaves 1 and the notification stays; the second reaches 0,
                        // saves if dirty and removes the notification with stopForeground(true).
                        if (wasPending) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file: let the updater record it there
                    if (!matchingCache) {
                        String cacheFilename = intent.getStringExtra("com.exampledev.Hi1Music.extra.AUDIO_CACHE_FILENAME");
                        String url = intent.getStringExtra("com.exampledev.Hi1Music.extra.FROM_URI");
                        String path = intent.getStringExtra("com.exampledev.Hi1Music.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                                url != null && !url.isEmpty() &&
                                path != null && !path.isEmpty() )
                        {
                            // When the active map holds the key but the download belonged to
                            // another file, both branches run, so both the active map and that
                            // file are updated. If the active map lacks the key, the key stays
                            // pending here until the updater receiver handles the reply.
                            Intent updaterIntent = new Intent("com.exampledev.Hi1Music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied, including AUTOPLAY and
                            // its PendingIntent, before the key and path are restated under the
                            // KEY and PATH names.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.exampledev.Hi1Music.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.exampledev.Hi1Music.extra.KEY", url);
                            updaterIntent.putExtra("com.exampledev.Hi1Music.extra.PATH", path);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
	    } else
	    if ("com.exampledev.Hi1Music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.exampledev.Hi1Music.extra.FROM_URI");
                if (key != null && key.length() > 0 && (matchingCache || cacheMap.contains(key))) {
		    // Byte counts arrive as longs and are narrowed to int, because setProgress takes ints.
		    // With a total of 0, setProgress(0, 0, false) shows no bar.
		    int progressBytes = (int) intent.getLongExtra("com.exampledev.Hi1Music.extra.PROGRESS_BYTES", 0L);
		    int totalBytes = (int) intent.getLongExtra("com.exampledev.Hi1Music.extra.TOTAL_BYTES", 0L);
		    String path = intent.getStringExtra("com.exampledev.Hi1Music.extra.TO_PATH");
                    // Keeps only the last path segment. For example, "/x/audio/t1" becomes "t1". A
                    // backslash is used only when there is no forward slash, and a null path gives
                    // "".
                    String filename = "";
                    if (path != null) {
                        filename = path;
                        int i = filename.lastIndexOf('/');
                        if (i < 0)
                            i = filename.lastIndexOf('\\');
                        if (i >= 0)
                            filename = filename.substring(i + 1);
                    }
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    Notification notification = builder.setContentText(filename)
                            .setProgress(totalBytes, progressBytes, false)
                            .build();
                    // The same id as startForeground, so the foreground notification is updated in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
	        }
	    } else
	    if ("com.exampledev.Hi1Music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.exampledev.Hi1Music.extra.FROM_URI");
                if (key != null && key.length() > 0 && (matchingCache || cacheMap.contains(key))) {
                    // Cancellation is marked in the map, then the pending set and the count are
                    // wound down exactly as for DOWNLOADED.
                    cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                    if (matchingCache || isPendingDownload(key)) {
		        if (pendingDownloads != null) {
		            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
		        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
	            }
	        }
	    } else
	    if ("com.exampledev.Hi1Music.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.exampledev.Hi1Music.extra.FROM_URI");
                if (key != null && key.length() > 0 && (matchingCache || cacheMap.contains(key))) {
                    // Sends the downloader's message together with the key when there is one;
                    // otherwise it falls back to broadcastError, which names no file.
                    cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);
	            String message = intent.getStringExtra("com.exampledev.Hi1Music.extra.ERROR_MESSAGE");
	            if (message != null && message.length() > 0) {
	                Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction("com.exampledev.Hi1Music.AudioCache.broadcast.ERROR");
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                broadcastIntent.putExtra("com.exampledev.Hi1Music.extra.ERROR_MESSAGE", message);
	                broadcastIntent.putExtra("com.exampledev.Hi1Music.extra.FILE", key);
	                broadcaster.sendBroadcast(broadcastIntent);
	            } else
	              broadcastError();
                    if (matchingCache || isPendingDownload(key)) {
		        if (pendingDownloads != null) {
		            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
		        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
	            }
	        }
	    }
        }
    }

    /**
     * Handles replies from the updater, which writes downloads into cache files other than the
     * current one. SAVED broadcasts DOWNLOADED whether or not the key is pending, but only a
     * pending key decrements the count. CANCELLED and ERROR act only on pending keys and send
     * nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.exampledev.Hi1Music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.exampledev.Hi1Music.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.exampledev.Hi1Music.extra.PATH");
                    if (intent.getBooleanExtra("com.exampledev.Hi1Music.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.exampledev.Hi1Music.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                    }
                    // A key already removed by the downloader receiver, because the active map
                    // held it, is only announced here, so the count is not decremented twice for
                    // it.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else
            if ("com.exampledev.Hi1Music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.exampledev.Hi1Music.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else
            if ("com.exampledev.Hi1Music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.exampledev.Hi1Music.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies in two modes, selected by MERGE_AND_DELETE. In merge mode, a loaded
     * file other than the current one absorbs the active map, takes its place under
     * currentFilename, and its own file and registry entry are removed. In normal mode, only a
     * reply for the current file is accepted; switchToFile then adopts the loader's map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.exampledev.Hi1Music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.Hi1Music.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.exampledev.Hi1Music.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded map into the current one, then drop its file
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusCallback;
                                // The loaded map receives the current entries through merge before
                                // it replaces cacheMap.
                                if (cache != cacheMap && cacheMap != null)
                                    cache.merge(cacheMap);
                                cacheMap = cache;
                                // Registering under currentFilename means a later save writes the
                                // merged map to the current file, not to the one that was merged
                                // in.
                                registerCache(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's internal
                                // files directory. The result of the delete is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists())
                                    new FileDeleteTask(ok -> {}).execute(path);
                                // Marked as not found, so isNotFound reports true for this name
                                // from now on.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && sCacheMaps != null)
                                    sCacheMaps.remove(filename);
                                // Marks the cache dirty, so that the next saveIfChanged writes the
                                // merged result.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else
                    {
                        if (filename.equals(currentFilename)) {
                            // loaded is true, so any entries in the map that was active before the
                            // loaded map is adopted are passed to merge.
                            switchToFile(filename, true);
                            if (filename.equals(pendingLoadFilename))
                                pendingLoadFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else
            if ("com.exampledev.Hi1Music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.Hi1Music.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else
            if ("com.exampledev.Hi1Music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.Hi1Music.extra.FILENAME");
                // In merge mode a missing file only records the flag. Otherwise an error is
                // reported, but only for the file that is currently loading.
                if (intent.getBooleanExtra("com.exampledev.Hi1Music.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else
            if ("com.exampledev.Hi1Music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.Hi1Music.extra.FILENAME");
                // Loader errors in merge mode are ignored, so the current map stays as it is.
                if (!intent.getBooleanExtra("com.exampledev.Hi1Music.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies for the name in savingFilename. Each outcome resets it to "" and starts
     * any deferred load, so a load requested during a save runs once the save ends. Only SAVED
     * moves lastSaveTime, so after CANCELLED or ERROR the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.exampledev.Hi1Music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.Hi1Music.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the reply is received, so any change stamped before this moment
                    // counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.exampledev.Hi1Music.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.exampledev.Hi1Music.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else
            if ("com.exampledev.Hi1Music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.Hi1Music.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else
            if ("com.exampledev.Hi1Music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.Hi1Music.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }
}

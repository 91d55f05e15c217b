/*
 * Keeps the current cache map of audio items, keyed by source URI and tied to a named cache file,
 * and hands the work on that map to separate saver, loader, downloader and updater services. Work
 * comes in as actions to onStartCommand or as direct calls on the bound instance. Each worker
 * reports back through a local broadcast to one of four receivers registered in onCreate. Those
 * receivers update the map, clear the in-flight markers (savingFileName, loadingFileName and the
 * pending set) and rebroadcast AudioCache events. A static filename-to-map registry holds maps by
 * cache name: a map is registered before a save starts, and a loaded file's map is looked up there
 * afterwards. lastChangeTime and lastSaveTime decide whether a save is due, while activeDownloads
 * decides how long the service stays in the foreground.
 */
package com.mivorio.dev794332.app955967;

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
 * Implements CacheHolder. The public final methods further down read and change the current map,
 * and onBind hands this instance to callers wrapped in a ServiceBinder.
 */
public class AudioCacheService extends Service implements CacheHolder {
    /**
     * Built once by getNotificationBuilder and reused for every foreground and progress
     * notification, so settings from earlier calls (such as the last progress) stay on the builder
     * until they are overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Assigned in onCreate and used for every receiver registration and outgoing event, so all
     * traffic stays inside the app process; the constructor runs before it is set.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Cache file whose save is in flight, or "" when none. startSave drops a second request for
     * the same name, and the saver receiver acts only on results that match this name and then
     * clears it.
     */
    private String savingFileName;
    /**
     * Cache file whose normal (non-merge) load is in flight, or "" when none. startLoad ignores a
     * repeat request for this name, and loader results are matched against it.
     */
    private String loadingFileName;
    /**
     * Name of a load waiting for a save to end. Any outcome of that save (SAVED, CANCELLED or
     * ERROR) starts the load and resets this to "".
     */
    private String queuedFileName;
    /**
     * Name of the cache file that cacheMap belongs to. The value "" means no file has been chosen
     * yet, and changeCurrent then adopts the existing map instead of saving it under an old name.
     */
    private String currentFileName = "";
    /**
     * Both timestamps are in wall-clock milliseconds. A save is due only while the last change is
     * strictly newer than the last successful save.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Created and registered in onCreate and unregistered and set to null in onDestroy; the null
     * checks in onCreate stop a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs whose download this service is tracking. The set is created on first add and set back
     * to null when it empties, so isPending also treats null as "nothing pending".
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification. startDownload raises it and
     * finishDownload lowers it, with a floor of zero.
     */
    private int activeDownloads;


    /**
     * Map for currentFileName. Every item query and state change in this class goes to it.
     * onDestroy sets it to null, and onCreate replaces it if it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap;
    /**
     * Static, so it is shared by every instance in the process and outlives any single service
     * instance. It is created lazily by registerMap, and ConcurrentHashMap is used because other
     * components reach it through the static getMap and registerMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * deleteListener is set by a field initializer, which Java runs after super() and before the
     * rest of this body, so the map built here already receives a non-null callback.
     */
    public AudioCacheService() {
        super();
        queuedFileName = "";
        cacheMap = new AudioCacheMap(deleteListener);
    }

    // Optional listener that also receives status changes
    private StatusListener externalStatusListener;

    /**
     * Sets up the notification channel and the map listener, then registers the receivers for the
     * downloader, saver, loader and updater results. The receivers must be in place before any
     * work starts, otherwise results broadcast by those services would be lost.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Prep the local broadcast
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Prep notification
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward; on earlier versions the channel
        // id passed to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            // Must match the channel id given to NotificationCompat.Builder in
            // getNotificationBuilder, or foreground notifications on O and later have no channel.
            String channelId = "audio_cache";
            final NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // frequent progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Ensure the in-memory cache exists
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // Covers a map set to null by an earlier onDestroy and the shared EMPTY instance, so a
            // fresh map of this service's own always receives the listeners.
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Without this, state changes made inside the map would neither mark the cache dirty nor
        // reach STATUS_CHANGE listeners.
        cacheMap.statusListener = statusListener;

        // Listens for DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR from FileDownloader;
        // all five are handled in FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app955967.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev794332.app955967.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev794332.app955967.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev794332.app955967.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app955967.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app955967.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev794332.app955967.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app955967.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resets savingFileName from its initial null to "" so that startSave's equals
                // check sees that no save is in flight.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app955967.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev794332.app955967.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev794332.app955967.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app955967.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for loads, so a first startLoad is not matched against a null name.
                loadingFileName = "";
            }
        }
        // updaterReceiver is declared near the end of the class; field order does not affect this
        // check.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app955967.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev794332.app955967.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app955967.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. An action that matches none of the branches does
        // nothing, and every action ends in START_NOT_STICKY.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev794332.app955967.AudioCache.action.START")) {
            // Starting the service is all that is needed
        } else if (action.equals("com.mivorio.dev794332.app955967.AudioCache.action.SAVE_CACHE")) {
            // Get which filename to use
            String filename = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.FILENAME");
            // With no FILENAME extra, the save targets the current file. If both are empty,
            // startSave gets null or "" and returns without starting anything.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            }

            // Check if we should only save when dirty
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev794332.app955967.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only while isSaveNeeded holds; otherwise it
            // runs unconditionally.
            if (!onlyIfChanged || isSaveNeeded()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev794332.app955967.AudioCache.action.LOAD_CACHE")) {
            // Get which filename to switch to
            String filename = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.FILENAME");
            // Same fallback as for saves: a missing filename means reload the current file.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            }
            // A loaded file is swapped in only when current, so another file is made current first
            if (filename != null && !filename.equals(currentFileName)) {
                // Trace for changeCurrent("b") when "b" is not registered: switchCurrent calls
                // startLoad("b"), which sets loadingFileName to "b", so the startLoad call just
                // below returns at its guard and only one loader is launched.
                changeCurrent(filename);
            }
            // When the filename is already current, this restarts a load of the current file,
            // unless one for that name is already in flight.
            startLoad(filename);
        } else if (action.equals("com.mivorio.dev794332.app955967.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev794332.app955967.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI arrives as null; startDownload rejects it only after entering the
            // foreground, and then lowers the counter again.
            String fromUri = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev794332.app955967.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev794332.app955967.extra.AUTOPLAY", false);
            // getParcelableExtra returns null when the extra is absent; the PendingIntent is
            // passed on only if present.
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app955967.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.mivorio.dev794332.app955967.AudioCache.action.DELETE")) {
            // The return value of deleteCachedFile is dropped here; results reach clients only as
            // DELETED or ERROR broadcasts.
            String fromUri = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY: if the system kills the process, the service is not recreated until
        // another explicit start, so no null-intent restart reaches the code above.
        return Service.START_NOT_STICKY;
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
     * A new ServiceBinder wrapping this instance is created on every bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Passed to each AudioCacheMap created here. Success broadcasts DELETED with the URI and path;
     * failure broadcasts ERROR with a message formatted from the path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                notifyDeleted(fromUri, toPath);
            }
            else {
                notifyErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Each state change in the current map stamps lastChangeTime, which makes isSaveNeeded true
     * until the next successful save. The change is then rebroadcast as STATUS_CHANGE and
     * forwarded to externalStatusListener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            // important to know when we are changing status
            lastChangeTime = System.currentTimeMillis();

            // bubble up status changes
            Intent changes = new Intent();
            changes.setAction("com.mivorio.dev794332.app955967.AudioCache.broadcast.STATUS_CHANGE");
            changes.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum constant name string, with the item's URI under FILE.
            changes.putExtra("com.mivorio.dev794332.app955967.extra.STATUS", state.name());
            changes.putExtra("com.mivorio.dev794332.app955967.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(changes);

            // tell the external listener
            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(fromUri, state);
        }
    };

    /***********************************************************
     * Cache save
     */

    private boolean isSaveNeeded() {
        // Strict comparison: with a change at 1000 ms and a save at 1000 ms no save is due, while
        // a change at 1001 ms makes one due.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFileName only when dirty. While currentFileName is "", startSave returns
     * immediately, so an unnamed map is never written.
     */
    private void persistIfChanged() {
        if (isSaveNeeded()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Unlike persistIfChanged, this saves whether or not anything changed.
     */
    private void saveFile(String filename) {
        startSave(filename, cacheMap);
    }

    private void startSave(String filename, AudioCacheMap map) {
        // A request for the file already being saved is dropped, not queued, so one save per name
        // can be in flight; an empty name or a null map also does nothing.
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFileName))
            return;

        Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // Only the filename goes into the intent, so the map is put into the static registry under
        // that name before AudioCacheSaver starts.
        AudioCacheService.registerMap(filename, map);
        saveIntent.putExtra("com.mivorio.dev794332.app955967.extra.FILENAME", filename);
        // Set before the start call, so a repeat request made while the saver is starting is
        // already ignored.
        savingFileName = filename;
        // On Android O and later, ContextCompat uses startForegroundService here, and Android then
        // expects the started service to call startForeground shortly after it starts.
        ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
    }

    /**
     * Reacts only to results for the file in savingFileName; results for any other name are
     * ignored. Each of the three outcomes frees the save slot and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app955967.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime moves only on SAVED, so after CANCELLED or ERROR the cache
                    // stays dirty and the next persistIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent changes = new Intent();
                    changes.setAction("com.mivorio.dev794332.app955967.AudioCache.broadcast.SAVED");
                    changes.addCategory(Intent.CATEGORY_DEFAULT);
                    changes.putExtra("com.mivorio.dev794332.app955967.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(changes);
                    // Cleared before the queued load starts, so a save requested while that load
                    // runs is not blocked.
                    savingFileName = "";

                    // Start any load that was waiting for the save
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // startLoad clears queuedFileName itself when the names match; the next
                        // line also clears it if startLoad returned early.
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev794332.app955967.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The client receives CANCELLED carrying the filename; errors (below) are sent
                    // through notifyError with an empty FILE.
                    notifyCancelled(filename);
                    savingFileName = "";

                    // Start any load that was waiting for the save
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev794332.app955967.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The ERROR broadcast names no file, so a listener cannot tell this save error
                    // from other errors by its extras.
                    notifyError();
                    savingFileName = "";

                    // Start any load that was waiting for the save
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    };

    /***********************************************************
     * Cache load
     */

    final void startLoad(String filename) {
        // Launches AudioCacheLoader for one cache file. It ignores an empty name or a name already
        // being loaded, and uses plain startService where saves use a foreground start. Completion
        // arrives at AudioCacheLoaderReceiver.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFileName))
            return;

        Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loadIntent.putExtra("com.mivorio.dev794332.app955967.extra.FILENAME", filename);
        // Recorded before the start call so the loader's result can be matched to this request and
        // a duplicate request is ignored.
        loadingFileName = filename;
        startService(loadIntent);

        // this is already being done, remove any queued request
        if (filename.equals(queuedFileName))
            queuedFileName = "";
    }

    /**
     * Handles two kinds of loads. Normal loads come from startLoad and are tracked in
     * loadingFileName. Merge loads carry MERGE_AND_DELETE, come from requestLoad and are never
     * tracked, so their outcomes are handled separately.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app955967.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean okToProcess;
                    // Set only by requestLoad; in that case the loaded file is folded into the
                    // current cache rather than replacing it.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app955967.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Returns false when the filename is the current one or has no registered
                        // map, and then no LOADED event is sent.
                        okToProcess = mergeAndDelete(filename);
                    }
                    else {
                        // Only the current cache is swapped in
                        okToProcess = filename.equals(currentFileName);
                        // A LOADED result for a file that is no longer current is dropped. For the
                        // current file, switchCurrent with removeOld set makes the registered map
                        // current; when that map is a different object, the current map's contents
                        // are merged into it first.
                        if (okToProcess) {
                            switchCurrent(filename, true);
                            if (filename.equals(queuedFileName))
                                queuedFileName = "";
                            loadingFileName = "";
                        }
                    }
                    if (okToProcess) {
                        // Marks the cache dirty, so merged or freshly loaded contents are written
                        // back by the next persistIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(filename);
                    }
                }
            }
            else if ("com.mivorio.dev794332.app955967.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.FILENAME");
                // Only the tracked normal load can be cancelled here; cancelled merge loads never
                // match loadingFileName and are ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    notifyCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev794332.app955967.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app955967.extra.MERGE_AND_DELETE", false);
                // A merge source that is missing on disk is flagged in preferences, so requestLoad
                // stops asking for it.
                if (mergeAndDelete) {
                    // Remove so will not try again
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        notifyError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev794332.app955967.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app955967.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored and leave no flag, so requestLoad may ask
                // for the same file again later.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        notifyError();
                        loadingFileName = "";
                    }
                }
            }
        }
    };

    /***********************************************************
     * Cache management, controlled by client
     */

    private void switchCurrent(String filename, boolean removeOld) {
        // Makes filename the current cache. Either way the chosen map ends up registered under
        // filename, so a later LOADED for it finds this map through getMap.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // With no registered map, the current map is kept when removeOld is set (a new empty map
        // becomes current otherwise) and a load for the saved copy is started.
        if (map == null) {
            if (!removeOld) {
                cacheMap = new AudioCacheMap(deleteListener);
            }

            cacheMap.statusListener = statusListener;
            // With nothing registered yet, the map now current is registered under the new name
            // before the saved copy is requested.
            AudioCacheService.registerMap(filename, cacheMap);

            // Request the saved copy
            startLoad(filename);
        }
        else {
            // Attach the current listeners
            map.deleteCallback = deleteListener;
            // A map taken from the registry may carry another instance's listeners or none at all,
            // so both are reattached to this service before it becomes current.
            map.statusListener = statusListener;

            // Merges only when asked to and only between two different objects; a load result that
            // is already the current map is not merged into itself.
            if (removeOld && cacheMap != null && map != cacheMap) {
                // Merge in the current map
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set on both branches and only after cacheMap has changed, so the name and the map move
        // together.
        currentFileName = filename;
    }

    /**
     * Asks the loader to read another cache file so it can be merged into the current one, unless
     * the file is the current one or has been flagged as not found. filename must be non-null,
     * because its length is read without a check.
     */
    public final void requestLoad(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        // Skip things we know do not exist yet
        boolean notFound = false;
        if (filename.length() > 0) {
            // The key is "notfound_" plus the filename in the private "AudioCacheService"
            // preferences, the same key that markNotFound writes.
            SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPref != null) {
                notFound = sharedPref.getBoolean("notfound_" + filename, false);
            }
        }
        if (!notFound) {
            // The current file is never a merge source; mergeAndDelete rejects it as well.
            if (!filename.equals(currentFileName)) {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev794332.app955967.extra.FILENAME", filename);
                loadIntent.putExtra("com.mivorio.dev794332.app955967.extra.MERGE_AND_DELETE", true);
                // loadingFileName is not set, so a merge load neither blocks nor is blocked by a
                // normal load of another file.
                startService(loadIntent);
            }
        }
    }

    /**
     * Folds the registered map for filename into the current cache. The current map's contents are
     * merged into it, it becomes cacheMap and it is re-registered under the unchanged
     * currentFileName. The source file is then deleted from disk, flagged as not found and removed
     * from the registry. Returns true only when a map was registered for filename.
     */
    private boolean mergeAndDelete(String filename) {
        boolean result = false;
        // Rejecting the current name stops the method from deleting the file that holds the
        // current cache.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map != null) {
                if (map != null) {
                    // Attach the current listeners
                    map.deleteCallback = deleteListener;
                    map.statusListener = statusListener;

                    if (map != cacheMap && cacheMap != null) {
                        // Merge in the current map
                        map.mergeFrom(cacheMap);
                    }
                    cacheMap = map;
                    // currentFileName does not change, so the merged map replaces the current
                    // name's registry entry; the source name's entry is removed further down.
                    AudioCacheService.registerMap(currentFileName, cacheMap);
                }

                // Delete the file now since we copied it to memory
                File f = getFileStreamPath(filename);
                String absolutePath = f.getAbsolutePath();
                if (f.exists()) {
                    // The deletion runs as a FileDeleteTask whose result is ignored, so a failed
                    // delete is not reported.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean successful) {
                        }
                    });
                    deleteTask.execute(absolutePath);
                }

                // Remove so will not try again
                markNotFound(AudioCacheService.this, filename);

                // this map has been taken over by the current one, remove it from the list
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Stores or, when map is null, removes the entry for a non-empty filename; an empty name does
     * nothing. The shared map is created on first use.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for a name never registered, or before any registration has
     * happened.
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Switches the current cache to filename (which must be non-null). Worked case: current "a"
     * and changeCurrent("b") with no map for "b" registers "a" and starts its save, then creates
     * an empty map, registers it as "b" and starts loading "b". The same name is a no-op, and with
     * no current name the existing map is adopted.
     */
    public final void changeCurrent(String filename) {
        // set the new cache
        if (filename.length() > 0) {
            // With no map at all, the method goes straight to switchCurrent without saving
            // anything.
            if (cacheMap != null) {
                // same filename, current, discard
                if (filename.equals(currentFileName))
                    return;

                // No current filename yet, take over the current map
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // removeOld true keeps the present map and registers it under the new name
                    // when none is registered; otherwise its contents are merged into the
                    // registered one.
                    switchCurrent(filename, true);
                    return;
                }

                // Save any modifications to this original filename
                AudioCacheService.registerMap(currentFileName, cacheMap);
                // The old map is registered and saved before the switch, so its changes are
                // written under its own name while the new file becomes current.
                saveFile(currentFileName);
            }
            switchCurrent(filename, false);
        }
    }

    /**
     * Routes through the map, which reports the change to statusListener when the map calls its
     * listener.
     */
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setState(fromUri, status);
    }

    /**
     * Returns "" instead of null when there is no map.
     */
    public final String getPath(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getPath(fromUri);
        else
            return "";
    }

    /**
     * false when no map exists.
     */
    public final boolean containsItem(String fromUri) {
        if (cacheMap != null)
            return cacheMap.containsItem(fromUri);
        else
            return false;
    }


    /**
     * Delegates to the map's cached flag, which downloads set to true and deletions reset to
     * false.
     */
    public final boolean isCached(String fromUri) {
        if (cacheMap != null)
            return cacheMap.isCached(fromUri);
        else
            return false;
    }

    /**
     * Stores a download progress value on the item; this does not touch the notification.
     */
    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * Pinning is stored as the map's cached flag, the same flag a completed download sets.
     */
    public final void setPinned(String fromUri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, pinned);
        }
    }

    /**
     * Falls back to CacheItem.empty() so callers never receive null because no map exists.
     */
    public final CacheItem getItem(String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * Convenience form: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items can be cancelled. The request goes to FileDownloader, and
     * state, pending set and counter are updated later, when the CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fromUri);
            // Only queued or running downloads can be cancelled
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                // The intent carries the current cache name, so the CANCELLED result counts as
                // belonging to the current cache.
                Intent cancelIntent = new Intent("com.mivorio.dev794332.app955967.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev794332.app955967.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mivorio.dev794332.app955967.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev794332.app955967.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * The id "audio_cache" must match the channel created in onCreate. The builder is ongoing,
     * never alerts twice and shows no time.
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
     * Starts a download into the current cache. Returns true when the URI is already pending,
     * already on disk, or a downloader was launched. Returns false for a missing map or URI, or
     * with no network.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // already pending
        if (isPending(fromUri)) {
            // Returns before the counter changes, so a repeated request does not add a second hold
            // on the foreground.
            return true;
        }

        // Content text is cleared, but a progress bar left on the shared builder by an earlier
        // download is kept.
        Notification downloadNotification = getNotificationBuilder()
                .setContentText("")
                .build();

        // The counter goes up and the service enters the foreground before the validity checks, so
        // each early return lowers it again through finishDownload.
        activeDownloads++;
        // Repeated calls reuse the same notification id, so Android replaces the notification
        // instead of adding another.
        startForeground(R.id.audio_download_notification, downloadNotification);

        // Also rejects an empty URI. finishDownload undoes the counter increment made above and
        // may leave the foreground.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            finishDownload();
            return false;
        }

        // Check if we can short circuit the download
        if (!overwrite && cacheMap.isCached(fromUri)) {
            // Reached only when the item is cached and overwrite is off. If the file is gone from
            // disk, the download below runs instead.
            String toPath = cacheMap.getPath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                // READY plus ALREADY_IN_CACHE tells clients the file can be used now; the
                // foreground hold taken above is released.
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                Intent changes = new Intent();
                changes.setAction("com.mivorio.dev794332.app955967.AudioCache.broadcast.ALREADY_IN_CACHE");
                changes.addCategory(Intent.CATEGORY_DEFAULT);
                changes.putExtra("com.mivorio.dev794332.app955967.extra.FROM_URI", fromUri);
                changes.putExtra("com.mivorio.dev794332.app955967.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(changes);
                finishDownload();
                return true;
            }
        }

        // Checked after the cache short-circuit, so a file already on disk can be served without a
        // network connection.
        if (ConnectivityUtils.isNetworkAvailable()) {
            // Queue the item and pick its destination path
            cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
            // Ensures the cache directory exists before a path inside it is handed out; the mkdirs
            // result is not checked.
            File dir = new File(cacheMap.getDirectory());
            dir.mkdirs();
            // The new path is stored on the item before the downloader starts, so the TO_PATH
            // extra below reads it back from the map.
            String toPath = cacheMap.createPath(fromUri);
            cacheMap.setPath(fromUri, toPath);

            // Launch a downloader to do the work
            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev794332.app955967.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev794332.app955967.extra.TO_PATH", cacheMap.getPath(fromUri));
            intent.putExtra("com.mivorio.dev794332.app955967.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev794332.app955967.extra.AUTOPLAY", autoPlay);
            // Tags the download with the cache file that asked for it; FileDownloaderReceiver
            // compares this with currentFileName to tell whose result it is.
            intent.putExtra("com.mivorio.dev794332.app955967.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.mivorio.dev794332.app955967.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) {
                intent.putExtra("com.mivorio.dev794332.app955967.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            // The downloader is always told not to overwrite; the overwrite parameter only decides
            // whether the cache short-circuit above is skipped.
            intent.putExtra("com.mivorio.dev794332.app955967.extra.OVERWRITE", false);

            // Prevent saving of HTML error pages
            ArrayList<String> blacklist = new ArrayList<String>();
            blacklist.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev794332.app955967.extra.UNACCEPTABLE_MIME_TYPES", blacklist);

            // Added to the pending set after the start, so later calls for this URI return early
            // and the result broadcasts can release this download's hold on the foreground.
            startService(intent);
            addPending(fromUri);

            return true;
        }
        else {
            finishDownload();
            return false;
        }
    }

    /**
     * Deletes the downloaded file for fromUri. Returns true whenever the item is cached, even when
     * it has no path or the deletion later fails. Returns false with no map, an empty URI, no
     * network, or an uncached item.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A network connection is required here even though only a local file is removed.
            if (ConnectivityUtils.isNetworkAvailable()) {
                if (cacheMap.isCached(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The deletion runs asynchronously. On success, the cached flag is
                            // cleared, the item goes back to READY and DELETED is broadcast; on
                            // failure, ERROR carries the path.
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean successful) {
                                    if (successful) {
                                        cacheMap.setCached(fromUri, false);
                                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                        notifyDeleted(fromUri, path);
                                    } else {
                                        notifyErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        } else {
                            // A file already missing from disk just has its flags reset, with no
                            // broadcast.
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                            // if file no longer there, do not bother notifying, even if we have to fix up cache
                        }
                    }
                    // Reached even when the path is empty and nothing was deleted.
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else
            return false;
    }

    /**
     * Null-safe: a null set or a null URI counts as not pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    private void addPending(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(fromUri);
    }

    /**
     * Dropping the set once it is empty keeps isPending's null check as the only "empty" state.
     */
    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);

            // If none left, release
            if (pendingDownloads.isEmpty()) {
                // The next addPending creates a new set.
                pendingDownloads = null;
            }
        }
    }

    /**
     * Releases one hold on the foreground. Example: with two downloads active, the first call
     * leaves 1 and keeps the notification; the second reaches 0, saves the cache if it changed and
     * removes the notification.
     */
    private void finishDownload() {
        // stop notification now finished
        activeDownloads--;
        // The counter is floored at zero, so extra calls cannot push it negative or delay the next
        // release.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            persistIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Each branch needs a non-empty URI and a result tagged with the current cache name or an item
     * present in the current map; anything else is ignored, except a finished download for another
     * cache, which goes to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Track the useful notifications
            String filename = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.AUDIO_CACHE_FILENAME");
            // True when the download was requested for the cache file that is current now.
            boolean isCurrentAndCaching = filename != null && filename.equals(currentFileName);

            // early notification to show cache is downloading
            if ("com.mivorio.dev794332.app955967.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Downloads seen here are also added to the pending set, so a download that
                    // this instance did not start can still be matched by later results.
                    if (isCurrentAndCaching || cacheMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.TO_PATH");

                        // Mark the item as downloading
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                        addPending(fromUri);

                        Intent changes = new Intent();
                        changes.setAction("com.mivorio.dev794332.app955967.AudioCache.broadcast.DOWNLOADING");
                        changes.addCategory(Intent.CATEGORY_DEFAULT);
                        changes.putExtra("com.mivorio.dev794332.app955967.extra.FROM_URI", fromUri);
                        changes.putExtra("com.mivorio.dev794332.app955967.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(changes);
                    }
                }
            }

            // Download finished
            if ("com.mivorio.dev794332.app955967.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentAndCaching || cacheMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.TO_PATH");

                        // Mark the item as downloaded
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay fires as soon as the file is marked, before the DOWNLOADED
                        // broadcast goes out.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev794332.app955967.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app955967.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                // A PendingIntent that has been cancelled throws
                                // CanceledException; it is caught so the rest of the completion
                                // still runs.
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {

                                }
                            }
                        }

                        // Computed before removePending, which would otherwise make isPending
                        // false.
                        boolean ourPending = isCurrentAndCaching || isPending(fromUri);

                        removePending(fromUri);

                        notifyDownloaded(fromUri, toPath);

                        // The service's still up until none are pending
                        if (ourPending) {
                            // Only downloads belonging to this instance release a hold on the
                            // foreground.
                            finishDownload();
                        }
                    }

                    // Another cache owns this download; let the updater record it
                    if (!isCurrentAndCaching) {
                        String toPath = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.TO_PATH");
                        // Runs for every result tagged with a different cache name, even when the
                        // item also exists in the current map. startUpdater ignores an empty cache
                        // name, so an untagged download is not forwarded.
                        startUpdater(filename, fromUri, toPath, intent);
                    }
                }
            }

            // download status updates
            if ("com.mivorio.dev794332.app955967.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentAndCaching || cacheMap.containsItem(fromUri)) {
                        // Both values default to 0 when absent.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev794332.app955967.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev794332.app955967.extra.TOTAL_BYTES", 0);

                        // Get the filename that's downloading
                        String filepath = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.TO_PATH");
                        // Example: a TO_PATH ending in "/music/track.mp3" shows "track.mp3" as the
                        // notification text.
                        String basename = filepath != null ? baseName(filepath) : "";

                        // Show progress in the notification
                        Notification downloadNotification = getNotificationBuilder()
                                .setContentText(basename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                    }
                }
            }

            // download cancelled
            if ("com.mivorio.dev794332.app955967.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentAndCaching || cacheMap.containsItem(fromUri)) {
                        // The state becomes CANCELLED whenever the item is relevant, but the
                        // foreground hold is released only for this instance's own downloads.
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrentAndCaching || isPending(fromUri)) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            }

            // download fails
            if ("com.mivorio.dev794332.app955967.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentAndCaching || cacheMap.containsItem(fromUri)) {
                        // The ERROR state is recorded before clients hear about it.
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.ERROR_MESSAGE");

                        // Pass the error message along if available
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent changes = new Intent();
                            changes.setAction("com.mivorio.dev794332.app955967.AudioCache.broadcast.ERROR");
                            changes.addCategory(Intent.CATEGORY_DEFAULT);
                            // The downloader's message goes under FILE, while notifyErrorFor uses
                            // ERROR_MESSAGE for its message, so listeners need to check both
                            // extras.
                            changes.putExtra("com.mivorio.dev794332.app955967.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(changes);
                        } else {
                            // With no message, a plain ERROR with an empty FILE is sent.
                            notifyError();
                        }

                        // Same release rule as for cancellation: only this instance's own
                        // downloads lower the counter.
                        if (isCurrentAndCaching || isPending(fromUri)) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands a download finished for another cache file to AudioCacheUpdater, which reports back to
     * AudioCacheUpdaterReceiver. Filename, URI and path must all be non-empty, or nothing starts.
     */
    private void startUpdater(String filename, String fromUri, String toPath, Intent downloadIntent) {
        if (filename != null && !filename.isEmpty()) {
            if (fromUri != null && !fromUri.isEmpty()) {
                if (toPath != null && !toPath.isEmpty()) {
                    final Intent updateIntent = new Intent("com.mivorio.dev794332.app955967.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    // All download extras are copied first, including AUTOPLAY and
                    // AUTOPLAY_INTENT, and the three extras set below overwrite any copied values
                    // with the same keys.
                    if (downloadIntent != null) {
                        // Bring along autoplay intent, if present
                        updateIntent.putExtras(downloadIntent.getExtras());
                    }
                    updateIntent.putExtra("com.mivorio.dev794332.app955967.extra.AUDIO_CACHE_FILENAME", filename);
                    updateIntent.putExtra("com.mivorio.dev794332.app955967.extra.KEY", fromUri);
                    updateIntent.putExtra("com.mivorio.dev794332.app955967.extra.PATH", toPath);

                    // A foreground start, as for the saver, so on Android O and later the updater
                    // is expected to call startForeground shortly after it starts.
                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                }
            }
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\' when there is no '/'. Examples:
     * "a/b/c.mp3" gives "c.mp3", "dir\clip.mp3" gives "clip.mp3", and a path ending in '/' gives
     * "".
     */
    private static String baseName(String url) {
        if (url == null)
            return "";

        int lastSlash = url.lastIndexOf('/');
        if (lastSlash < 0)
            lastSlash = url.lastIndexOf('\\');
        // With no separator at all, the whole string is returned.
        if (lastSlash >= 0)
            return url.substring(lastSlash + 1);
        else
            return url;
    }

    /**
     * Results are matched by KEY, the source URI. SAVED always broadcasts DOWNLOADED, but the
     * pending set and the counter change only when the URI is pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev794332.app955967.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.PATH");

                    // Autoplay flags arrive here because startUpdater copied them from the
                    // download intent.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev794332.app955967.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app955967.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {

                            }
                        }
                    }

                    // Either way clients receive DOWNLOADED; only a pending URI releases a hold on
                    // the foreground.
                    if (isPending(fromUri)) {
                        removePending(fromUri);

                        notifyDownloaded(fromUri, toPath);

                        // The service's still up until none are pending
                        finishDownload();
                    } else {
                        notifyDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.mivorio.dev794332.app955967.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation of an update sends no broadcast; it only frees a pending entry.
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePending(fromUri);

                        // The service's still up until none are pending
                        finishDownload();
                    }
                }
            }
            else if ("com.mivorio.dev794332.app955967.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Errors from the updater are handled like cancellations, with no broadcast.
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePending(fromUri);

                        // The service's still up until none are pending
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, like the other three receivers.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;


    /***********************************************************
     * Destroy
     */

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no result broadcast can reach the service while its
        // state is being torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // The in-flight names are reset so a new instance of this object would start from a
            // clean state.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save any pending changes
        persistIfChanged();

        // Listeners are detached only after persistIfChanged, because startSave needs a non-null
        // map. A map registered for saving stays in the static registry and would otherwise keep
        // calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        // Called last, after the cache has had its chance to save.
        super.onDestroy();
    }

    /***********************************************************
     * Notifications
     */

    final void notifyDownloaded(String fromUri, String toPath) {
        // Sent for completed downloads, from both the downloader and the updater paths.
        Intent changes = new Intent();
        changes.setAction("com.mivorio.dev794332.app955967.AudioCache.broadcast.DOWNLOADED");
        changes.addCategory(Intent.CATEGORY_DEFAULT);
        changes.putExtra("com.mivorio.dev794332.app955967.extra.FROM_URI", fromUri);
        changes.putExtra("com.mivorio.dev794332.app955967.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(changes);
    }

    /**
     * Reports a load that was applied, normal or merge, by its cache filename.
     */
    final void notifyLoaded(String filename) {
        Intent changes = new Intent();
        changes.setAction("com.mivorio.dev794332.app955967.AudioCache.broadcast.LOADED");
        changes.addCategory(Intent.CATEGORY_DEFAULT);
        changes.putExtra("com.mivorio.dev794332.app955967.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(changes);
    }

    /**
     * Shared by cancelled saves and cancelled normal loads; both carry only the filename.
     */
    final void notifyCancelled(String filename) {
        Intent changes = new Intent();
        changes.setAction("com.mivorio.dev794332.app955967.AudioCache.broadcast.CANCELLED");
        changes.addCategory(Intent.CATEGORY_DEFAULT);
        changes.putExtra("com.mivorio.dev794332.app955967.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(changes);
    }

    /**
     * Sent from deleteListener and from deleteCachedFile's callback with the URI and the removed
     * path.
     */
    final void notifyDeleted(String fromUri, String toPath) {
        Intent changes = new Intent();
        changes.setAction("com.mivorio.dev794332.app955967.AudioCache.broadcast.DELETED");
        changes.addCategory(Intent.CATEGORY_DEFAULT);
        changes.putExtra("com.mivorio.dev794332.app955967.extra.FROM_URI", fromUri);
        changes.putExtra("com.mivorio.dev794332.app955967.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(changes);
    }

    final void notifyError() {
        Intent changes = new Intent();
        changes.setAction("com.mivorio.dev794332.app955967.AudioCache.broadcast.ERROR");
        changes.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE marks an error that is not tied to a particular file.
        changes.putExtra("com.mivorio.dev794332.app955967.extra.FILE", "");
        localBroadcastManager.sendBroadcast(changes);
    }

    /**
     * Callers pass the source URI as filename, so FILE here holds a URI, not a cache file name.
     */
    final void notifyErrorFor(String filename, String errorMessage) {
        Intent changes = new Intent();
        changes.setAction("com.mivorio.dev794332.app955967.AudioCache.broadcast.ERROR");
        changes.addCategory(Intent.CATEGORY_DEFAULT);
        changes.putExtra("com.mivorio.dev794332.app955967.extra.ERROR_MESSAGE", errorMessage);
        changes.putExtra("com.mivorio.dev794332.app955967.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(changes);
    }

    /***********************************************************
     * Helpers
     */

    private static void markNotFound(Context context, String filename) {
        // Writes the flag that requestLoad checks before starting a merge load. This class only
        // ever sets the flag to true.
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so requestLoad sees the flag right away.
                    editor.apply();
                }
            }
        }
    }
}

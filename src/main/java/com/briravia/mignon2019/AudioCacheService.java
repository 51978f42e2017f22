/*
 * Android service that keeps an audio cache map in memory and hands saving, loading and
 * downloading to other services, learning their results from broadcasts and re-sending them under
 * its own AudioCache actions. Clients drive it either with action intents through onStartCommand
 * or by binding, and item reads and writes are forwarded to the current cache object, with empty
 * results or no-ops when that object is null. Switching to another cache file follows a fixed
 * order: requestFile stores the new name in pendingFile and saves the current file, the saver
 * receiver starts the load once the save reports any outcome, and the loader receiver then swaps
 * in the loaded map and sets currentFile. The three nested receivers read and write the service's
 * saving, loading and file-name fields directly, so they and the service methods share this state.
 */
package com.briravia.mignon2019;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service
        implements AudioCache {

    private final Handler handler = new Handler();
    
    /**
     * Replaced by a freshly parceled map each time a load completes and set to null in onDestroy;
     * each forwarding method checks it for null first.
     */
    AudioCache cache;
    /**
     * Name of the file the in-memory map was last loaded from; empty until the first LOADED
     * result, and saved again on destroy or before switching files.
     */
    String currentFile;
    /**
     * File requested while the current one is still being saved; the saver receiver loads it once
     * the save finishes, is cancelled or fails.
     */
    String pendingFile;

    /**
     * Set when a save is started and cleared on any saver result or on destroy.
     */
    boolean saving;
    /**
     * Matches saver broadcasts to the save in progress, and makes a repeated save request for the
     * same name a no-op until that save reports back.
     */
    String savingFile;

    /**
     * Set when a load is started and cleared on any loader result or on destroy.
     */
    boolean loading;
    /**
     * Matches loader broadcasts to the load in progress and blocks a second load of the same name
     * while one is running.
     */
    String loadingFile;

    /**
     * Stored by setListener for callers of this service.
     */
    AudioCacheListener listener;

    /**
     * The receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy, so the null checks register each one once per service instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    
    /**
     * Starts with a new map and empty names so that the equals and length checks in requestFile
     * and loadCache never see null file names.
     */
    public AudioCacheService() {
        this.cache = new AudioCacheMap();
        this.currentFile = "";
        this.pendingFile = "";
    }
    
    /**
     * Each bind gets a new ServiceBinder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    /**
     * The listener attached here belongs to the map created at startup; a map swapped in by a
     * later load gets its own listener in the loader receiver.
     */
    @Override
    public void onCreate() {

        // EMPTY is compared by reference, so a cache holding that shared instance is replaced by a
        // map that can be changed.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        cache.setListener(new CacheChangeListener(this));
        
        if (downloaderReceiver == null) {
            // Downloader progress, completion, cancel and error broadcasts all go to one receiver,
            // which turns them into cache status changes.
            IntentFilter filter = new IntentFilter("com.briravia.mignon2019.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.briravia.mignon2019.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.briravia.mignon2019.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.briravia.mignon2019.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.briravia.mignon2019.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.briravia.mignon2019.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.briravia.mignon2019.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Save state is reset when the receiver is registered, so no in-progress name from
                // before registration can block or match a result.
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.briravia.mignon2019.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.briravia.mignon2019.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.briravia.mignon2019.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) on, a receiver registered at runtime must say whether it is exported;
     * RECEIVER_NOT_EXPORTED keeps out broadcasts sent by other apps. Older versions use the
     * two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Receivers are unregistered first so that no late saver or loader result can change state
     * during teardown.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Must run before cache is set to null, because saveCache does nothing without a cache;
        // savingFile was just cleared, so the same-name check cannot block this save. With an
        // empty currentFile nothing is saved.
        saveCache(currentFile);
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }
    
    /**
     * START and SET_ITEM actions are accepted but do nothing here. START_NOT_STICKY tells the
     * system not to recreate the service with a null intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.briravia.mignon2019.AudioCache.action.START")) {
        }
        else {
            if (action.equals("com.briravia.mignon2019.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.briravia.mignon2019.extra.FILENAME");
                // A SAVE_CACHE intent with no FILENAME extra, or an empty one, saves to
                // com.briravia.mignon2019_cache.dat; LOAD_CACHE below uses the same fallback.
                if (fileName == null || fileName.length() == 0)
                    fileName = "com.briravia.mignon2019_cache.dat";
                saveCache(fileName);
            }
            else if (action.equals("com.briravia.mignon2019.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.briravia.mignon2019.extra.FILENAME");
                if (fileName == null || fileName.length() == 0)
                    fileName = "com.briravia.mignon2019_cache.dat";
                loadCache(fileName);
            }
            else if (action.equals("com.briravia.mignon2019.AudioCache.action.SET_ITEM")) {
            }
            else if (action.equals("com.briravia.mignon2019.AudioCache.action.DOWNLOAD")) {
                // The boolean result of startDownload is dropped on this path; outcomes reach
                // clients through broadcasts.
                startDownload(intent.getStringExtra("com.briravia.mignon2019.extra.FROM_URI"),
                        intent.getBooleanExtra("com.briravia.mignon2019.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.briravia.mignon2019.extra.AUTOPLAY", false));
            }
            else if (action.equals("com.briravia.mignon2019.AudioCache.action.DELETE")) {
                deleteItem(intent.getStringExtra("com.briravia.mignon2019.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    
    /**
     * Returns CacheItem.empty() after onDestroy has set cache to null; the getters below fall back
     * the same way to empty strings, NONE or false.
     */
    @Override
    public final CacheItem getItem(String name) {
        return cache != null ? cache.getItem(name) : CacheItem.empty();
    }
    
    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }
    
    /**
     * Sends the whole map, cast to AudioCacheMap, as a parcelable extra to AudioCacheSaver. A save
     * for a different name while one is running overwrites savingFile, so the earlier save's
     * result no longer matches and the receiver ignores it.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.briravia.mignon2019.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                intent.putExtra("com.briravia.mignon2019.extra.FILENAME", fileName);
                saving = true;
                savingFile = fileName;
                startService(intent);
            }
        }
    }
    
    /**
     * Only the file name is sent; the loaded map comes back in the LOADED broadcast. Clearing
     * pendingFile when it is the file now being loaded stops the saver receiver from starting the
     * same load a second time.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.briravia.mignon2019.extra.FILENAME", fileName);
                loading = true;
                loadingFile = fileName;
                startService(intent);
                if (fileName.equals(pendingFile))
                    pendingFile = "";
            }
        }
    }
    
    @Override
    public final void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }
    
    /**
     * Three cases, for example with currentFile "a.dat": a request for "b.dat" sets pendingFile to
     * "b.dat" and saves "a.dat", and the load of "b.dat" starts when the saver reports; a request
     * for "a.dat" just clears any pending switch. With no current file the load starts at once
     * without a save.
     */
    public final void requestFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (currentFile == null || currentFile.length() == 0)
                loadCache(fileName);
            else if (!fileName.equals(currentFile)) {
                pendingFile = fileName;
                saveCache(currentFile);
            }
            else
                pendingFile = "";
        }
    }
    
    /**
     * The setters forward to the cache and do nothing when it is null.
     */
    @Override
    public final void setItemSize(String name, int size) {
        if (cache != null)
            cache.setItemSize(name, size);
    }

    @Override
    public final void setItemSizeAndStatus(String name, int size,
            CacheStatus status) {
        if (cache != null)
            cache.setItemSizeAndStatus(name, size, status);
    }
    
    @Override
    public final void setStatus(String name, CacheStatus status) {
        if (cache != null)
            cache.setStatus(name, status);
    }

    @Override
    public final void setFilePath(String name, String path) {
        if (cache != null)
            cache.setFilePath(name, path);
    }

    /**
     * The broadcast methods resend results under AudioCache actions with CATEGORY_DEFAULT and the
     * same extra keys the downloader uses, so clients listen to this service and not to the worker
     * services.
     */
    final void broadcastDownloaded(String from, String to, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.briravia.mignon2019.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.mignon2019.extra.FROM_URI", from);
        intent.putExtra("com.briravia.mignon2019.extra.TO_PATH", to);
        intent.putExtra("com.briravia.mignon2019.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }
    
    final void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.briravia.mignon2019.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.mignon2019.extra.FROM_URI", from);
        intent.putExtra("com.briravia.mignon2019.extra.TO_PATH", to);
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String file, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.briravia.mignon2019.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name string, so a receiver can rebuild it with
        // CacheStatus.valueOf.
        intent.putExtra("com.briravia.mignon2019.extra.STATUS", status.name());
        intent.putExtra("com.briravia.mignon2019.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.briravia.mignon2019.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.mignon2019.extra.FROM_URI", from);
        intent.putExtra("com.briravia.mignon2019.extra.TO_PATH", to);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.briravia.mignon2019.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.mignon2019.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.briravia.mignon2019.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.mignon2019.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.briravia.mignon2019.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.mignon2019.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * All three error broadcasts share one action; clients tell them apart by extras: this one
     * carries ERROR_MESSAGE, the file variant only FILE, and the generic variant an empty FILE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.briravia.mignon2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.mignon2019.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.briravia.mignon2019.extra.FILE", file);
        sendBroadcast(intent);
    }
    
    final void broadcastFileError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.briravia.mignon2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.mignon2019.extra.FILE", file);
        sendBroadcast(intent);
    }
    
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.briravia.mignon2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.mignon2019.extra.FILE", "");
        sendBroadcast(intent);
    }
    
    @Override
    public final String getFilePath(String name) {
        return cache != null ? cache.getFilePath(name) : "";
    }

    @Override
    public final String getTempPath(String name) {
        return cache != null ? cache.getTempPath(name) : "";
    }

    @Override
    public final CacheStatus getStatus(String name) {
        return cache != null ? cache.getStatus(name) : CacheStatus.NONE;
    }
    
    @Override
    public final void setItemFlag(String name, boolean cached) {
        if (cache != null)
            cache.setItemFlag(name, cached);
    }

    /**
     * Returns true when the file is already present or a download was handed to FileDownloader,
     * and false for no cache, an empty URI or no network. An item that is marked cached but whose
     * file is gone falls through to a new download.
     */
    public final boolean startDownload(String from, boolean overwrite, boolean autoPlay) {
        if (cache == null || from == null || from.length() <= 0)
            return false;
        if (!overwrite && cache.isCached(from)) {
            String toPath = cache.getFilePath(from);
            File file = new File(toPath);
            if (file.exists()) {
                // The already-cached path needs no network: it marks the item READY and sends
                // ALREADY_IN_CACHE with the stored path and the autoplay flag.
                cache.setStatus(from, CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.briravia.mignon2019.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.briravia.mignon2019.extra.FROM_URI", from);
                intent.putExtra("com.briravia.mignon2019.extra.TO_PATH", toPath);
                intent.putExtra("com.briravia.mignon2019.extra.AUTOPLAY", autoPlay);
                sendBroadcast(intent);
                return true;
            }
        }
        if (NetworkChecker.isAvailable()) {
            // QUEUED is set before the request goes out; FileDownloader's DOWNLOADING and
            // DOWNLOADED broadcasts move the status on through the downloader receiver.
            cache.setStatus(from, CacheStatus.QUEUED);
            File file = new File(cache.getCachePath());
            // Creates the cache directory and any missing parents so the downloader can write the
            // file.
            file.mkdirs();
            String tempPath = cache.getTempPath(from);
            // The item's path is pointed at the temp path before the request is built, so the
            // TO_PATH extra read back from the cache is that temp path.
            cache.setFilePath(from, tempPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.briravia.mignon2019.extra.FROM_URI", from);
            intent.putExtra("com.briravia.mignon2019.extra.TO_PATH", cache.getFilePath(from));
            intent.putExtra("com.briravia.mignon2019.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.briravia.mignon2019.extra.AUTOPLAY", autoPlay);
            intent.putExtra("com.briravia.mignon2019.extra.OVERWRITE", false);
            ArrayList<String> mimeTypes = new ArrayList<String>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.briravia.mignon2019.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(intent);
            return true;
        }
        return false;
    }
    
    /**
     * Only a DOWNLOADING item gets a CANCEL action sent to FileDownloader; any status other than
     * QUEUED or DOWNLOADING does nothing either.
     */
    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0)
            return;
        CacheStatus status = cache.getStatus(uri);
        if (status == CacheStatus.QUEUED) {
            // a queued download is left alone
        }
        else if (status == CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.briravia.mignon2019.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
            intent.putExtra("com.briravia.mignon2019.extra.FROM_URI", uri);
            startService(intent);
        }
    }

    /**
     * Returns true for any cached item once the cache, URI and network checks pass, even when the
     * stored path is empty and nothing is changed. An existing file is removed asynchronously by
     * FileDeleteTask, whose callback gets the URI and path; a missing file is handled at once by
     * clearing the cached flag and setting READY.
     */
    public final boolean deleteItem(String uri) {
        boolean deleted = false;
        if (cache == null || uri == null || uri.length() <= 0 || !NetworkChecker.isAvailable())
            return deleted;
        if (cache.isCached(uri)) {
            deleted = true;
            String toPath = cache.getFilePath(uri);
            if (toPath != null && toPath.length() > 0) {
                File file = new File(toPath);
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback(this, uri, toPath));
                    task.execute(toPath);
                }
                else {
                    cache.setItemFlag(uri, false);
                    cache.setStatus(uri, CacheStatus.READY);
                }
            }
        }
        return deleted;
    }

    @Override
    public final boolean hasItem(String uri) {
        return cache != null ? cache.hasItem(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final String getItemName(String uri) {
        return cache != null ? cache.getItemName(uri) : "";
    }

    /**
     * Turns downloader broadcasts into cache status changes, ignoring any URI the current map has
     * no item for: DOWNLOADING and DOWNLOADED are also re-broadcast, CANCELLED only updates
     * status, and ERROR sets status and sends an error broadcast.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver{
        final AudioCacheService service;
        public FileDownloaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briravia.mignon2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.briravia.mignon2019.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                    String toPath = intent.getStringExtra("com.briravia.mignon2019.extra.TO_PATH");
                    service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(uri, toPath);
                }
            }
            // This chain starts a new if rather than an else-if, but a DOWNLOADING action matches
            // none of its tests, so one branch runs per broadcast.
            if ("com.briravia.mignon2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String toPath;
                boolean autoPlay;
                String uri = intent.getStringExtra("com.briravia.mignon2019.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                    toPath = intent.getStringExtra("com.briravia.mignon2019.extra.TO_PATH");
                    // The cached flag is set before the status changes, so a listener reacting to
                    // DOWNLOADED already sees the item as cached.
                    service.cache.setItemFlag(uri, true);
                    service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
                    autoPlay = intent.getBooleanExtra("com.briravia.mignon2019.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(uri, toPath, autoPlay);
                }
            } else if ("com.briravia.mignon2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.briravia.mignon2019.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && service.cache.hasItem(uri))
                    service.cache.setStatus(uri, CacheStatus.CANCELLED);
            } else if ("com.briravia.mignon2019.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.briravia.mignon2019.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                    service.cache.setStatus(uri, CacheStatus.ERROR);
                    // A non-empty message goes out through broadcastFileError; otherwise a generic
                    // error with an empty FILE is sent.
                    String errorMessage = intent.getStringExtra("com.briravia.mignon2019.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        service.broadcastFileError(errorMessage);
                    else
                        service.broadcastGenericError();
                }
            }
        }
    }

    /**
     * Handles only results whose FILENAME equals savingFile. All three outcomes clear the save
     * state and then start loading any pending file, so a failed or cancelled save still lets the
     * requested switch go ahead.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;
        public AudioCacheSaverReceiver(
                AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briravia.mignon2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.briravia.mignon2019.extra.FILENAME");
                if (fileName != null && fileName.equals(service.savingFile)) {
                    service.broadcastSaved(fileName);
                    service.saving = false;
                    service.savingFile = "";
                    // Example: after requestFile("b.dat") while "a.dat" was current, SAVED for
                    // "a.dat" arrives here and starts loadCache("b.dat").
                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            }
            else if ("com.briravia.mignon2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.briravia.mignon2019.extra.FILENAME");
                if (fileName != null && fileName.equals(service.savingFile)) {
                    service.broadcastCancelled(fileName);
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            }
            else if ("com.briravia.mignon2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.briravia.mignon2019.extra.FILENAME");
                if (fileName != null && fileName.equals(service.savingFile)) {
                    service.broadcastGenericError();
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles only results whose FILENAME equals loadingFile. On CANCELLED or ERROR the old map
     * and currentFile stay as they were.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;
        public AudioCacheLoaderReceiver(
                AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briravia.mignon2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.briravia.mignon2019.extra.FILENAME");
                if (fileName != null && fileName.equals(service.loadingFile)) {
                    service.currentFile = fileName;
                    // The service's map is replaced by the one parceled into the broadcast, so
                    // items changed in memory after the load started are not kept.
                    service.cache = (AudioCacheMap)intent.getParcelableExtra("com.briravia.mignon2019.extra.AUDIO_CACHE");
                    if (fileName.equals(service.pendingFile))
                        service.pendingFile = "";
                    // The newly loaded map gets a CacheLoadListener, not the CacheChangeListener
                    // attached in onCreate.
                    service.cache.setListener(new CacheLoadListener(this));
                    service.broadcastLoaded(fileName);
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
            else if ("com.briravia.mignon2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.briravia.mignon2019.extra.FILENAME");
                if (fileName != null && fileName.equals(service.loadingFile)) {
                    service.broadcastCancelled(fileName);
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
            else if ("com.briravia.mignon2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.briravia.mignon2019.extra.FILENAME");
                if (fileName != null && fileName.equals(service.loadingFile)) {
                    service.broadcastGenericError();
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
        }
    }
}

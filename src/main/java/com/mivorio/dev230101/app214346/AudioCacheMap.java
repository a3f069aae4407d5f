package com.mivorio.dev230101.app214346;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries of remote sounds, by uri. It holds at most capacity entries: past that the
 * least recently used entry is dropped, and its downloaded file is deleted and reported to the
 * deleteListener. Every status change is told to the statusListener. The methods may be called
 * from any thread; the listeners are called outside the map's lock.
 */
public class AudioCacheMap {
    /**
     * Told of each downloaded file that the map deleted when it dropped the file's entry.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * The shared map that stands for no map; AudioCacheService replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;

    /**
     * In access order, so the first entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Takes every entry of other into this map, replacing an entry of the same uri: the entries of
     * other are the newer ones. The listeners of this map stay.
     */
    public final void merge(AudioCacheMap other) {
        List<String> otherKeys = new ArrayList<>();
        List<CacheItem> otherItems = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                otherKeys.add(entry.getKey());
                otherItems.add(new CacheItem(entry.getValue()));
            }
        }

        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            for (int i = 0; i < otherKeys.size(); i++) {
                items.put(otherKeys.get(i), otherItems.get(i));
            }
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    public final void setProgress(String key, int progress) {
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            itemFor(key).progress = progress;
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    public final void setProgress(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setState(key, status);
    }

    public final void setState(String key, CacheItem.Status status) {
        boolean changed;
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            CacheItem item = itemFor(key);
            changed = item.state != status;
            item.state = status;
            dropped = trim();
        }
        deleteFiles(dropped);
        if (changed) {
            notifyStatus(key, status);
        }
    }

    /**
     * The entry's status, NONE for an uri with no entry.
     */
    public final synchronized CacheItem.Status getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.Status.NONE;
    }

    /**
     * Sets whether the entry's file is downloaded.
     */
    public final void setCached(String key, boolean downloaded) {
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            itemFor(key).downloaded = downloaded;
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    public final synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public final synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the entry, or CacheItem.empty() for an uri with no entry.
     */
    public final synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * A file name for the download of uri, the same for the same uri: a name-based UUID of the
     * uri, with the uri's file extension when it has one. Example: ".../bell.mp3" gives
     * "5d1e...-....mp3".
     */
    public final String createFileName(String uri) {
        String name = UUID.nameUUIDFromBytes(uri.getBytes(UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (extension != null && extension.length() > 0) {
            name = name + "." + extension;
        }
        return name;
    }

    public final void setFileName(String key, String fileName) {
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            itemFor(key).localFileName = fileName;
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    /**
     * The entry's file name in the cache folder, "" when it has none.
     */
    public final synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.localFileName != null ? item.localFileName : "";
    }

    /**
     * The absolute path of the entry's file in the cache folder, "" when it has no file name.
     */
    public final String getFilePath(String key) {
        String fileName = getFileName(key);
        if (fileName.length() <= 0) {
            return "";
        }
        return new File(getCachePath(), fileName).getAbsolutePath();
    }

    /**
     * The folder of the downloaded files: "audio" in the app's cache folder on external storage.
     */
    public final String getCachePath() {
        File cacheDir = MivorioApplication.getContext().getExternalCacheDir();
        return new File(cacheDir, "audio").getAbsolutePath();
    }

    /**
     * Writes the entries to the app's private file of that name, least recently used first, as
     * JSON: {"items":[{"key":uri,"state":"DOWNLOADED","downloaded":true,"file":name,"progress":0}, ...]}.
     */
    public final void save(Context context, String filename) throws IOException {
        String text;
        try {
            JSONArray array = new JSONArray();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject object = new JSONObject();
                    object.put("key", entry.getKey());
                    object.put("state", item.state.name());
                    object.put("downloaded", item.downloaded);
                    object.put("file", item.localFileName);
                    object.put("progress", item.progress);
                    array.put(object);
                }
            }
            text = new JSONObject().put("items", array).toString();
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes(UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map that save wrote to the app's private file of that name. The new map has no
     * listeners. A missing file gives a FileNotFoundException, a text that is not such a map an
     * IOException.
     */
    public static AudioCacheMap load(Context context, String filename, int capacity) throws IOException {
        String text = Playlist.PlaylistFile.readText(context.openFileInput(filename));

        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONObject(text).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.state = CacheItem.Status.valueOf(object.getString("state"));
                item.downloaded = object.getBoolean("downloaded");
                item.localFileName = object.getString("file");
                item.progress = object.getInt("progress");
                map.items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
        map.trim();
        return map;
    }

    /**
     * The entry of key, added when missing. Called with the lock held.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Drops the least recently used entries past the capacity and returns them. Called with the
     * lock held.
     */
    private List<Map.Entry<String, CacheItem>> trim() {
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            dropped.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue()));
            iterator.remove();
        }
        return dropped;
    }

    /**
     * Deletes the downloaded files of dropped entries and reports each to the deleteListener. A
     * file that is already gone counts as deleted.
     */
    private void deleteFiles(List<Map.Entry<String, CacheItem>> dropped) {
        for (Map.Entry<String, CacheItem> entry : dropped) {
            CacheItem item = entry.getValue();
            if (item.downloaded && item.localFileName != null && item.localFileName.length() > 0) {
                File file = new File(getCachePath(), item.localFileName);
                boolean success = file.delete() || !file.exists();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(entry.getKey(), file.getAbsolutePath(), success);
                }
            }
        }
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }
}

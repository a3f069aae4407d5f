package com.mivorio.dev230101.app214346;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The soundboard's list of sounds, the one that is current and how playback moves through them.
 * Built from the resource arrays by a Builder, expanded by a PlaylistExpander, and kept between
 * runs in a JSON file by a PlaylistFile.
 */
public class Playlist {

    public enum SortMode {
        MANUAL
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Whether the user asked for the move (a tap on next) or playback reached the end of an item.
     */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    public String id;
    public String title;
    public String name;
    /**
     * The asset folder that holds the files of the asset items.
     */
    public String folder;
    public String artist;
    public String artwork;
    public String album;
    public String genre;
    public SortMode sortMode;
    public ShuffleMode shuffleMode;
    public List<Integer> shuffleOrder;
    public RepeatMode repeatMode;
    public Builder.Source sourceType;
    public List<AudioItem> items;
    public String ownerClassName;
    public int playbackPosition;

    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * A playlist with everything that the loaded file held. The context is taken for the callers'
     * sake; a playlist read from a file needs nothing from it.
     */
    public Playlist(PlaylistFile loaded, Context context) {
        Playlist source = loaded.playlist;
        id = source.id;
        title = source.title;
        name = source.name;
        folder = source.folder;
        artist = source.artist;
        artwork = source.artwork;
        album = source.album;
        genre = source.genre;
        sortMode = source.sortMode;
        shuffleMode = source.shuffleMode;
        shuffleOrder = source.shuffleOrder;
        repeatMode = source.repeatMode;
        sourceType = source.sourceType;
        items = source.items;
        ownerClassName = source.ownerClassName;
        playbackPosition = source.playbackPosition;
        currentIndex = source.currentIndex;
    }

    /**
     * Playlist keeps no static state that needs setting up before playlists are compared; callers
     * may call this at any time.
     */
    public static void ensureInitialized() {
    }

    /**
     * Whether this app's playlist is expanded in the background and kept in a file (the
     * playlist_expandable resource), rather than built from the resource arrays at once.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * The item at index, or null when there is none there.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The uri of the item at index, or null when there is none there.
     */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The index of the current item, -1 when there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * The current item, or null when there is none.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next item and answers whether the current index moved on (or, under ONE_TRACK
     * at the end of an item, stays to play it again). Past the last item it goes back to the first
     * only under ALL_TRACKS; otherwise it stays at the end and answers false.
     */
    public boolean next(AdvanceMode advanceMode) {
        if (size() == 0) {
            return false;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && advanceMode == AdvanceMode.AUTOMATIC
                && isValidIndex(currentIndex)) {
            return true;
        }
        int nextIndex = currentIndex + 1;
        if (nextIndex >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            nextIndex = 0;
        }
        currentIndex = nextIndex;
        return true;
    }

    /**
     * Moves to the previous item and answers whether the current index moved. Before the first
     * item it goes to the last only under ALL_TRACKS; otherwise it stays and answers false.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        int previousIndex = currentIndex - 1;
        if (previousIndex < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            previousIndex = size() - 1;
        }
        currentIndex = previousIndex;
        return true;
    }

    /**
     * Whether other is this same playlist, perhaps in another state: both have the same id.
     */
    public boolean isSamePlaylist(Playlist other) {
        if (other == null) {
            return false;
        }
        return id == null ? other.id == null : id.equals(other.id);
    }

    /**
     * Makes a playlist from the four track arrays of the resources and the modes in force.
     */
    public static class Builder {

        /**
         * Where the tracks came from.
         */
        public enum Source {
            RESOURCES
        }

        /**
         * The asset folder of the files; it becomes the playlist's folder.
         */
        public String path;
        public Source source;
        public SortMode sortMode = SortMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        // Set by a PlaylistExpander, which carries these over from the playlist it expands.
        private String id;
        private String title;
        private String artist;
        private String artwork;
        private String album;
        private String genre;

        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The context is taken for the callers' sake; building from arrays needs nothing from it.
         */
        public Builder(Context context) {
        }

        private Builder() {
        }

        /**
         * Takes one item per file: its file name as uri, the title, the description and the type
         * named at the same index of the other arrays. Replaces any tracks set before.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions,
                              String[] types) {
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(createItem(files, titles, descriptions, types, i));
            }
        }

        private static AudioItem createItem(String[] files, String[] titles,
                                            String[] descriptions, String[] types, int i) {
            return new AudioItem(files[i], titles[i], descriptions[i],
                    AudioItem.Type.valueOf(types[i]));
        }

        /**
         * The playlist of the tracks set. Its id is made of the owner class name and the path
         * (unless it expands a playlist, whose id it keeps); the first item is current.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : ownerClassName + "/" + path;
            playlist.title = title;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.album = album;
            playlist.genre = genre;
            playlist.folder = path;
            playlist.sortMode = sortMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.sourceType = source;
            playlist.ownerClassName = ownerClassName;
            playlist.items = new ArrayList<>(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }
    }

    /**
     * A playlist kept as a JSON file in the app's private files. Loading reads the file into a
     * playlist (the Playlist(PlaylistFile, Context) constructor takes it); saving writes the
     * playlist given with the time of the save.
     */
    public static class PlaylistFile {

        public enum LoadMode {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * Set from the main thread to cancel a load.
         */
        public volatile LoadMode state = LoadMode.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadMode.CANCELLED;
        }

        /**
         * Reads the named file. Nothing is taken when the load was cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException                   when it cannot be read or holds no playlist
         */
        public void load(Context context, String name) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadMode.RUNNING;
            try {
                String text = readText(context.openFileInput(name));
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
            } catch (IOException e) {
                state = LoadMode.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadMode.FAILED;
                throw new IOException("No playlist in " + name, e);
            }
            state = LoadMode.DONE;
        }

        /**
         * Writes the playlist to the named file, stamped with the time of the save.
         */
        public void save(Context context, String name) throws IOException {
            state = LoadMode.RUNNING;
            long now = System.currentTimeMillis();
            try {
                JSONObject json = toJson(playlist);
                json.put("timestamp", now);
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                state = LoadMode.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoadMode.FAILED;
                throw new IOException("Cannot write the playlist to " + name, e);
            }
            timestamp = now;
            state = LoadMode.DONE;
        }

        /**
         * The whole stream as UTF-8 text; the stream is closed.
         */
        static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("artist", playlist.artist);
            json.put("artwork", playlist.artwork);
            json.put("album", playlist.album);
            json.put("genre", playlist.genre);
            json.put("sortMode", nameOf(playlist.sortMode));
            json.put("shuffleMode", nameOf(playlist.shuffleMode));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            json.put("sourceType", nameOf(playlist.sourceType));
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.items.get(i);
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("uri", item.uri);
                jsonItem.put("title", item.title);
                jsonItem.put("description", item.description);
                jsonItem.put("album", item.album);
                jsonItem.put("artist", item.artist);
                jsonItem.put("year", item.year);
                jsonItem.put("type", nameOf(item.type));
                items.put(jsonItem);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.title = string(json, "title");
            playlist.name = string(json, "name");
            playlist.folder = string(json, "folder");
            playlist.artist = string(json, "artist");
            playlist.artwork = string(json, "artwork");
            playlist.album = string(json, "album");
            playlist.genre = string(json, "genre");
            String sortMode = string(json, "sortMode");
            playlist.sortMode = sortMode != null ? SortMode.valueOf(sortMode) : null;
            String shuffleMode = string(json, "shuffleMode");
            playlist.shuffleMode = shuffleMode != null ? ShuffleMode.valueOf(shuffleMode) : null;
            String repeatMode = string(json, "repeatMode");
            playlist.repeatMode = repeatMode != null ? RepeatMode.valueOf(repeatMode) : null;
            String sourceType = string(json, "sourceType");
            playlist.sourceType = sourceType != null ? Builder.Source.valueOf(sourceType) : null;
            playlist.ownerClassName = string(json, "ownerClassName");
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            playlist.items = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject jsonItem = items.getJSONObject(i);
                String type = string(jsonItem, "type");
                AudioItem item = new AudioItem(string(jsonItem, "uri"), string(jsonItem, "title"),
                        string(jsonItem, "description"),
                        type != null ? AudioItem.Type.valueOf(type) : null);
                item.album = string(jsonItem, "album");
                item.artist = string(jsonItem, "artist");
                item.year = string(jsonItem, "year");
                playlist.items.add(item);
            }
            return playlist;
        }

        private static String nameOf(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        /**
         * The string under key; null where the playlist had none (put leaves null values out).
         */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.has(key) ? json.getString(key) : null;
        }
    }

    /**
     * Makes the items of a playlist from the four track arrays, item by item, so that a cancel
     * stops it part way. The playlist it returns keeps the id, title, artist, artwork, album and
     * genre of the playlist expanded.
     */
    public static class PlaylistExpander {

        public enum ExpandMode {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * Set from the main thread by cancel().
         */
        public volatile ExpandMode state = ExpandMode.PENDING;
        public String artist;
        public String artwork;
        public String album;
        public String genre;

        private final String id;
        private final String title;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * A builder holding one item per file (fewer when cancelled part way).
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions,
                              String[] types) {
            Builder builder = new Builder();
            builder.id = id;
            builder.title = title;
            builder.artist = artist;
            builder.artwork = artwork;
            builder.album = album;
            builder.genre = genre;
            if (isCancelled()) {
                return builder;
            }
            state = ExpandMode.RUNNING;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return builder;
                }
                builder.items.add(Builder.createItem(files, titles, descriptions, types, i));
            }
            if (!isCancelled()) {
                state = ExpandMode.DONE;
            }
            return builder;
        }

        public void cancel() {
            state = ExpandMode.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandMode.CANCELLED;
        }
    }
}

package com.lantavel.eminembestsongtop;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A section's tracks, with the index of the current one, a play order and the shuffle and repeat
 * modes. Built from the section's resource arrays by PlaylistBuilder (on the screen) or by
 * PlaylistExpander (in a playlist manager), and kept in the app's internal storage by
 * PlaylistLoader.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the listener asked for the next track; COMPLETED: the current track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    /** The asset folder that asset tracks are in; null or empty for the assets' root. */
    public String folder;
    /** The screen that shows this playlist. */
    public String className;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state the screen last saw for this playlist. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Item indexes in play order. */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current track. next() then starts at play position 0, since order.indexOf(-1) is
     * -1.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        for (AudioItem item : tracks) {
            // The index is added before the item, so it equals the item's position: order starts
            // as 0, 1, 2, ...
            order.add(items.size());
            items.add(item);
        }
    }

    /** Whether the section's arrays hold a list of tracks, which a playlist manager expands. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array. valueOf throws IllegalArgumentException for a name that is
        // no TrackType constant.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before a screen compares its playlist with the service's; this model keeps no shared state to check. */
    public static void checkConsistency() {
    }

    private static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        // The other three arrays are read at index i, so each must be at least as long as files,
        // or ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(trackTypes[i])));
        }
        return tracks;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked; getCurrentItem gives null for an invalid index, and next() starts
        // over from play position 0.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    /** The key the audio cache knows the track at index by. */
    public String getTrackKey(int index) {
        return items.get(index).uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches the first item
            // without one.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, whichever instance or state. */
    public boolean matches(Playlist other) {
        // Two playlists with null ids match each other.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same instance. */
    public boolean matches(Object other) {
        // Overloads are chosen by the argument's static type: a Playlist argument always takes the
        // id comparison above, and only one typed Object lands here.
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares play order only, not the items.
        return other != null && order.equals(other.order);
    }

    public void shuffle() {
        // Only the play order moves. items and currentIndex stay, so the current track is kept.
        Collections.shuffle(order);
    }

    /**
     * Moves to the next track in play order. A track that ended is repeated in ONE_TRACK mode;
     * past the last track the order starts over in ALL_TRACKS mode or when the listener asked.
     *
     * @return false when playback has come to the end
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // currentIndex stays, so the caller replays the same track. A MANUAL advance skips this
        // and moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // A currentIndex that isn't in order gives -1, and so position 0.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // Only a completed track at the end stops playback. A MANUAL advance wraps to the
            // first track in any repeat mode.
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track in play order; before the first only in ALL_TRACKS mode. */
    public boolean previous() {
        // From currentIndex -1 this is -2, so previous() wraps only in ALL_TRACKS mode.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            // The isEmpty check keeps position from being -1 below.
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** The screen's builder: a playlist of the section's tracks as the arrays give them. */
    public static class PlaylistBuilder {
        public String key;
        public String className;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private List<AudioItem> tracks = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            // Replaces any tracks set before, so a second call keeps only its own.
            tracks = toItems(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
            return this;
        }

        public Playlist build() {
            // The builder's key becomes the playlist id; the title stays null.
            Playlist playlist = new Playlist(key, null, tracks);
            playlist.className = className;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffled once here; a SEQUENTIAL build keeps the arrays' order.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /** Reads and writes a playlist as JSON in the app's internal storage. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so a CANCELLED set from another thread is seen by the reading loop.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was last written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private void setState(LoaderState newState) {
            // A cancel that arrived meanwhile stays.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /** @throws java.io.FileNotFoundException when there is no such file */
        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // lastModified is 0 when the file no longer exists.
                timestamp = context.getFileStreamPath(filename).lastModified();
                // A cancelled load parses nothing and leaves json as it was.
                if (!isCancelled()) {
                    json = new JSONObject(bytes.toString("UTF-8"));
                }
                // setState keeps CANCELLED, so a cancelled load never reports FINISHED.
                setState(LoaderState.FINISHED);
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
        }

        private IOException failed(Exception e) {
            setState(LoaderState.FAILED);
            // Callers only see IOException; a JSONException becomes its cause.
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        public Playlist getPlaylist(Context context) throws IOException {
            try {
                // json is set only by a load that finished.
                JSONArray array = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    // optString with a null fallback gives null for a missing key. type is
                    // required: getString throws when it is missing, which ends as IOException.
                    tracks.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type"))));
                }
                // Only what save writes comes back. className, the shuffle and repeat modes and
                // the current index return at their defaults.
                Playlist result = new Playlist(json.optString("id", null), json.optString("title", null), tracks);
                result.creator = json.optString("creator", null);
                result.info = json.optString("info", null);
                result.annotation = json.optString("annotation", null);
                result.image = json.optString("image", null);
                return result;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                JSONArray tracks = new JSONArray();
                // Needs the constructor that takes a Playlist; playlist is null otherwise.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                // put with a null value removes the key, so null fields are left out of the file
                // and read back as null.
                JSONObject out = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("creator", playlist.creator).put("info", playlist.info)
                        .put("annotation", playlist.annotation).put("image", playlist.image).put("tracks", tracks);
                // MODE_PRIVATE replaces an earlier file of the same name. The document is built
                // before this, so a JSONException leaves that file as it was.
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                setState(LoaderState.FINISHED);
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
        }
    }

    /**
     * Builds a playlist from the section's four arrays, replacing each PLAYLIST entry with the
     * tracks that the M3U file at its URL lists. A listed track whose #EXTINF length is -1 is a
     * live stream, any other a remote file.
     */
    public static class PlaylistExpander {
        public String creator;
        public String info;
        public String annotation;
        public String image;
        private final String id;
        private final String title;
        /**
         * volatile so cancel() from another thread stops the reading loops.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before the call adds nothing and keeps CANCELLED.
            if (isCancelled()) {
                return this;
            }
            // Each call sets RUNNING again and adds to the same track list; build() checks the
            // state the last call left.
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                for (AudioItem entry : toItems(files, titles, descriptions, trackTypes)) {
                    if (isCancelled()) {
                        return this;
                    }
                    if (entry.type == AudioItem.TrackType.PLAYLIST) {
                        readList(entry);
                    } else {
                        tracks.add(entry);
                    }
                }
                if (!isCancelled()) {
                    state = PlaylistLoader.LoaderState.FINISHED;
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (!isCancelled()) {
                    state = PlaylistLoader.LoaderState.FAILED;
                }
            }
            return this;
        }

        private void readList(AudioItem entry) throws IOException {
            URL listUrl = new URL(entry.uri);
            BufferedReader reader = new BufferedReader(new InputStreamReader(listUrl.openStream(), "UTF-8"));
            try {
                String trackTitle = null;
                boolean live = false;
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:" is 8 characters. "#EXTINF:-1,Radio" is live, titled "Radio";
                        // "#EXTINF:215,Song" is remote, titled "Song". Without a comma the rest is
                        // the length and there is no title.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
                        trackTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        tracks.add(new AudioItem(new URL(listUrl, line).toString(), trackTitle != null ? trackTitle : entry.title,
                                entry.description, live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.REMOTE));
                        // An #EXTINF applies only to the next URL line.
                        trackTitle = null;
                        live = false;
                    }
                }
            } finally {
                reader.close();
            }
        }

        /** @return the playlist, or null when a list could not be read or expanding was cancelled */
        public Playlist build() {
            // Also null while pending or running, as when addTracks was never called.
            if (state != PlaylistLoader.LoaderState.FINISHED) {
                return null;
            }
            Playlist playlist = new Playlist(id, title, tracks);
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            return playlist;
        }
    }
}

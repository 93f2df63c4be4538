package com.VALLELIA.JennieSoloMp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks built from four parallel arrays (files, titles, descriptions, types), with the
 * track being played, the play order and the shuffle and repeat modes. Asset tracks live in the
 * playlist's folder among the app's assets.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** Why the playlist moves on: the user asked for the next track, or the last one ended. */
    public enum Advance { MANUAL, AUTOMATIC }

    public String playlistId = "";
    public String playlistOwnerId = "";
    public String folder = "";
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Null means no expand mode. It is saved and loaded only when set.
     */
    public ExpandMode expandMode;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * items and order have the same length, and order holds each item index exactly once.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** The play order: indices of the items, shuffled in SHUFFLE mode. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * The index stays -1 while there is no track. setCurrentIndex does not check the range; the
     * getters give null for an invalid index.
     */
    private int currentIndex = -1;

    /**
     * The arrays are kept as given, not copied. files sets the track count; the other arrays may
     * be shorter or null.
     */
    private Playlist(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {

        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            order.add(i);
        }
        if (!items.isEmpty()) currentIndex = 0;
    }

    private static String at(String[] values, int index) {

        // A null or short array gives "" for its missing entries.
        return values != null && index < values.length ? values[index] : "";
    }

    /**
     * True when the playlist is kept by its PlaylistManager (loaded, expanded, saved): when one of
     * its tracks is reached over the network.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {

        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        // A types array shorter than files gives "" types for the remaining files.
        for (int i = 0; i < files.length; i++) {
            if (new AudioItem(files[i], "", "", at(types, i)).isRemote()) return true;
        }
        return false;
    }

    /**
     * Called where a screen takes over the player's playlist. Every playlist is complete once
     * built or loaded, so there is nothing left to check.
     */
    public static void checkConsistency() {
    }

    public int size() {

        return items.size();
    }

    public boolean isValidIndex(int index) {

        return index >= 0 && index < items.size();
    }

    /** The track at the index, or null. */
    public AudioItem getItem(int index) {

        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {

        return currentIndex;
    }

    public void setCurrentIndex(int index) {

        currentIndex = index;
    }

    public AudioItem getCurrentItem() {

        return getItem(currentIndex);
    }

    /** True for the index of the current track. */
    public boolean isCurrentIndex(int index) {

        return isValidIndex(index) && index == currentIndex;
    }

    public String getTrackUri(int index) {

        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOfItem(AudioItem item) {

        for (int i = 0; i < items.size(); i++) {
            // Matching is done by isSameAs, while indexOfUri compares only the uri. The first
            // match wins.
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {

        for (int i = 0; i < items.size(); i++) {
            // The first match wins; a null uri argument matches nothing.
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /** True for a playlist with the same id: the same list, perhaps another copy of it. */
    public boolean isSamePlaylist(Playlist other) {

        return other != null && playlistId.equals(other.playlistId);
    }

    /** True for this very playlist object. */
    public boolean isIdenticalTo(Playlist other) {

        return other == this;
    }

    /** True for the same playlist in the same play order. */
    public boolean hasSameOrder(Playlist other) {

        // order is compared even in SEQUENTIAL mode, where playing does not use it.
        return isSamePlaylist(other) && order.equals(other.order);
    }

    /** Draws a new play order; the current track comes first. */
    public void shuffle() {

        // The current track is then moved to the front, so advance reaches every other track
        // before wrapping.
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf is needed here: remove(int) would remove by position, not by value.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private List<Integer> playOrder() {

        // SHUFFLE returns the stored list itself, not a copy. SEQUENTIAL builds 0..size-1 on each
        // call, leaving the shuffle intact for a return to SHUFFLE.
        if (shuffleMode == ShuffleMode.SHUFFLE) return order;
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) sequential.add(i);
        return sequential;
    }

    /**
     * Moves to the next track by the repeat and shuffle modes. At the end of a track, ONE_TRACK
     * repeats it; past the last track, ALL_TRACKS and a user's request start over.
     *
     * @return false when there is no next track
     */
    public boolean advance(Advance reason) {

        if (items.isEmpty()) return false;
        // Only an automatic advance repeats a track; a user's "next" moves on even in ONE_TRACK.
        if (reason == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> playOrder = playOrder();
        // When currentIndex is -1, indexOf gives -1, so position + 1 is 0 and the first track of
        // the play order is chosen.
        int position = playOrder.indexOf(currentIndex);
        if (position + 1 < playOrder.size()) {
            currentIndex = playOrder.get(position + 1);
            return true;
        }
        // With 3 tracks in order 0,1,2 and current 2, MANUAL goes to 0. AUTOMATIC with OFF returns
        // false and leaves current at 2.
        if (reason == Advance.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder.get(0);
            return true;
        }
        return false;
    }

    /** Moves to the previous track in the play order; before the first comes the last. */
    public void moveToPrevious() {

        if (items.isEmpty()) return;
        List<Integer> playOrder = playOrder();
        int position = playOrder.indexOf(currentIndex);
        // From the first track of 3 this moves to the last (index 2). A current index not in the
        // order (-1) also picks the last.
        currentIndex = playOrder.get(position > 0 ? position - 1 : playOrder.size() - 1);
    }

    /** Reads and writes a playlist file (JSON) of the app's files, with the time it was saved. */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Set from another thread to CANCELLED to stop a load or save. */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject loaded;

        public PlaylistLoader() {

            this(null);
        }

        public PlaylistLoader(Playlist playlist) {

            this.playlist = playlist;
        }

        public boolean isLoading() {

            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {

            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {

            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {

            return state == LoaderState.FAILED;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {

            state = LoaderState.LOADING;
            String text;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                // Cancellation is checked between reads. A cancelled load stops early, and loaded
                // and timestamp keep their old values.
                while ((read = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
                    bytes.write(buffer, 0, read);
                }
                text = bytes.toString("UTF-8");
            }
            finally {
                in.close();
            }
            // Partial text is dropped without parsing, and state stays CANCELLED.
            if (state == LoaderState.CANCELLED) return;
            try {
                loaded = new JSONObject(text);
                // A file without "savedAt" fails like malformed JSON.
                timestamp = loaded.getLong("savedAt");
                state = LoaderState.DONE;
            }
            catch (JSONException e) {
                // FAILED is set before throwing, so a caller watching state sees the failure too.
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        /** The playlist that load read. */
        public Playlist buildPlaylist(Context context) {

            // Needs a load that reached DONE first, since only that sets loaded.
            try {
                JSONArray tracks = loaded.getJSONArray("tracks");
                String[][] arrays = new String[4][tracks.length()];
                String[] keys = {"file", "title", "description", "type"};
                for (int i = 0; i < tracks.length(); i++) {
                    // optString gives "" for a missing key, so a track without a title still
                    // builds.
                    for (int k = 0; k < keys.length; k++) arrays[k][i] = tracks.getJSONObject(i).optString(keys[k]);
                }
                Playlist result = new Playlist(arrays[0], arrays[1], arrays[2], arrays[3]);
                result.playlistId = loaded.optString("playlistId");
                result.playlistOwnerId = loaded.optString("playlistOwnerId");
                result.folder = loaded.optString("folder");
                // An unknown mode name makes valueOf throw IllegalArgumentException, caught below
                // as a failed build.
                result.shuffleMode = ShuffleMode.valueOf(loaded.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                result.repeatMode = RepeatMode.valueOf(loaded.optString("repeatMode", RepeatMode.OFF.name()));
                if (loaded.has("expandMode")) result.expandMode = ExpandMode.valueOf(loaded.getString("expandMode"));
                // A stored index outside the tracks is ignored, keeping the constructor's 0, or -1
                // when there are no tracks.
                if (result.isValidIndex(loaded.optInt("currentIndex", -1))) result.currentIndex = loaded.getInt("currentIndex");
                return result;
            }
            catch (JSONException | IllegalArgumentException e) {
                // A malformed playlist is reported by null and FAILED, not by an exception.
                state = LoaderState.FAILED;
                return null;
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {

            // Needs the playlist given to the constructor; the no-argument loader can only load.
            state = LoaderState.SAVING;
            try {
                JSONObject json = new JSONObject();
                // savedAt becomes the loader's timestamp on the next load.
                json.put("savedAt", System.currentTimeMillis());
                json.put("playlistId", playlist.playlistId);
                json.put("playlistOwnerId", playlist.playlistOwnerId);
                json.put("folder", playlist.folder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                if (playlist.expandMode != null) json.put("expandMode", playlist.expandMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // These key names must match the ones buildPlaylist reads.
                    tracks.put(new JSONObject().put("file", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.getType()));
                }
                json.put("tracks", tracks);
                // A cancel before writing leaves any earlier file untouched and state CANCELLED.
                // Once writing starts, cancellation is no longer checked.
                if (state == LoaderState.CANCELLED) return;
                // MODE_PRIVATE replaces any existing file of this name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finally {
                    out.close();
                }
                state = LoaderState.DONE;
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unable to write playlist " + filename, e);
            }
        }
    }

    /** Builds a playlist from track arrays, adding tracks after the ones it was given. */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /** The playlist's folder among the assets; it also keys its storage. */
        public String storageKey = "";
        public String playlistId = "";
        public String playlistOwnerId = "";
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String[] files = new String[0];
        public String[] titles = new String[0];
        public String[] descriptions = new String[0];
        public String[] trackTypes = new String[0];

        /**
         * cancel may set this from another thread. Once CANCELLED, the state never changes back.
         */
        private volatile State state = State.PENDING;

        /** An expander for a screen's playlist; the screen's class owns it. */
        public PlaylistExpander(Context context) {

            // The owner id is the screen's class name, so every instance of one screen shares it.
            playlistOwnerId = context.getClass().getName();
        }

        public PlaylistExpander(String playlistId, String playlistOwnerId) {

            this.playlistId = playlistId;
            this.playlistOwnerId = playlistOwnerId;
        }

        public boolean isPending() {

            return state == State.PENDING;
        }

        public boolean isRunning() {

            return state == State.RUNNING;
        }

        public boolean isCancelled() {

            return state == State.CANCELLED;
        }

        public void cancel() {

            state = State.CANCELLED;
        }

        /** Adds the tracks of the four array resources. */
        public PlaylistExpander fromResources(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId,
                                              int typesArrayId) {

            return addTracks(context.getResources().getStringArray(filesArrayId), context.getResources().getStringArray(titlesArrayId),
                    context.getResources().getStringArray(descriptionsArrayId), context.getResources().getStringArray(typesArrayId));
        }

        /** Adds tracks after the ones the expander has. */
        public PlaylistExpander addTracks(String[] newFiles, String[] newTitles, String[] newDescriptions, String[] newTypes) {

            // After cancel, no more tracks are added, but build still returns the tracks added so
            // far.
            if (state == State.CANCELLED) return this;
            state = State.RUNNING;
            // Lengths follow files: the other arrays are cut or padded to match. With 2 files, 1
            // title, and 3 new files with 3 titles, the result has 5 titles, the second of them
            // "".
            int count = files.length;
            files = append(files, count, newFiles, newFiles.length);
            titles = append(titles, count, newTitles, newFiles.length);
            descriptions = append(descriptions, count, newDescriptions, newFiles.length);
            trackTypes = append(trackTypes, count, newTypes, newFiles.length);
            return this;
        }

        private static String[] append(String[] values, int count, String[] more, int moreCount) {

            // copyOf truncates longer arrays and pads shorter ones with null; the loop turns those
            // nulls into "". A null array counts as empty.
            String[] result = Arrays.copyOf(values == null ? new String[0] : values, count + moreCount);
            for (int i = 0; i < count + moreCount; i++) {
                if (i >= count) result[i] = at(more, i - count);
                else if (result[i] == null) result[i] = "";
            }
            return result;
        }

        public Playlist build() {

            Playlist playlist = new Playlist(files, titles, descriptions, trackTypes);
            playlist.playlistId = playlistId;
            playlist.playlistOwnerId = playlistOwnerId;
            playlist.folder = storageKey;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The constructor made track 0 current, so a shuffled build plays track 0 first.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            if (state != State.CANCELLED) state = State.DONE;
            return playlist;
        }
    }
}

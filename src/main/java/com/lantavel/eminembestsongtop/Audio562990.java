/*
 * Supplies AudioActivity's section hooks, so the shared screen logic runs with this section's
 * name, title, arrays, row layout, manager service and helpers.
 */
package com.lantavel.eminembestsongtop;

import android.app.IntentService;

/**
 * The screen of the section that Audio562990_PlaylistManager keeps: AudioActivity's screen with
 * this section's arrays, manager and track-info helpers (Audio562990_MetadataListener,
 * _PlaylistInfoListener, _TrackInfoFallback and _ErrorToast).
 */
public class Audio562990 extends AudioActivity {

    @Override
    protected String getSection() {
        // The section name builds the manager prefix
        // com.lantavel.eminembestsongtop.Audio562990.PlaylistManager., the saved file
        // Audio562990_playlist.json and the playlist key Audio562990/playlist.
        return "Audio562990";
    }

    @Override
    protected int getTitleResId() {
        return R.string.Audio562990_activity_title;
    }

    @Override
    protected int[] getTrackArrays() {
        // Order matters: AudioActivity reads index 0 as files, 1 as titles, 2 as descriptions and
        // 3 as types, both when building and when expanding.
        return new int[] {R.array.Audio562990_track_files, R.array.Audio562990_track_titles,
                R.array.Audio562990_track_descriptions, R.array.Audio562990_track_types};
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_audio562990;
    }

    @Override
    protected Class<? extends IntentService> getManagerClass() {
        return Audio562990_PlaylistManager.class;
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        return Audio562990_PlaylistManager.readStatus(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The manager's shared playlist is read after its loaded or expanded broadcasts, and
        // written before a save or expand request.
        return Audio562990_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio562990_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected MetadataFetchTask.DownloadListener newMetadataListener(AudioItem item) {
        return new Audio562990_MetadataListener(this, item);
    }

    @Override
    protected ResultListener newResultListener(AudioItem item) {
        return new Audio562990_PlaylistInfoListener(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Audio562990_TrackInfoFallback(this, item);
    }

    @Override
    protected Runnable newErrorToast() {
        return new Audio562990_ErrorToast(this);
    }
}

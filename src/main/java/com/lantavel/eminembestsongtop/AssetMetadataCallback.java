package com.lantavel.eminembestsongtop;

/**
 * Shows the tags read from an asset or remote track in the Audio563034 screen's track info dialog,
 * the item's own title when the track has none.
 */
final class AssetMetadataCallback implements TrackInfoTask.Listener {
    final Audio563034 activity;
    final AudioItem item;

    AssetMetadataCallback(Audio563034 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(String title, String album, String artist, String year) {
        // The fallback and the task are dropped before the dialogs change, so only this result
        // fills dialog 2.
        activity.removeTrackInfoFallback();
        activity.trackInfoTask = null;
        activity.gettingTrackItem = null;
        activity.removeDialog(3);
        // A null or empty tag title falls back to the item's title. Album, artist and year are
        // kept as given, null included.
        activity.trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
        activity.trackInfoAlbum = album;
        activity.trackInfoArtist = artist;
        activity.trackInfoYear = year;
        // Cleared so that no value from an earlier track remains.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Each new info dialog starts scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

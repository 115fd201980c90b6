package com.lantavel.eminembestsongtop;

final class Audio562302$17 implements ResultListener {
    final Audio562302       this$0;
    final AudioItem           val$item;

    Audio562302$17(Audio562302 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    /**
     * Fills the track-info fields from the lookup, with empty text when info is null, and replaces
     * dialog 3 with dialog 2.
     */
    @Override
    public final void onResult(PlaylistInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.infoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoYear = info.year;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        // Shoutcast text is always cleared, as the lookup gives none.
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.enableTrackInfoMenu();
        this.this$0.showingTrackInfo = true;
        this.this$0.endMetadataProgressDialog();
        this.this$0.showDialog(2);
    }
}

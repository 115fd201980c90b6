package com.lantavel.eminembestsongtop;

final class Audio562302$18 implements Runnable {
    final Audio562302         this$0;
    final AudioItem           val$item;

    Audio562302$18(Audio562302 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    /**
     * Same result as a null lookup in the ResultListener: title and description from the item,
     * other fields empty, dialog 3 replaced by dialog 2.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.endMetadataProgressDialog();
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.enableTrackInfoMenu();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

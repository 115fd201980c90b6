package com.lantavel.eminembestsongtop;

final class Audio562990$18 implements Runnable {
	final Audio562990 this$0;
	final AudioItem val$item;

	Audio562990$18(Audio562990 audio562990, AudioItem audioitem) {
		this$0 = audio562990;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// Same as the result path but with no metadata: only the item title and description are
		// shown.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.endMetadataProgressDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.enableTrackInfoMenu();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}

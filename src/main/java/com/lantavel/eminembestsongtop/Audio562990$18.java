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
		Audio562990.access$5300(this$0);
		Audio562990.access$5500(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoShoutcast = "";
		this$0.infoDescription = val$item.description;
		Audio562990.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}

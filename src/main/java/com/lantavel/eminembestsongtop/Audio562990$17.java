package com.lantavel.eminembestsongtop;

final class Audio562990$17 implements ResultListener {
	final Audio562990 this$0;
	final AudioItem val$item;

	Audio562990$17(Audio562990 audio562990, AudioItem audioitem) {
		this$0 = audio562990;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(PlaylistInfo info) {
		// Dialog 3 is closed before the info dialog 2 opens.
		this$0.removeDialog(3);
		Audio562990.access$5300(this$0);
		this$0.infoTitle = val$item.title;
		// A null info still opens the dialog, with empty artist, album and year.
		if (info != null) {
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoYear = info.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoShoutcast = "";
		this$0.infoDescription = val$item.description;
		Audio562990.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio562990.access$5500(this$0);
		this$0.showDialog(2);
	}
}

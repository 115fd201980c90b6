package com.lantavel.eminembestsongtop;

final class Audio562990$17 implements ResultListener {
	final Audio562990 this$0;
	final AudioItem val$item;

	Audio562990$17(Audio562990 audio562990, AudioItem audioitem) {
		this$0 = audio562990;
		val$item = audioitem;
	}

	@Override
	public final void onResult(PlaylistInfo info) {
		// Dialog 3 is closed before the info dialog 2 opens.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		// A null info still opens the dialog, with empty artist, album and year.
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.enableTrackInfoMenu();
		this$0.showingTrackInfo = true;
		this$0.endMetadataProgressDialog();
		this$0.showDialog(2);
	}
}

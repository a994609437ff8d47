package com.mivorio.dev137436.app214722;

final class Radio86947MetadataCallback
		implements MetadataCallback
{
	final Radio86947 outer;
	final AudioItem item;
	
	Radio86947MetadataCallback(Radio86947 radio, AudioItem item)
	{
		this.outer = radio; this.item = item;
	}
	
	@Override
	public final void onMetadata(MetadataInfo info)
	{
		// The info fields are all set before showDialog(2), which displays them.
		this.outer.removeDialog(3);
        Radio86947.access$5200(this.outer);
		this.outer.infoTitle = item.title;
		if (info != null) {
			this.outer.infoArtist = info.artist;
			this.outer.infoAlbum = info.album;
			this.outer.infoYear = info.year;
		} else {
			// With no metadata, artist, album and year are blanked so values from a previous track
			// are not shown.
			this.outer.infoYear = (this.outer.infoAlbum = this.outer.infoArtist = "");
		}
		this.outer.infoShoutcast = "";
		this.outer.infoDescription = item.description;
		Radio86947.access$5000(this.outer);
		this.outer.showingTrackInfo = true;
        Radio86947.access$5400(this.outer);
		this.outer.showDialog(2);
		Tracker.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}

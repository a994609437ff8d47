package com.mivorio.dev137436.app214722;

/**
 * Shows the same track info dialog as the metadata path, but with only the title and description.
 * The event label records this failure path.
 */
final class Radio86947ErrorRunnable
		implements Runnable
{
	final Radio86947 outer;
	final AudioItem item;
	
	Radio86947ErrorRunnable(Radio86947 radio, AudioItem item)
	{
		this.outer = radio; this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
        Radio86947.access$5200(this.outer);
        Radio86947.access$5400(this.outer);
		this.outer.infoTitle = item.title;
		this.outer.infoYear = (this.outer.infoAlbum = this.outer.infoArtist = "");
		this.outer.infoShoutcast = "";
		this.outer.infoDescription = item.description;
		Radio86947.access$5000(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
		Tracker.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

/*
 * Shows the item's track info with only its title and description as a fallback: it dismisses
 * dialog 3, clears the pending load, fills the info fields, opens dialog 2 and logs an error
 * event.
 */
package com.mivorio.dev137436.app214722;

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
        this.outer.loadTask = null;
        this.outer.pendingItem = null;
		this.outer.infoTitle = item.title;
		// The chained assignment sets year, album and artist to the same empty string.
		this.outer.infoYear = (this.outer.infoAlbum = this.outer.infoArtist = "");
		this.outer.infoShoutcast = "";
		this.outer.infoDescription = item.description;
		this.outer.infoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

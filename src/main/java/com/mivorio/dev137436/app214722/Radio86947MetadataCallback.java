/*
 * Fills the outer activity's track-info fields for one item from loaded metadata and opens dialog
 * 2. Both listener paths end in onMetadataLoaded: the metadata listener calls it directly, while
 * the file-tag callback wraps its four strings in a MediaMetadata and posts the call to the UI
 * thread.
 */
package com.mivorio.dev137436.app214722;

final class Radio86947MetadataCallback
		implements MetadataLoadListener, FileTrackInfoTask.Callback
{
	final Radio86947 outer;
	final AudioItem item;
	
	Radio86947MetadataCallback(Radio86947 radio, AudioItem item)
	{
		this.outer = radio; this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(MediaMetadata info)
	{
		this.outer.removeDialog(3);
        this.outer.loadTask = null;
		this.outer.infoTitle = item.title;
		if (info != null) {
			this.outer.infoArtist = info.artist;
			this.outer.infoAlbum = info.album;
			this.outer.infoYear = info.year;
		} else {
			this.outer.infoYear = (this.outer.infoAlbum = this.outer.infoArtist = "");
		}
		this.outer.infoShoutcast = "";
		this.outer.infoDescription = item.description;
		this.outer.infoScrollY = 0;
		this.outer.showingTrackInfo = true;
        this.outer.pendingItem = null;
		this.outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	// A file's tags arrive on its task's thread; they are shown on the UI thread like an asset's.
	@Override
	public final void onTrackInfoLoaded(String title, String album, String artist, String year)
	{
		final MediaMetadata info = new MediaMetadata.Builder().setTitle(title).setArtist(artist).setAlbum(album).setYear(year).build();
		this.outer.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onMetadataLoaded(info);
			}
		});
	}
}

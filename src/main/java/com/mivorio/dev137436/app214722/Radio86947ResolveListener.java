/*
 * Passes a resolved track to the outer activity's showTrackInfo for this item; on failure with
 * code -3 or -1 it keeps the response text in lastBadHtml and ignores other codes.
 */
package com.mivorio.dev137436.app214722;

final class Radio86947ResolveListener implements MetadataTask.Callback
{
	final Radio86947 outer;
	final AudioItem item;
	
	Radio86947ResolveListener(Radio86947 radio, AudioItem item)
	{
		this.outer = radio; this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(ResolveResult track)
	{
        this.outer.showTrackInfo(this.item, track);
	}
  
	public final void onFailure(String response, int code)
	{
		if ((code == -3) || (code == -1)) 
		{
			this.outer.lastBadHtml = response;
		}
	}
}

/*
 * Loads one YouTube feed per incoming intent on the IntentService worker thread and writes the
 * results through the content resolver. Each intent carries a channel id, a URL and some flags.
 * The service broadcasts FEED_STARTING and records the refresh time for first-page loads. It then
 * checks connectivity, picks a FeedLoader method from the URL's last path segment, and may delete
 * the channel's stale entries. A static counter of active requests decides when FEED_PROCESSED is
 * broadcast, and failures appear as toasts posted to the main thread.
 */
package com.mivorio.dev137436.app214722;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

public class YouTubeService extends IntentService
{
	private long channelId = -1L;
	private String url = "";
	/**
	 * Static, so it counts across service instances; it is raised before each load and lowered
	 * after, and FEED_PROCESSED goes out only when it is back at zero.
	 */
	private static int activeRequests;
	/**
	 * Created in onCreate, which runs on the main thread, so the runnables posted to it run there.
	 */
	private Handler handler = null;
	
	public YouTubeService()
	{
		super("YouTubeService");
	}

	private void showToast(String text)
	{
		// onHandleIntent runs on a worker thread, so toasts are posted to the main-thread handler
		// instead of being shown directly.
		if (handler != null)
			handler.post(new ToastRunnable(text, getApplicationContext()));
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		handler = new Handler();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	

    @Override
    protected void onHandleIntent(Intent workIntent)
    {
        // Gets data from the incoming Intent
        Bundle bundle = workIntent.getExtras();
        // Reset so a previous intent's URL never carries over; an intent without extras does
        // nothing further.
        url = "";

        if (bundle != null)
        {
            // A missing CHANNEL_ID reads as 0, not the field's -1 default.
            channelId = bundle.getLong("CHANNEL_ID");
            url = bundle.getString("URL");

            Intent broadCastIntent = new Intent();
            broadCastIntent.setAction("com.mivorio.dev137436.app214722.intent.action.FEED_STARTING");
            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadCastIntent.putExtra("URL", url);
            broadCastIntent.putExtra("STARTING", true);
            // Listeners hear of the load before any work starts; the matching FEED_PROCESSED is
            // sent only when no request remains active.
            sendBroadcast(broadCastIntent);

            activeRequests++;
            
            boolean nextPage = bundle.getBoolean("NEXT_PAGE", false);
            
            // The same timestamp is stored as the refresh date and later used as the cutoff for
            // deleting entries this load did not touch.
            String timestamp = TimestampUtils.getTimestamp();
            
            // Paging loads leave the channel's recorded refresh date unchanged.
            if (!nextPage)
            {
	            // remember when this channel was last refreshed
	            String youtubeChannelId = String.valueOf(channelId);
	            SharedPreferences feedPrefs = getSharedPreferences("com.mivorio.dev137436.app214722.YouTubeRefreshDates", MODE_PRIVATE);
	            if (feedPrefs != null)
				{
					SharedPreferences.Editor channelPref = feedPrefs.edit();
					if (channelPref != null)
					{
						channelPref.putString(youtubeChannelId, timestamp);
	                    // commit() writes synchronously, which blocks only this background thread.
	                    channelPref.commit();
	                }
                }
            }
            
            // Now perform your task(s) on the incoming data
            boolean bSuccess = false;
            final ContentResolver cr = getContentResolver();
            final String feedUrl = url;
            
            boolean bHasData = true;
            
            // The connectivity state is consulted only when the feed's server can't be reached.
            // Without ACCESS_NETWORK_STATE this counts as no data.
            if (!NetworkChecker.isReachable(feedUrl))
            {
            	// the network state permission is looked up only once
            	if (!NetworkChecker.permissionChecked)
            	{
            		// The result is kept in static NetworkChecker fields, so later intents skip
            		// the permission lookup.
            		NetworkChecker.hasNetworkStatePermission = getApplicationContext()
            				.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED;
            		NetworkChecker.permissionChecked = true;
            	}
            	bHasData = NetworkChecker.hasNetworkStatePermission && NetworkChecker.isOnline(this);
            }
			
			if (bHasData)
			{
				FeedLoader loader = new FeedLoader(this);

					// A null or empty URL, or a loader without a client, skips loading and leaves
					// bSuccess false, so the error toast is shown.
					if (feedUrl != null && !feedUrl.equals("") && loader.client != null)
					{
						Uri uri = Uri.parse(feedUrl);
						if (uri != null)
						{
							String feedType = "";
							if (uri != null)
							{
								// The feed type is the URL's last path segment: a path ending in
								// /playlistItems maps to 1 and one ending in /search maps to 2,
								// while anything else stays -1.
								feedType = uri.getLastPathSegment();
							}

							int feedTypeID = -1;
							if (feedType != null && !feedType.equals(""))
							{
								if (feedType.equals("channels"))
									feedTypeID = 0;									
								else if (feedType.equals("playlistItems"))
									feedTypeID = 1;
								else if (feedType.equals("search"))
									feedTypeID = 2;
							}
									
								switch (feedTypeID)
								{
									case 0:
									{
										bSuccess = loader.loadChannels(uri, channelId, cr, nextPage);
										break;
									}	

									case 1:
									{
										bSuccess = loader.loadPlaylistItems(uri, channelId, cr, nextPage);
										break;
									}	
									
									case 2:
									{
										bSuccess = loader.loadSearch(uri, channelId, cr, nextPage);
										break;
									}	

	
									// An unknown type records an error on the loader; bSuccess
									// stays false, so that error message is toasted below.
									default:
									{
										loader.reportError(FeedLoader.ERROR_UNKNOWN_FEED_TYPE);
									}
								}
						}
					}
				
				if (!bSuccess)
					showToast(loader.errorMessage);
            }
            else
            {
                showToast(getString(R.string.no_data_connection));
            }
            
            
            // Lowered before the cleanup and the final broadcast, so the zero check below already
            // counts this request as finished.
            activeRequests--;
                        
            // remove entries of this channel that were not updated by this load
            // (not done when loading the next page, nor when the load failed)
			if (bSuccess && bundle.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false) && (!nextPage))
			{
				// Entries of this channel whose last_update sorts before this load's timestamp are
				// treated as no longer in the feed.
				String[] whereArgsEntries = new String[] {String.valueOf(channelId), timestamp};
				cr.delete(YouTubeFeedContract.Entries.entriesUri, "channel_id= ? AND last_update < ?", whereArgsEntries);							
			}
            
            if (activeRequests == 0)
            {
	            broadCastIntent = new Intent();
	            broadCastIntent.setAction("com.mivorio.dev137436.app214722.intent.action.FEED_PROCESSED");
	            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            broadCastIntent.putExtra("URL", url);
	            broadCastIntent.putExtra("STARTING", false);
	            sendBroadcast(broadCastIntent);
            }            
        }
    }
    

	
	
	final static class ToastRunnable implements Runnable 
	{
		    private final String message;
		    private final Context context;

			public ToastRunnable(String message, Context context)
			{
				this.message = message;			    
				// Only the application context is kept, so a queued toast does not hold on to the
				// service itself.
				this.context = context.getApplicationContext();
			}
		    
			@Override
			public final void run() 
			{
				if (context != null)
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	   		}
    } 
}

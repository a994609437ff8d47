/*
 * Activity that lists one YouTube feed in a swipe-to-refresh grid, taking the feed URL and title
 * from string resources. It configures the base activity through fixed layout, decoration and
 * analytics values and supplies a YouTubeFeedAdapter with a "16:9" ratio plus a shared
 * ItemBindingUtils. It wires two refresh gestures: pulling down calls refreshFeed, and pulling at
 * the bottom calls loadFeed(true, true). The base class reports progress through onLoadStarted and
 * onLoadFinished, which drive the two spinners.
 */
package com.mivorio.dev137436.app214722;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Youtube132607 extends YouTubeActivityBase
{
    @Override
    protected final String getFeedUrl()
    {
        return getString(R.string.Youtube132607_youtube_feed_url);
    }

	/**
	 * Static and created on the first call, so every instance of this activity shares one binding
	 * helper.
	 */
	private static ItemBindingUtils bindingUtils;

    @Override
    public ItemBinding getItemBindingUtils()
	{
		if (bindingUtils == null)
			bindingUtils = new ItemBindingUtils();

		return bindingUtils;
    }

    
	/**
	 * Looked up in onCreate and null if the layout lacks them, which is why every use checks
	 * first.
	 */
	private SwipeRefreshLayout swipeRefresh;
	private BottomSwipeRefreshLayout bottomSwipeRefresh;
	
	@Override
    protected final void onLoadFinished()
	{
		// The top spinner stops at once.
		if (swipeRefresh != null)
			swipeRefresh.setRefreshing(false);
		
		// The delayed scroll happens only when the bottom spinner is on and the list exists.
		if (bottomSwipeRefresh != null && bottomSwipeRefresh.isRefreshing())
		{
			if (recyclerView != null)
			{
				// After 350 ms the bottom spinner stops and the list scrolls down by 64 dp,
				// converted to pixels by ViewUtils for this activity.
				recyclerView.postDelayed(new Runnable() 
				{
					@Override public final void run()
					{
						bottomSwipeRefresh.setRefreshing(false);
						
					    int yScroll = ViewUtils.dpToPixels(Youtube132607.this, 64.0F);
						recyclerView.smoothScrollBy(0, yScroll);
					}
				}, 350);
				
			}
		}
	}

	
	@Override
    protected final void onLoadStarted()
	{
		if (swipeRefresh != null)
			swipeRefresh.setRefreshing(true);
	}
	
	@Override 
	protected RecyclerView.Adapter createAdapter()
	{
		return new YouTubeFeedAdapter(this, "16:9");
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Youtube132607_activity_title);
		

    	// Pulling down from the top reloads the feed through refreshFeed.
    	swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeRefresh != null)
		{
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
				@Override
				public final void onRefresh()
				{
					refreshFeed();
				}
			});
		}


        bottomSwipeRefresh = (BottomSwipeRefreshLayout) findViewById(R.id.bottom_swipe_container);
        if (bottomSwipeRefresh != null)
		{
			// Pulling at the end of the list calls loadFeed(true, true).
			bottomSwipeRefresh.setOnBottomRefreshListener(new BottomSwipeRefreshLayout.OnBottomRefreshListener()
			{
				@Override
				public final void onBottomRefresh()
				{
					loadFeed(true, true);
				}
			});
		}
		
		
    }    

    @Override
    protected void setContentView()
    {
    	// Supplies the youtube_main layout, which holds the two refresh containers looked up in
    	// onCreate.
    	setContentView(R.layout.youtube_main);
    }
    

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

	/**
	 * These layout and decoration values are fixed for this screen and handed to the base activity
	 * through its overrides.
	 */
	@Override
	protected float getDecorationSize()
	{
		return 4;
	}

	@Override
	protected int getDecorationType()
	{
		return 1;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected int getLayoutColumns()
	{
		return 4;
	}


	@Override
	protected int getLayoutStyle()
	{
		return 0;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Youtube132607_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "YouTube";
	}
	
	/**
	 * Minimum span size 180 with a maximum of 0; spans stay between 4 and 4 in portrait and
	 * between 4 and 5 in landscape.
	 */
	@Override
	protected float getLayoutMinSpanSize()
	{
		return 180;
	}

	@Override
	protected float getLayoutMaxSpanSize()
	{
		return 0;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize()
	{
		return true;
	}

	@Override
	protected int getLayoutMaxSpansPortrait()
	{
		return 4;
	}

	@Override
	protected int getLayoutMaxSpansLandscape()
	{
		return 5;
	}
	
	@Override
	protected int getLayoutMinSpans()
	{
		return 4;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	/**
	 * One helper shared by all instances; isParentReachable queries it with the "material" key.
	 */
	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable()
	{
		return Youtube132607.navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.youtube_list_options_menu, menu);

        // Returns super's result, so the base class decides whether the inflated menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

}

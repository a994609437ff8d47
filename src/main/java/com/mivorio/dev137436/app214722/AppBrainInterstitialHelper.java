package com.mivorio.dev137436.app214722;

import android.app.Activity;

/**
 * Names the "appbrain" provider, but every check returns false and load does nothing. It never
 * reports an interstitial as ready.
 */
public final class AppBrainInterstitialHelper extends InterstitialHelperBase
{
		@Override
		public final String getProviderName()
		{
			return "appbrain";
		}
		
		@Override
		protected final boolean canShowFor(Activity parent)
		{
			return false;
		}
		
		@Override
		protected final CloseAction getDisplayMode()
		{
			return CloseAction.HANDLED_BY_SUBCLASS;
		}
		
		@Override
		protected final boolean requiresNetwork()
		{
			return false;
		}
		
		/**
		 * Intentionally empty. Nothing is ever fetched.
		 */
		@Override
		protected final void load()
		{
		}
		
		@Override
		protected final boolean isPrepared()
		{
 			return false;
		}	
		
		@Override
		protected final boolean isReadyFor(Activity parent)
		{
 			return false;
		}	
}

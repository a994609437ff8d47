/*
 * Stub interstitial helper named "appbrain" that does nothing: it reports itself disabled and
 * unloaded, requestAd and show return false, clearAd is empty, and closing uses the
 * HANDLED_BY_SUBCLASS action.
 */
package com.mivorio.dev137436.app214722;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase
{
		@Override
		public final String getNetworkName()
		{
			return "appbrain";
		}
		
		@Override
		protected final boolean requestAd(Activity parent)
		{
			return false;
		}
		
		@Override
		protected final CloseAction getCloseAction()
		{
			return CloseAction.HANDLED_BY_SUBCLASS;
		}
		
		@Override
		protected final boolean isEnabled()
		{
			return false;
		}
		
		@Override
		protected final void clearAd()
		{
		}
		
		@Override
		protected final boolean isLoaded()
		{
 			return false;
		}	
		
		@Override
		protected final boolean show(Activity parent)
		{
 			return false;
		}	
}

/*
 * Inert interstitial helper: always disabled and unloaded, requestAd and show return false,
 * clearAd does nothing, closing uses HANDLED_BY_SUBCLASS, and getNetworkName is left to the base
 * class.
 */
package com.mivorio.dev137436.app214722;

import android.app.Activity;

public final class NoOpInterstitialHelper extends InterstitialHelperBase
{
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

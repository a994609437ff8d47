package com.mivorio.dev137436.app214722;

import android.app.Activity;

/**
 * Placeholder provider. Every check returns false and load does nothing, so no interstitial is
 * ever shown.
 */
public final class NoOpInterstitialHelper extends InterstitialHelperBase
{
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

/*
 * Keeps a TextView marquee running: TextView scrolls a marquee only while focused or selected, so
 * this view always claims focus.
 */
package com.mivorio.dev137436.app214722;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always reports itself as focused and ignores losing focus.
 */
public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context c) {
		super(c);
	}

	public ScrollingTextView(Context c, AttributeSet attr) {
		super(c, attr);
	}

	public ScrollingTextView(Context c, AttributeSet attr, int defStyle) {
		super(c, attr, defStyle);
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Only focus gains reach TextView, so a loss of view or window focus never stops the
		// marquee.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
}

/*
 * Draws a scrim drawable over the bands covered by window insets. fitSystemWindows keeps a copy of
 * the insets, and draw paints the drawable into top, bottom, left and right strips after the
 * children are drawn. The drawable comes from the insetForeground attribute. Attach and detach set
 * and clear its callback, so it can ask this view to redraw only while the view is attached.
 */
package com.mivorio.dev137436.app214722;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A {@link android.widget.LinearLayout} that draws a scrim drawable over the areas
 * covered by the system window insets.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
	private Drawable scrim;
	private Rect insets;
	private Rect scrimBounds = new Rect();

	private OnInsetsCallback insetsCallback;

	public interface OnInsetsCallback {
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	/**
	 * Reads the same ScrimInsetsFrameLayout styleable as the frame variant, with defStyle as the
	 * default style.
	 */
	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				ResourceIds.Styleables.ScrimInsetsFrameLayout, defStyle, 0);

		if (a == null) {
			return;
		}

		// The scrim drawable is null when not set in XML.
		scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

		a.recycle();
		// While willNotDraw is set, the view's own draw pass is skipped. fitSystemWindows clears
		// the flag once insets arrive, but only when a scrim exists.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrim != null) {
			// The canvas state is saved so that restoreToCount undoes the scroll translate at the
			// end.
			int sc = canvas.save();
			// Shifting by the scroll offset keeps the strips on the visible edges when the content
			// is scrolled.
			canvas.translate(getScrollX(), getScrollY());
			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			// The side strips run only between the top and bottom bands, so the corners are
			// painted once. For a 1080x1920 view with top 72 and bottom 144, they span y 72 to
			// 1776.
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			// Right
			scrimBounds.set(width - insets.right, insets.top, width,
					height - insets.bottom);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Copied so later changes to the passed Rect do not change the stored insets. Returning
		// true consumes the insets, so they are not passed on further.
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		// Repaints on the next animation frame so the new strips appear.
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrim != null) {
			// Lets an animated or stateful drawable invalidate this view. The callback is cleared
			// on detach so the drawable keeps no reference to a detached view.
			scrim.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrim != null) {
			scrim.setCallback(null);
		}
	}

	public void setOnInsetsCallback(final OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}
}

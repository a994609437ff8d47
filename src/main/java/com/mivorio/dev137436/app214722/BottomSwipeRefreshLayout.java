/*
 * Tracks, in one pulled counter, how far nested vertical scrolls overshoot the child's end, and
 * redraws the spinner from that count. A drag is accepted only when the layout is enabled, idle
 * and has a listener. Releasing past the trigger distance switches to refreshing and calls the
 * listener once. Scrolling back first drains the counter, and the caller ends the refresh with
 * setRefreshing, which also resets the count.
 */
package com.mivorio.dev137436.app214722;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.NestedScrollingParentHelper;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CircularProgressDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Pull up to load more: wraps a scrolling list (directly, or through a SwipeRefreshLayout), and
 * when the user drags the list on past its end by {@link #TRIGGER_DP} dp, shows a spinner at the
 * bottom and calls the listener. The drag reaches it through nested scrolling, which RecyclerView
 * and SwipeRefreshLayout pass on; flings that hit the end don't count. The spinner stays until
 * {@link #setRefreshing(boolean) setRefreshing(false)}.
 */
public class BottomSwipeRefreshLayout extends FrameLayout implements NestedScrollingParent {
    /** Called when the user has pulled up at the bottom of the list. */
    public interface OnBottomRefreshListener {
        void onBottomRefresh();
    }

    /**
     * Converted to pixels in the constructor and kept as triggerDistance.
     */
    static final float TRIGGER_DP = 64;

    /**
     * Records the accepted scroll axes, so getNestedScrollAxes can report them.
     */
    private final NestedScrollingParentHelper parentHelper = new NestedScrollingParentHelper(this);
    private static final float SPINNER_DP = 40;

    private final ImageView spinner;
    private final CircularProgressDrawable progress;
    /**
     * TRIGGER_DP in pixels for this display, for example about 128 px at density 2.
     */
    private final int triggerDistance;
    private OnBottomRefreshListener listener;
    /**
     * While true, new nested scrolls are refused, so a pull cannot trigger a second load.
     */
    private boolean refreshing;
    /** How far the current drag has gone past the end of the list, in pixels. */
    private int pulled;

    public BottomSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public BottomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        triggerDistance = ViewUtils.dpToPixels(context, TRIGGER_DP);
        // The look of SwipeRefreshLayout's spinner: an arc on a white disc.
        progress = new CircularProgressDrawable(context);
        progress.setStyle(CircularProgressDrawable.DEFAULT);
        progress.setColorSchemeColors(ThemeUtils.resolveAttrColor(context, R.attr.colorAccent));
        ShapeDrawable disc = new ShapeDrawable(new OvalShape());
        disc.getPaint().setColor(Color.WHITE);
        spinner = new ImageView(context);
        spinner.setBackground(disc);
        spinner.setImageDrawable(progress);
        ViewCompat.setElevation(spinner, ViewUtils.dpToPixels(context, 4));
        // Stays hidden until a pull or a refresh makes updateSpinner show it.
        spinner.setVisibility(View.GONE);
        int size = ViewUtils.dpToPixels(context, SPINNER_DP);
        LayoutParams params = new LayoutParams(size, size, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = ViewUtils.dpToPixels(context, 16);
        // Added last, so it is drawn over the list.
        addView(spinner, params);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children inflated from XML are added after the spinner the constructor added, so the
        // spinner is moved back on top once they are in.
        bringChildToFront(spinner);
    }

    public void setOnBottomRefreshListener(OnBottomRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        // Resets the pull, so when a refresh ends the spinner hides instead of showing a stale
        // partial arc.
        pulled = 0;
        updateSpinner();
    }

    /** While pulled, the arc grows with the pull; while refreshing, it spins. */
    private void updateSpinner() {
        spinner.setVisibility(refreshing || (pulled > 0) ? View.VISIBLE : View.GONE);
        // Pull progress, clamped to the range 0 to 1. For example, pulled 64 with triggerDistance
        // 128 gives 0.5, so alpha is 0.5 and the arc is trimmed to 0.4 of the circle.
        float pull = Math.min(1f, (float) pulled / triggerDistance);
        spinner.setAlpha(refreshing ? 1f : pull);
        if (refreshing) {
            progress.start();
        } else {
            progress.stop();
            // At most 0.8 of a circle, reached at the trigger distance, so the arc never closes
            // into a ring.
            progress.setStartEndTrim(0f, 0.8f * pull);
        }
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        // Refusing here means the pull methods below never run for that gesture. listener is
        // therefore non-null whenever onStopNestedScroll calls it.
        return isEnabled() && !refreshing && (listener != null) && ((axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0);
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        parentHelper.onNestedScrollAccepted(child, target, axes);
        // Each gesture starts counting from zero.
        pulled = 0;
    }

    /** Scrolling back down first takes back the pull. */
    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        if ((pulled > 0) && (dy < 0)) {
            // For example, with pulled 30 and dy -50, this takes 30, reports -30 as consumed, and
            // the child scrolls the remaining -20.
            int taken = Math.min(pulled, -dy);
            pulled -= taken;
            consumed[1] = -taken;
            updateSpinner();
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // Only overscroll past the end adds to the pull. Scrolling that the child consumed itself
        // leaves the count unchanged.
        if (dyUnconsumed > 0) {
            pulled += dyUnconsumed;
            updateSpinner();
        }
    }

    @Override
    public void onStopNestedScroll(View target) {
        parentHelper.onStopNestedScroll(target);
        // Decided on release. With a trigger of 128, a drag that overshot by 140 starts
        // refreshing, and one that overshot by 100 snaps back.
        if (pulled >= triggerDistance) {
            // Refreshing is set before the listener is called, so a listener that calls
            // setRefreshing(false) at once ends in the idle state.
            setRefreshing(true);
            listener.onBottomRefresh();
        } else {
            pulled = 0;
            updateSpinner();
        }
    }

    @Override
    public int getNestedScrollAxes() {
        return parentHelper.getNestedScrollAxes();
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // Returning false lets the child fling normally, and flings never add to the pull.
        return false;
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        return false;
    }
}

/*
 * A RecyclerView that gives up its adapter once it is detached from its window. It lets the base
 * class finish its own detach work first, then swaps in a null adapter and recycles the existing
 * item views.
 */
package com.mivorio.dev137436.app214722;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }


    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Release the adapter when the view leaves the window.
        swapAdapter(null, true);
    }
}

/*
 * Receives a tap on a row together with the holder of the item it shows.
 */
package com.mivorio.dev137436.app214722;

import android.view.View;

/** A tap on a list row. */
public interface ItemClickListener {
    void onItemClick(View view, ItemViewHolder holder);
}

/*
 * Receives a long press on a row; the boolean result says whether the press was consumed.
 */
package com.mivorio.dev137436.app214722;

import android.view.View;

/** A long press on a list row; returns whether it was handled. */
public interface ItemLongClickListener {
    boolean onItemLongClick(View view, ItemViewHolder holder);
}

/*
 * Holds a row's views and forwards taps and long presses on the whole row to the item it currently
 * shows, which is set and replaced through setItem.
 */
package com.mivorio.dev137436.app214722;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A list row: its thumbnail, title and description (each may be missing from the layout), and the
 * item it shows, which handles taps and long presses.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public final ImageView thumb;
    public final TextView title;
    public final TextView description;
    private BaseListItem item;

    /**
     * @param thumbRatio the thumbnail's width over height, or 0 to keep the layout's
     */
    public ItemViewHolder(View itemView, float thumbRatio) {
        super(itemView);
        // findViewById returns null when the layout lacks a view, so each of these may be null.
        thumb = (ImageView) itemView.findViewById(R.id.thumb);
        title = (TextView) itemView.findViewById(R.id.title);
        description = (TextView) itemView.findViewById(R.id.description);
        // The ratio applies only to an AspectRatioImageView and only when it is positive; 0 keeps
        // the layout's own shape.
        if ((thumb instanceof AspectRatioImageView) && (thumbRatio > 0)) {
            ((AspectRatioImageView) thumb).setAspectRatio(thumbRatio);
        }
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    public BaseListItem getItem() {
        return item;
    }

    void setItem(BaseListItem item) {
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // A row with no item yet ignores taps.
        if (item != null) {
            item.onClick(view, this);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Without an item the long press is not consumed.
        return (item != null) && item.onLongClick(view, this);
    }
}

/*
 * Holds one cursor at a time and reads a row by moving that cursor to the requested position, so
 * every read goes through getCursor. swapCursor finds the _id column, diffs the two cursors
 * through the subclass, points the adapter at the new cursor before dispatching, then closes the
 * old one. Binding builds an item for the row and lets it draw itself with the shared style. Item
 * ids come from the _id column, matching setHasStableIds.
 */
package com.mivorio.dev137436.app214722;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * A RecyclerView adapter over a cursor with an _id column. Each row is built into an item by the
 * subclass, and a new cursor is diffed against the old one, so only the rows that changed are
 * redrawn.
 */
public abstract class CursorAdapterBase extends RecyclerView.Adapter<ItemViewHolder> {
    /** The look shared by every row of the list. */
    public static final class ItemStyle {
        private int accentColor;

        /** 0 for none. */
        public void setAccentColor(int color) {
            accentColor = color;
        }

        public int getAccentColor() {
            return accentColor;
        }
    }

    /** What a long press on a row may do besides the item's own handling. */
    public static final class ListOptions {
        /** Copies the row to the clipboard; null for none. */
        public ItemLongClickListener clipboardBinding;
    }

    /**
     * Shared by every row bound through this adapter, so a change affects the rows bound after it.
     */
    protected final ItemStyle itemStyle = new ItemStyle();
    protected final ListOptions listOptions = new ListOptions();
    /** Whether thumbnails fade in. */
    protected boolean useGlideTransitions;
    /** Binds the rows; set by the screen before the list is shown. */
    protected ItemBinding imageLoader;
    /** Opens a row's menu on a long press; null for none. */
    protected ItemLongClickListener popupMenuCreator;

    private final LayoutConfig layoutConfig;
    private final float thumbRatio;
    /**
     * A single cursor that is repositioned on every read, so a row must be read right after
     * getCursor and before another call moves it.
     */
    private Cursor cursor;
    /**
     * Index of the current cursor's _id column, or -1 while there is no cursor.
     */
    private int idColumn = -1;

    /**
     * @param thumbRatio the thumbnails' aspect ratio, "W:H" ("16:9"); anything else keeps the row
     *            layout's
     */
    public CursorAdapterBase(LayoutConfig layoutConfig, String thumbRatio) {
        this.layoutConfig = layoutConfig;
        this.thumbRatio = AspectRatioImageView.parseRatio(thumbRatio);
        // Stable ids come from each row's _id, which lets RecyclerView keep views and animations
        // across changes.
        setHasStableIds(true);
    }

    /** The item for the cursor's current row, or null to leave the row empty. */
    public abstract BaseListItem buildItem(Context context, Cursor cursor, int position);

    /** Compares the rows of two cursors, given the index of each one's _id column. */
    protected abstract DiffUtil.DiffResult computeDiff(Cursor oldCursor, Cursor newCursor, int oldIdCol, int newIdCol);

    public void setImageLoader(ItemBinding imageLoader) {
        this.imageLoader = imageLoader;
    }

    /** The cursor moved to the position, or null when there is no such row. */
    public Cursor getCursor(int position) {
        // A closed cursor or an out-of-range position returns null instead of throwing, for
        // example position 10 in a 10-row cursor.
        if ((cursor == null) || cursor.isClosed() || !cursor.moveToPosition(position)) {
            return null;
        }
        return cursor;
    }

    /** Shows the new cursor's rows (null for none) and closes the old cursor. */
    public void swapCursor(Cursor newCursor) {
        Cursor oldCursor = cursor;
        // The same object needs no diff and must not be closed.
        if (newCursor == oldCursor) {
            return;
        }
        // Throws if the new cursor has no _id column, before any state has changed.
        int newIdColumn = (newCursor == null) ? -1 : newCursor.getColumnIndexOrThrow(BaseColumns._ID);
        // A diff needs two cursors. Going from or to null redraws everything instead.
        DiffUtil.DiffResult diff = ((oldCursor != null) && (newCursor != null)) ? computeDiff(oldCursor, newCursor, idColumn, newIdColumn) : null;
        // The new cursor and its id column are set before the updates are dispatched, so anything
        // the adapter is asked afterwards reads the new rows.
        cursor = newCursor;
        idColumn = newIdColumn;
        if (diff != null) {
            diff.dispatchUpdatesTo(this);
        } else {
            notifyDataSetChanged();
        }
        // Closed last, once the diff and the notify calls no longer need it.
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates the same layout with the same thumbnail ratio, and viewType is
        // ignored.
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutConfig.layoutRes, parent, false), thumbRatio);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        Cursor row = getCursor(position);
        // A missing row or a null item leaves the holder as it was.
        BaseListItem item = (row == null) ? null : buildItem(holder.itemView.getContext(), row, position);
        if (item != null) {
            item.bind(holder, itemStyle, useGlideTransitions);
        }
    }

    @Override
    public int getItemCount() {
        // A closed cursor counts as empty.
        return ((cursor == null) || cursor.isClosed()) ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        Cursor row = getCursor(position);
        // Returns NO_ID when the row cannot be reached.
        return (row == null) ? RecyclerView.NO_ID : row.getLong(idColumn);
    }
}

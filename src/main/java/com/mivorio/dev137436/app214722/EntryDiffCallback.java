/*
 * Snapshots two cursors of feed entries into lists of immutable Entry values and answers
 * DiffUtil's questions from those lists. The constructor reads every row of both cursors up front,
 * so later comparisons never touch a cursor. The id column of each cursor is passed in, while
 * title, description, pubdate and thumb are found by name. Rows count as the same item when their
 * ids match, and as unchanged when all five fields match.
 */
package com.mivorio.dev137436.app214722;

import android.database.Cursor;
import android.support.v7.util.DiffUtil;

import java.util.ArrayList;
import java.util.List;

public final class EntryDiffCallback extends DiffUtil.Callback {
    private final List<Entry> oldItems;
    private final List<Entry> newItems;

    /**
     * Both cursors are left positioned after their last row, so a caller that reads them
     * afterwards must move them first. A cursor lacking one of the named columns makes
     * getColumnIndexOrThrow throw IllegalArgumentException.
     */
    public EntryDiffCallback(Cursor oldCursor, Cursor newCursor, int oldIdCol, int newIdCol) {
        oldItems = new ArrayList<>(oldCursor.getCount());
        newItems = new ArrayList<>(newCursor.getCount());

        final int titleCol = oldCursor.getColumnIndexOrThrow("title");
        final int descCol = oldCursor.getColumnIndexOrThrow("description");
        final int dateCol = oldCursor.getColumnIndexOrThrow("pubdate");
        final int thumbCol = oldCursor.getColumnIndexOrThrow("thumb");

        // With an empty cursor, moveToFirst fails and isAfterLast is already true, so the loop
        // adds nothing and the list stays empty.
        oldCursor.moveToFirst();
        while (!oldCursor.isAfterLast())
        {
            oldItems.add(new Entry(oldCursor.getLong(oldIdCol), oldCursor.getString(titleCol), oldCursor.getString(descCol), oldCursor.getString(dateCol), oldCursor.getString(thumbCol)));
            oldCursor.moveToNext();
        }

        // The column indices are looked up again on the new cursor because its projection may
        // order the columns differently from the old one.
        final int titleCol2 = newCursor.getColumnIndexOrThrow("title");
        final int descCol2 = newCursor.getColumnIndexOrThrow("description");
        final int dateCol2 = newCursor.getColumnIndexOrThrow("pubdate");
        final int thumbCol2 = newCursor.getColumnIndexOrThrow("thumb");

        newCursor.moveToFirst();
        while (!newCursor.isAfterLast())
        {
            newItems.add(new Entry(newCursor.getLong(newIdCol), newCursor.getString(titleCol2), newCursor.getString(descCol2), newCursor.getString(dateCol2), newCursor.getString(thumbCol2)));
            newCursor.moveToNext();
        }
    }

    @Override
    public final int getOldListSize() {
        if (oldItems != null) return oldItems.size();
        else return 0;
    }

    @Override
    public final int getNewListSize() {
        if (newItems != null) return newItems.size();
        else return 0;
    }

    @Override
    public final boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        final Entry newItem = newItems.get(newItemPosition);
        final Entry oldItem = oldItems.get(oldItemPosition);
        // Only the id decides identity, so an edited row that keeps its id is reported as changed
        // rather than as a removal plus an insertion.
        return (newItem.id == oldItem.id);
    }

    @Override
    public final boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        final Entry newItem = newItems.get(newItemPosition);
        final Entry oldItem = oldItems.get(oldItemPosition);
        // DiffUtil asks this only for pairs that areItemsTheSame already matched, so a false here
        // means an in-place change of one row.
        return newItem.equals(oldItem);
    }

    @Override
    public final Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // The default payload is returned, so a changed row is rebound in full rather than
        // partially.
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }

    public static final class Entry {
        public final long id;
        public final String title;
        public final String description;
        public final String pubDate;
        public final String thumb;
        private volatile int hash;

        public Entry(long id, String title, String description, String pubDate, String thumb) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.pubDate = pubDate;
            this.thumb = thumb;
        }

        @Override
        public final boolean equals(Object obj) {
            if (obj == this) return true;
            if (!(obj instanceof Entry)) return false;

            final Entry o = (Entry) obj;
            return (ObjectUtils.equal(id, o.id) && ObjectUtils.equal(title, o.title)
                    && ObjectUtils.equal(description, o.description) && ObjectUtils.equal(pubDate, o.pubDate) && ObjectUtils.equal(thumb, o.thumb)
            );
        }

        @Override
        public final int hashCode() {
            int hc = hash;
            // The hash is computed on first use and cached, with 0 meaning not yet computed, so a
            // combination that happens to equal 0 is recomputed on every call. The field is
            // volatile so a value cached by one thread is seen by others, and two threads that
            // compute it at once store the same value.
            if (hc == 0) hash = hc = HashUtils.combine(HashUtils.combine(HashUtils.combine(HashUtils.combine(HashUtils.hash(id), title), description), pubDate), thumb);
            return hc;
        }
    }
}

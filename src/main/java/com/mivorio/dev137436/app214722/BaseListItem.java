/*
 * Holds one list row's context, position, image loader and tap handlers, all copied from a
 * self-typed builder when the item is constructed. Subclasses supply the title, the description
 * and a Binding.Builder. bind() points the holder at the item and hands the built Binding to the
 * image loader. Taps and long presses are routed to the stored listeners, and any of those
 * listeners may be null.
 */
package com.mivorio.dev137436.app214722;

import android.content.Context;
import android.view.View;

import com.bumptech.glide.load.Key;

/**
 * One row of a list, built from a cursor row by the adapter. It knows how it is shown
 * ({@link #createBinding}) and what a tap or a long press on it does.
 */
public abstract class BaseListItem {
    private final Context context;
    private final int position;
    /**
     * Must be set on the builder, because bind() calls it with no null check.
     */
    private final ItemBinding imageLoader;
    private final ItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;
    private final ItemLongClickListener popupMenuCreator;
    private final ItemLongClickListener clipboardBinding;

    /**
     * Copies the builder's fields. placeholder is not copied and stays on the builder for
     * subclasses to read.
     */
    protected <T extends BaseListItem, B extends Builder<T, B>> BaseListItem(Builder<T, B> b) {
        context = b.context;
        position = b.position;
        imageLoader = b.imageLoader;
        clickListener = b.clickListener;
        longClickListener = b.longClickListener;
        popupMenuCreator = b.popupMenuCreator;
        clipboardBinding = b.clipboardBinding;
    }

    public abstract CharSequence getTitle();

    public abstract CharSequence getDescription();

    /** What the row shows for this item at that position. */
    public abstract Binding.Builder createBinding(Context context, int position);

    /** Shows the item in the row through the item's image loader. */
    public void bind(ItemViewHolder holder, CursorAdapterBase.ItemStyle style, boolean animate) {
        // Rows are recycled, so the holder is pointed at this item again on every bind, before the
        // loader draws it.
        holder.setItem(this);
        // A fresh Binding is built on every bind from the stored context and position.
        // createBinding therefore sees the position this item was built for, not a later one.
        imageLoader.bind(holder, createBinding(context, position).build(), style, animate);
    }

    void onClick(View view, ItemViewHolder holder) {
        // With no click listener, a tap does nothing.
        if (clickListener != null) {
            clickListener.onItemClick(view, holder);
        }
    }

    /** The long-press listener has the first say, then the popup menu, then the clipboard. */
    boolean onLongClick(View view, ItemViewHolder holder) {
        // Null handlers are skipped, and a handler that returns false passes the press on to the
        // next one. For example, with no long-click listener and a popup creator that returns
        // true, the clipboard handler is never asked.
        for (ItemLongClickListener listener : new ItemLongClickListener[] { longClickListener, popupMenuCreator, clipboardBinding }) {
            if ((listener != null) && listener.onItemLongClick(view, holder)) {
                return true;
            }
        }
        // Returns false when no handler took the press, so the long press counts as not consumed.
        return false;
    }

    /** A self-typed builder, so that chained setters keep the concrete builder's type. */
    public abstract static class Builder<T extends BaseListItem, B extends Builder<T, B>> {
        private Context context;
        private int position;
        private ItemBinding imageLoader;
        private ItemClickListener clickListener;
        private ItemLongClickListener longClickListener;
        private ItemLongClickListener popupMenuCreator;
        private ItemLongClickListener clipboardBinding;
        /** The colour shown where the thumbnail has not arrived. */
        protected int placeholder;

        /**
         * Every setter returns what this method returns, so it must return this same builder for
         * chained calls to keep filling one object.
         */
        protected abstract B self();

        /**
         * The BaseListItem constructor reads this builder's fields, so they must be set before
         * build() is called.
         */
        public abstract T build();

        /**
         * The setters are final, so subclasses cannot change how the shared fields are filled.
         */
        public final B setContext(Context context) {
            this.context = context;
            return self();
        }

        /**
         * Stored as given and later passed to createBinding.
         */
        public final B setPosition(int position) {
            this.position = position;
            return self();
        }

        public final B setImageLoader(ItemBinding imageLoader) {
            this.imageLoader = imageLoader;
            return self();
        }

        public final B setClickListener(ItemClickListener listener) {
            this.clickListener = listener;
            return self();
        }

        public final B setLongClickListener(ItemLongClickListener listener) {
            this.longClickListener = listener;
            return self();
        }

        /** A long-press handler that opens the row's menu; null for none. */
        public final B setPopupMenuCreator(ItemLongClickListener creator) {
            this.popupMenuCreator = creator;
            return self();
        }

        /** A long-press handler that copies the row to the clipboard; null for none. */
        public final B setClipboardBinding(ItemLongClickListener binding) {
            this.clipboardBinding = binding;
            return self();
        }

        public final B setPlaceholder(int color) {
            this.placeholder = color;
            return self();
        }
    }

    /** What a row shows: the item, its thumbnail, the thumbnail's cache key and the colours. */
    public static final class Binding {
        public final BaseListItem item;
        public final String thumb;
        public final Key thumbKey;
        public final int placeholderColor;
        public final int textColor;
        public final int position;

        /**
         * Only Binding.Builder.build() calls this constructor, and every field is final once set.
         */
        private Binding(Builder b) {
            item = b.item;
            thumb = b.thumb;
            thumbKey = b.thumbKey;
            placeholderColor = b.placeholderColor;
            textColor = b.textColor;
            position = b.position;
        }

        /**
         * All fields except textColor are public and set directly. Any field left unset keeps
         * Java's default: null, or 0.
         */
        public static final class Builder {
            public BaseListItem item;
            public String thumb;
            public Key thumbKey;
            public int placeholderColor;
            public int position;
            private int textColor;

            /** 0 keeps the layout's colour. */
            public Builder setTextColor(int color) {
                textColor = color;
                return this;
            }

            /**
             * Can be called more than once. Each call copies the builder's current values into a
             * new Binding.
             */
            public Binding build() {
                return new Binding(this);
            }
        }
    }
}

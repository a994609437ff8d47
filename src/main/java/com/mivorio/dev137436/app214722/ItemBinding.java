package com.mivorio.dev137436.app214722;

/** Puts an item's texts and thumbnail into a row. */
public interface ItemBinding {
    /**
     * @param style the list's style
     * @param animate whether the thumbnail fades in when it arrives
     */
    void bind(ItemViewHolder holder, BaseListItem.Binding binding, CursorAdapterBase.ItemStyle style, boolean animate);
}

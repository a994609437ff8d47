/*
 * Binds a row: it sets the title and description, then loads the thumbnail with Glide over a solid
 * placeholder colour, or shows only the placeholder when there is no thumbnail URL.
 */
package com.mivorio.dev137436.app214722;

import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

/**
 * The app's row binding: the title and description in the binding's text colour (the title in the
 * list's accent colour when it has one), and the thumbnail loaded by Glide over the placeholder
 * colour, cached under the binding's key.
 */
public class ItemBindingUtils implements ItemBinding {
    @Override
    public void bind(ItemViewHolder holder, BaseListItem.Binding binding, CursorAdapterBase.ItemStyle style, boolean animate) {
        // An accent colour of 0 means none, so the binding's text colour is used.
        int titleColor = style.getAccentColor() != 0 ? style.getAccentColor() : binding.textColor;
        setText(holder.title, binding.item.getTitle(), titleColor);
        setText(holder.description, binding.item.getDescription(), binding.textColor);

        // A layout without a thumbnail view gets only its texts bound.
        if (holder.thumb == null) {
            return;
        }
        ColorDrawable placeholder = new ColorDrawable(binding.placeholderColor);
        if (TextUtils.isEmpty(binding.thumb)) {
            // Clearing cancels any load still pending for a recycled row, so an earlier item's
            // image cannot arrive over the placeholder.
            Glide.clear(holder.thumb);
            holder.thumb.setImageDrawable(placeholder);
            return;
        }
        DrawableRequestBuilder<String> request = Glide.with(holder.thumb.getContext()).load(binding.thumb).placeholder(placeholder).centerCrop();
        // The key becomes part of Glide's cache key, so a changed key reloads the same URL;
        // without one only the URL is the key.
        if (binding.thumbKey != null) {
            request = request.signature(binding.thumbKey);
        }
        (animate ? request.crossFade() : request.dontAnimate()).into(holder.thumb);
    }

    /** An empty text hides its view. */
    private static void setText(TextView view, CharSequence text, int color) {
        if (view == null) {
            return;
        }
        view.setText(text);
        // Visibility follows the text, so an empty description takes no space in the row.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        // A colour of 0 leaves the view's current text colour.
        if (color != 0) {
            view.setTextColor(color);
        }
    }
}

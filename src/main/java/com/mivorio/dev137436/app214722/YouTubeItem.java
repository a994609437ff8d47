/*
 * Holds one feed video's display values and turns them into a Binding.Builder for the list. Values
 * reach it only through the builder chain. AbstractBuilder's setters store them and return self(),
 * which Builder overrides to return itself so chained calls keep the concrete type. build() then
 * hands the builder to the constructor, which copies the values into final fields.
 */
package com.mivorio.dev137436.app214722;

import android.content.Context;

import com.bumptech.glide.load.Key;

import java.util.Date;

public final class YouTubeItem extends BaseListItem {
    private final String title;
    private final String description;
    private final Date pubDate;
    private final String thumb;
    private final Key cacheKey;
    private final int fallbackColor;

    /**
     * Copies the builder's state. The placeholder colour set on the builder becomes the fallback
     * color handed to the binding.
     */
    protected <T extends YouTubeItem, B extends AbstractBuilder<T, B>> YouTubeItem(AbstractBuilder<T, B> b)
    {
        super(b);
        title = b.title;
        description = b.description;
        pubDate = b.pubDate;
        thumb = b.thumb;
        cacheKey = b.cacheKey;
        fallbackColor = b.placeholder;
    }

    @Override
    public final CharSequence getTitle() { return title; }
    @Override
    public final CharSequence getDescription() { return description; }

    @Override
    public final Binding.Builder createBinding(Context context, int position)
    {
        final Binding.Builder mb = new Binding.Builder();
        mb.item = this;
        mb.thumb = thumb;
        mb.thumbKey = cacheKey;
        mb.placeholderColor = fallbackColor;

        // The text colour is derived from the theme foreground made opaque, blended with the
        // colour ThemeUtils picks to contrast with it. It is resolved on every call from the given
        // context, so each new binding follows the current theme.
        final int textcolor = ColorUtils.ensureOpaque(ThemeUtils.resolveAttrColor(context, android.R.attr.colorForeground));
        final int inverse = ThemeUtils.contrastingColor(context, textcolor);
        int optimal = ColorUtils.blendColors(textcolor, inverse);
        final Binding.Builder result = mb.setTextColor(optimal);
        // The position is set on the builder that setTextColor hands back, because that object is
        // the one returned.
        result.position = position;

        return result;
    }

    public abstract static class AbstractBuilder<T extends YouTubeItem, B extends AbstractBuilder<T, B>> extends BaseListItem.Builder<T, B>
    {
        private static String tag = "YouTubeItem.AbstractBuilder";
        /**
         * Title and description start empty, but the setters store whatever they receive, null
         * included; the adapter passes a null description when it drops one.
         */
        private String title = "";
        private String thumb;
        private String description = "";
        private Date pubDate;
        private Key cacheKey;

        public final B setTitle(String t)
        {
            title = t;
            return self();
        }

        /**
         * The key is stored with the URL so the image loader can tell two loads of one URL apart;
         * it is kept as given, including null.
         */
        public final B setThumb(String thumb, Key key)
        {
            this.thumb = thumb;
            this.cacheKey = key;
            return self();
        }

        public final B setPubDate(Date d)
        {
            this.pubDate = d;
            return self();
        }

        public final B setDescription(String description)
        {
            this.description = description;
            return self();
        }
    }

    public final static class Builder extends AbstractBuilder<YouTubeItem, Builder> {
        private static String tag = "YouTubeItem.Builder";
        @Override
        protected final Builder self()
        {
            return this;
        }
        public final YouTubeItem build()
        {
            return new YouTubeItem(this);
        }
    }
}

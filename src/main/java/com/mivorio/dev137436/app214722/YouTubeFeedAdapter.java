/*
 * Turns rows of the feed entries cursor into list items and handles taps on them. buildItem reads
 * the title, description and pubdate of the current row, plus the thumb column when thumbnails are
 * shown, and passes them to a YouTubeItem builder with this adapter as click and long-click
 * listener. A tap opens the row's video_id in an app that handles the vnd.youtube scheme, or else
 * the watch page URL, and a long press shares the watch URL. computeDiff lets the base class
 * compare an old and a new cursor through EntryDiffCallback.
 */
package com.mivorio.dev137436.app214722;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.util.DiffUtil;
import android.view.View;

import com.bumptech.glide.signature.EmptySignature;
import com.bumptech.glide.signature.StringSignature;

import java.util.Date;
import java.util.List;

public final class YouTubeFeedAdapter extends CursorAdapterBase implements ItemLongClickListener, ItemClickListener {
    protected boolean showThumbnails;
    protected boolean compactMode;
    private int primaryColor;

    public YouTubeFeedAdapter(Context context, String itemKey) {
        super(new LayoutConfig(R.layout.list_4x3_title_desc_01), itemKey);
        useGlideTransitions = true;
        itemStyle.setAccentColor(ColorOverride.accentColor);
        // Resolved once, from the theme of the context given here; it becomes the placeholder
        // colour whenever no accent override is set.
        primaryColor = ThemeUtils.resolveAttrColor(context, R.attr.colorPrimary);
        showThumbnails = true;
        compactMode = false;
    }

    @Override
    public final BaseListItem buildItem(Context context, Cursor cursor, int position) {
        if (cursor == null) {
            return null;
        }
        final String thumb = showThumbnails ? cursor.getString(cursor.getColumnIndexOrThrow("thumb")) : null;
        final String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        String desc = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        if(desc != null )
        {
            // A description that repeats the title or is empty is dropped so only the title shows.
            // Otherwise leading whitespace is stripped, so "   Intro" becomes "Intro".
            if (desc.equals(title) || desc.equals("")) desc = null;
            else desc = desc.replaceAll("^\\s+","");
        }
        final String dateStr = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
        Date d = null;
        // A null or empty pubdate leaves the date null rather than passing it to the parser.
        if (dateStr != null && !dateStr.equals("")) d = TimeUtils.parseDate(dateStr);
        // The raw pubdate string also serves as the Glide signature of the thumbnail, so a new
        // pubdate for the same URL forces a fresh load instead of reusing a cached image. Without
        // a date, the empty signature is used.
        return new YouTubeItem.Builder()
            .setTitle(title)
            .setDescription(desc)
            .setPubDate(d)
            .setThumb(thumb, (dateStr != null && !dateStr.equals("")) ? new StringSignature(dateStr) : EmptySignature.obtain())
            .setImageLoader(imageLoader)
            .setPopupMenuCreator(popupMenuCreator)
            .setClipboardBinding(this.listOptions.clipboardBinding)
            .setContext(context)
            .setPosition(position)
            .setLongClickListener(this)
            .setClickListener(this)
            .setPlaceholder(ColorOverride.accentColor != 0 ? ColorOverride.accentColor : primaryColor)
            .build();
    }

    @Override
    public final boolean onItemLongClick(View v, ItemViewHolder holder) {
        final int adapterPosition = holder.getAdapterPosition();
        Cursor cursor = getCursor(adapterPosition);
        // getAdapterPosition returns NO_POSITION (-1) while the holder has no position, and in
        // that case no chooser is shown.
        if (adapterPosition >= 0) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            String vidId = cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
            String url = "http://www.youtube.com/watch?v="+vidId;
            // The URL always begins with the watch prefix, so the shared text is the URL followed
            // by ": ".
            sendIntent.putExtra(Intent.EXTRA_TEXT, !url.equals("") ? (url + ": ") : url);
            v.getContext().startActivity(Intent.createChooser(sendIntent, v.getContext().getString(R.string.share_using)));
        }
        // Returns true in every case, so the long press is consumed even when nothing was shared.
        return true;
    }

    @Override
    public final void onItemClick(View v, ItemViewHolder holder) {
        final int adapterPosition = holder.getAdapterPosition();
        Cursor cursor = getCursor(adapterPosition);
        if (cursor != null) {
            String vidId = cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
            String url = "";
            if (vidId != null && !vidId.equals(""))
                url = "http://www.youtube.com/watch?v="+vidId;

            Intent intent = null;
            // A null or empty video id leaves the intent null, so the tap opens nothing.
            if (vidId != null && !vidId.equals("")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + vidId));
                intent.putExtra("VIDEO_ID", vidId);
                // verify it resolves
                PackageManager packageManager = v.getContext().getPackageManager();
                // MATCH_DEFAULT_ONLY limits the query to activities that accept implicit intents
                // with the default category, as startActivity requires. When none match, the web
                // watch URL replaces the app intent.
                List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (0 == activities.size())
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } else if (url != null && !url.equals("")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            if(intent != null) {
                // If starting the chosen activity still fails, the web URL is tried once more and
                // any failure of that second attempt is swallowed, so a tap never throws.
                try {
                    v.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // fallback
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        v.getContext().startActivity(intent);
                    } catch (Exception e2) {
                        // ignored
                    }
                }
            }
        }
    }

    @Override
    protected final DiffUtil.DiffResult computeDiff(Cursor oldCursor, Cursor newCursor, int oldIdCol, int newIdCol) {
        // Passing false skips move detection, so a reordered row shows up as a removal plus an
        // insertion; the ids come from the columns the base class passes in.
        return DiffUtil.calculateDiff(new EntryDiffCallback(oldCursor, newCursor, oldIdCol, newIdCol), false);
    }

}

/*
 * Reads tag metadata from an asset file descriptor on a background thread and hands it to a
 * listener on the main thread. doInBackground gives the descriptor's offset and length to
 * MediaMetadataRetriever and builds a MediaMetadata from the title, artist, album, year, duration
 * and genre tags. If that fails it falls back to MediaMetadata.empty(). onPostExecute delivers the
 * result unless the task was cancelled, and onCancelled drops the listener.
 */
package com.mivorio.dev137436.app214722;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoaderTask extends AsyncTask<AssetFileDescriptor, Void, MediaMetadata> implements MetadataCallback
{
	private MetadataLoadListener listener;

	public MetadataLoaderTask(MetadataLoadListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected MediaMetadata doInBackground(AssetFileDescriptor... params)
	{
			final MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
			// At least one argument is required because params[0] is read unconditionally; only
			// the first is used, and a null one yields the empty result.
			if (params[0] != null)
			{
			try
			{
                    AssetFileDescriptor afd = params[0];
                    // The offset and length limit reading to the asset's own slice of the file
                    // behind the descriptor.
                    metaRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    // Artist falls back to the album-artist tag when the artist tag is missing;
                    // every other field is passed as extracted, possibly null.
                    return new MediaMetadata.Builder().setTitle(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                            .setArtist((metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null) ? metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : metaRetriever
                                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                            .setAlbum(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).setYear(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                            .setDuration(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).setGenre(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
			}
			catch (RuntimeException e)
			{
    			// Thrown when the data source can't be set or read; the failure is logged and the
    			// empty result below is returned instead.
    			e.printStackTrace();
			}

            finally
			{
                // Runs on success and failure alike, after the result has been built.
                // release() is declared to throw IOException since API 29; nothing is left to do then.
                try { metaRetriever.release(); } catch (IOException e) { e.printStackTrace(); }
            }
			}

			return MediaMetadata.empty();
	}

	@Override
	protected void onPostExecute(MediaMetadata metadata)
	{
		// After cancellation onCancelled has cleared the listener, so nothing is delivered.
		if (!isCancelled() && listener != null)
			listener.onMetadataLoaded(metadata);
	}

	@Override
	protected void onCancelled()
	{
		// Dropping the reference keeps a cancelled task from holding on to the listener.
		listener = null;
	}
}

/*
 * Single-method callback through which loaded track tags, as a MediaMetadata, are delivered.
 */
package com.mivorio.dev137436.app214722;

/** Given the tags a MetadataLoaderTask has read. */
public interface MetadataLoadListener {
    void onMetadataLoaded(MediaMetadata metadata);
}

/*
 * Callback for one metadata lookup of an AudioItem: a loaded result goes, with the item, to the
 * outer Radio86948's showTrackInfo, and the error codes noted below store the failing URL in its
 * lastBadHtml field.
 */
package com.mivorio.dev137436.app214722;

final class Radio86948ResolveListener implements MetadataTask.Callback {
  final Radio86948 outer;
  final AudioItem item;
  
  Radio86948ResolveListener(Radio86948 radio, AudioItem item) {
    this.outer = radio;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(ResolveResult resolveResult) {
    outer.showTrackInfo(item, resolveResult);
  }
  
  public final void onError(final String url, int code) {
    // Only codes -3 and -1 record the URL. Every other error code is ignored.
    if ((code == -3) || (code == -1))  {
      outer.lastBadHtml=url;
    } 
  }
}

package com.mivorio.dev137436.app214722;

final class Radio86948ResolveListener implements MetadataTask.Callback {
  final Radio86948 radio;
  final AudioItem item;
  
  Radio86948ResolveListener(Radio86948 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(ResolveResult resolveResult) {
    radio.showTrackInfo(item, resolveResult);
  }
  
  public final void onError(final String mainUrl, int settingsButton) {
    // Only codes -3 and -1 record the URL. Every other error code is ignored.
    if ((settingsButton == -3) || (settingsButton == -1))  {
      radio.lastBadHtml=mainUrl;
    } 
  }
}

package com.mivorio.dev728034.app1046187;

final class Audio606607$16 implements TrackInfoLoader.Listener {
   final Audio606607 owner;
   final AudioItem item;

   Audio606607$16(Audio606607 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded(ShoutcastInfo info) {
      this.owner.showTrackInfo(this.item, info);
   }

   @Override
   public final void onLoadError(String html, int errorCode) {
      // Only error codes -3 and -1 store the raw HTML; any other error leaves lastBadHtml
      // unchanged.
      if(errorCode == -3 || errorCode == -1) {
         this.owner.lastBadHtml = html;
      }

   }
}

package com.mivorio.dev728034.app1046187;

final class Audio606619$18 implements Runnable {
   final Audio606619 owner;
   final AudioItem item;

   Audio606619$18(Audio606619 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.stopRefreshAnimation();
      this.owner.prepareTrackInfoDialog();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.updateTrackInfoViews();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}

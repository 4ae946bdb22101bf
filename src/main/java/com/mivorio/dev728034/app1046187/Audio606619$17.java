package com.mivorio.dev728034.app1046187;

final class Audio606619$17 implements TrackInfoCallback {
   final Audio606619 owner;
   final AudioItem item;

   Audio606619$17(Audio606619 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      this.owner.stopRefreshAnimation();
      this.owner.trackInfoTitle = this.item.title;
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.updateTrackInfoViews();
      this.owner.showingTrackInfo = true;
      this.owner.prepareTrackInfoDialog();
      this.owner.showDialog(2);
   }
}

package com.mivorio.dev728034.app1046187;

import android.widget.Toast;

final class Audio606607$19 implements Runnable {
   final Audio606607 owner;

   Audio606607$19(Audio606607 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}

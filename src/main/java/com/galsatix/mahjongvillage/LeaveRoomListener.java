package com.galsatix.mahjongvillage;

import android.content.DialogInterface;

/**
 * When the dialog button is clicked, leaves the current multiplayer room through the enclosing
 * activity's helper.
 */
class LeaveRoomListener implements DialogInterface.OnClickListener {
  final MyActivity outer;

  LeaveRoomListener(final MyActivity parent) {
    this.outer = parent;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    this.outer.multiplayerHelper.doLeaveRoom();
  }
}

package com.galsatix.mahjongvillage;

import android.content.DialogInterface;

/**
 * When the dialog button is clicked, leaves the current multiplayer room through the activity's
 * helper.
 */
class LeaveRoomListener implements DialogInterface.OnClickListener {
  final MyActivity activity;

  LeaveRoomListener(final MyActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    this.activity.multiplayerHelper.doLeaveRoom();
  }
}

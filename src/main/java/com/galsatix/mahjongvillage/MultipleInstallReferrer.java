/*
 * Broadcast receiver that hands every received intent, with its context, to a new Google Analytics
 * CampaignTrackingReceiver.
 */
package com.galsatix.mahjongvillage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class MultipleInstallReferrer extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    (new CampaignTrackingReceiver()).onReceive(context, intent);
  }
}

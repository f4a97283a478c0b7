/*
 * Receives broadcasts but takes no action: onReceive ignores both its context and intent.
 */
package com.torvevik.alert.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver {
  
  @Override
  public void onReceive(Context context, Intent intent) {
  }
}

/*
 * Broadcast receiver whose onReceive takes no action on any intent it gets.
 */
package com.welnerex.family;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}

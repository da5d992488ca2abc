/*
 * Background IntentService that handles a SET_DOWNLOADED intent carrying filename, key and path
 * extras. It loads an AudioCacheMap from that file, records the key as downloaded at that path,
 * and saves the map back. It reports CANCELLED, ERROR or SAVED by local broadcast, copying the
 * request's extras into each. onStartCommand runs on the main thread before an intent is queued:
 * on Android 8.0+ it puts the service in the foreground with a quiet notification, and a CANCEL
 * action cancels the CancelSignal held in task while the worker thread is in load or save. The
 * foreground is left after each handled intent, and onDestroy cancels any signal still set.
 */
package com.welnerex.family;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; null while no load or save is running.
	 */
	private volatile CancelSignal task;
	private LocalBroadcastManager localBroadcastManager;

	private static String channelId = "audio_cache";
	/**
	 * Set only on Android 8.0+ when onStartCommand enters the foreground, and cleared wherever
	 * stopForeground is called.
	 */
	private boolean foreground;
	private static int notificationId = R.id.audio_cache_save_notification;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	/**
	 * Copying the request's extras lets receivers tell which filename and key the result belongs
	 * to.
	 */
	private void broadcastCancelled(Intent intent)
	{
		Intent result = new Intent();

		result.setAction("com.welnerex.family.AudioCacheUpdater.broadcast.CANCELLED");
		result.addCategory(Intent.CATEGORY_DEFAULT);

		if(intent != null)
			result.putExtras(intent.getExtras());

		localBroadcastManager.sendBroadcast(result);
	}

	private void broadcastError(Intent intent)
	{
		Intent result = new Intent();

		result.setAction("com.welnerex.family.AudioCacheUpdater.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);

		if(intent != null)
			result.putExtras(intent.getExtras());

		localBroadcastManager.sendBroadcast(result);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26, and this channel must exist before onStartCommand
		// builds a notification on channelId.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	@Override
	public void onDestroy()
	{
		// Cancels a load or save still running when the service is destroyed, for example after
		// stopSelf from a CANCEL.
		if(task != null)
		{
			task.cancel();
			task = null;
		}

		if(foreground)
		{
			stopForeground(true);
			foreground = false;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Each outcome (cancelled, load error, saved) breaks out here, skipping the trailing
		// broadcastError but still reaching the foreground cleanup at the end.
		handle:
		if(intent != null)
		{
			final String action = intent.getAction();

			if("com.welnerex.family.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.welnerex.family.extra.AUDIO_CACHE_FILENAME");

				// A missing or empty filename, key or path falls through to broadcastError.
				if(filename != null && filename.length() > 0)
				{
					final String key = intent.getStringExtra("com.welnerex.family.extra.KEY");

					if(key != null && key.length() > 0)
					{
						final String path = intent.getStringExtra("com.welnerex.family.extra.PATH");

						if(path != null && path.length() > 0)
						{
							// Load the cache map, mark the entry as downloaded and save the map back
							AudioCacheMap audioCacheMap = new AudioCacheMap();

							// Kept in a field so a CANCEL intent arriving through onStartCommand
							// on the main thread can cancel the running load or save; the local
							// copy stays readable after onDestroy clears the field.
							CancelSignal signal = task = new CancelSignal();
							try
							{
								audioCacheMap.load(this, filename, signal);
								// Cancellation is checked after load returns; a cancelled load
								// ends the request with CANCELLED and the map is not saved.
								if(signal.isCancelled())
								{
									broadcastCancelled(intent);
									task = null;
									break handle;
								}
								task = null;
							}
							catch(FileNotFoundException e)
							{
								// A missing file is not an error, the entry is still recorded
							}
							catch(IOException e)
							{
								e.printStackTrace();
								broadcastError(intent);
								task = null;
								break handle;
							}

							// For key k and path p, the entry gets path p, complete true and state
							// DOWNLOADED, then the whole map is written back to the same file.
							audioCacheMap.setPath(key, path);
							audioCacheMap.setComplete(key, true);
							audioCacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

							if(filename != null && filename.length() > 0)
							{
								// A fresh signal for the save, so a cancel raised during the load
								// does not carry over.
								signal = task = new CancelSignal();
								try
								{
									audioCacheMap.save(this, filename, signal);
									if(signal.isCancelled())
									{
										broadcastCancelled(intent);
										break handle;
									}
									task = null;

									// Report that the map was saved
									Intent result = new Intent();

									result.setAction("com.welnerex.family.AudioCacheUpdater.broadcast.SAVED");
									result.addCategory(Intent.CATEGORY_DEFAULT);

									if(intent != null)
										result.putExtras(intent.getExtras());

									localBroadcastManager.sendBroadcast(result);

									break handle;
								}
								catch(IOException e)
								{
									// A failed save leaves the nested blocks and ends with
									// broadcastError.
									e.printStackTrace();
								}
							}
						}
					}
				}

				broadcastError(intent);
			}
			else if("com.welnerex.family.AudioCacheUpdater.action.CANCEL".equals(action))
			{
			}
		}

		// Runs after every intent, so the foreground entered in onStartCommand ends once this
		// intent is handled.
		if(foreground)
		{
			stopForeground(true);
			foreground = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Android 8.0 (Oreo) - Foreground services need to show a notification
		if(intent != null)
		{
			// Every start on 8.0+ enters the foreground before the intent is queued, CANCEL
			// included.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
					.setContentTitle(getString(R.string.audio_notification_saving))
					.setContentText("")
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(R.drawable.ic_save_white_24dp)
					.setShowWhen(false)
					.build();

				foreground = true;
				startForeground(notificationId, notification);
			}

			String action = intent.getAction();
			if(action != null)
			{
				if(action.equals("com.welnerex.family.AudioCacheUpdater.action.CANCEL"))
				{
					// Runs on the main thread while the worker may be inside load or save; the
					// cancelled signal makes that step end with CANCELLED.
					if(task != null)
						task.cancel();

					// Leave the foreground
					stopForeground(true);
					foreground = false;

					// Stopping the service triggers onDestroy, which cancels any task still set.
					stopSelf();
				}
			}
		}

		// The superclass queues the intent, CANCEL included, for onHandleIntent on the worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Reads the track, its assets folder and the sound type from intent extras, then opens the track
 * either from the app's assets or from its URL. From Android Q on, it creates the media store
 * entry first and writes the bytes through it. On older versions, it writes the file into the
 * public folder first and then registers its path. Either way, the new entry's URI becomes the
 * default for the type. The outcome goes out as a local broadcast that carries the type.
 */
package com.welnerex.family;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (bundled or on a web host) to the shared ringtones, notifications or alarms
 * folder through the media store and makes it the default sound of that type. It reports
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.welnerex.family.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Closes only the output stream, which each caller opens just for this copy; the input is
     * closed by the caller's try-with-resources.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                target.write(buffer, 0, n);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means ringtone. Any type other than alarm or notification also
        // lands in the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file keeps the URL's last segment as its name: "songs/bell.mp3" gives
            // "bell.mp3".
            String name = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A bundled track is looked up under its folder: folder "audio" and url "bell.mp3"
            // give "audio/bell.mp3". This path is used only when isAsset() is true.
            String asset = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
            Uri uri;
            try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.url).openStream()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The media store keeps the file; the app writes it through the store.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null)
                        throw new IOException("The media store took no entry for " + name);
                    copy(in, getContentResolver().openOutputStream(uri));
                } else {
                    // The file is written completely before the entry is inserted, so the DATA
                    // column names a finished file.
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    File file = new File(dir, name);
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                    if (uri == null)
                        throw new IOException("The media store took no entry for " + file);
                }
            }
            // Reached only with a non-null uri, because both branches throw when the insert
            // returns none.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.putExtra(PREFIX + "URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // The error intent replaces the success one, so no URI extra is sent. A null message
            // travels as the text "null".
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Both the success and the error broadcast carry the type, so a receiver can tell which
        // default sound the outcome concerns.
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

/*
 * Opens the first descriptor passed in doInBackground, reads the track's tags through
 * UrlInfoTask.read, and hands the result to the callback in onPostExecute. A read failure gives
 * the callback null.
 */
package com.welnerex.family;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track bundled with the app. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The try-with-resources closes the descriptor whether reading succeeds or fails, and the
        // finally block releases the retriever in both cases.
        try (AssetFileDescriptor asset = assets[0]) {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return UrlInfoTask.read(retriever);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            UrlInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}

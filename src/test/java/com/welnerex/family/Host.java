package com.welnerex.family;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.TrackServer;

/**
 * Plays the parts around the app's screens under Robolectric: the stand-in web host of stubs/ on
 * the port the app's arrays name, the device's media player and tag reader, which learn each
 * track's length and tags from the track files, its mounted shared storage, and Android, which
 * binds the screens to the player service and starts the services they ask for.
 */
final class Host implements AutoCloseable {
    /** How long a live stream plays before it ends. */
    static final int STREAM_MILLIS = 3600000;

    final Application app = RuntimeEnvironment.getApplication();
    final Services services = new Services();
    final TrackServer server;

    Host() throws IOException {
        server = new TrackServer(TrackServer.FILES, TrackServer.PORT);
        Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
        // A bundled track is known by where it starts in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (File track : new File("src/main/assets/audio").listFiles()) {
            try (AssetFileDescriptor asset = app.getAssets().openFd("audio/" + track.getName())) {
                learn(DataSource.toDataSource("asset@" + asset.getStartOffset()), track, media);
            }
        }
        for (File track : new File(TrackServer.FILES, "tracks").listFiles())
            learn(DataSource.toDataSource(server.url("tracks/" + track.getName())), track, media);
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                media.getOrDefault(source, new ShadowMediaPlayer.MediaInfo(STREAM_MILLIS, 10)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioService player = services.running(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
    }

    private static void learn(DataSource source, File track, Map<DataSource, ShadowMediaPlayer.MediaInfo> media)
            throws IOException {
        Map<String, String> tags = TrackServer.tagsOf(track);
        media.put(source, new ShadowMediaPlayer.MediaInfo(Integer.parseInt(tags.getOrDefault("TLEN", "1000")), 10));
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] frames = {"TIT2", "TPE1", "TALB", "TYER"};
        for (int i = 0; i < keys.length; i++)
            if (tags.containsKey(frames[i]))
                ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags.get(frames[i]));
    }

    @Override
    public void close() {
        services.close();
        server.stop();
    }
}

package com.velnenor.wallpaper.liquid;

import android.content.res.AssetFileDescriptor;
import android.media.MediaFormat;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** Tells Robolectric's media shadows that a folder's unlock video holds an H.264 track. */
public final class VideoTracks {

    /** The bytes of one sample as Robolectric's extractor reads them (its codec's buffer size). */
    private static final int SAMPLE_SIZE = 512;

    public static void register(String folder, int samples) throws IOException {
        String video = RuntimeEnvironment.getApplication().getString(R.string.unlock_video);
        try (AssetFileDescriptor afd =
                     RuntimeEnvironment.getApplication().getAssets().openFd(folder + video)) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(afd),
                    MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 112),
                    new byte[samples * SAMPLE_SIZE]);
        }
    }
}

/*
 * Drives the unlock video through real engines and broadcasts, then tests VideoPlayer and
 * VideoStream on their own. VideoTracks registers a fake H.264 track with a set number of samples
 * before a stream opens it; a folder with nothing registered behaves as a missing video. The
 * player decodes on its own looper thread. Tests either run that looper freely and call settle to
 * wait until it has nothing left, or pause it and step one message at a time. Player state and
 * stream flags are read by reflection: mStreamState on the video handler, mStreamCondition and
 * mIsPlaying on the player, and mConfigured and mInEos on the stream.
 */
package com.velnenor.wallpaper.liquid;

import static com.velnenor.wallpaper.liquid.WallpaperEngineTest.player;
import static com.velnenor.wallpaper.liquid.WallpaperEngineTest.setLocked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.wallpaper.light.j81.BlackWallpaperService;
import com.velnenor.wallpaper.light.j81.GrayWallpaperService;
import com.velnenor.wallpaper.liquid.host.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Unlock, lock and a missing video, through the engines; then the player's rules. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackTest {

    /** Unlocking plays the video once to the end of the stream and shows the logo. */
    @Test
    public void unlockPlaysTheVideoOnceToItsEndAndShowsTheLogo() throws Exception {
        // The track must be registered before startLocked opens the stream; otherwise the stream
        // finds no video (see the missing-video test).
        VideoTracks.register("cid88/", 3);
        WallpaperRenderer renderer = startLocked();
        VideoPlayer player = player(renderer);

        // The receiver reads the keyguard and interactive state when the broadcast arrives, so the
        // state must be set before sending it.
        setLocked(false, true);
        broadcast(Intent.ACTION_USER_PRESENT);
        settle(player);

        assertEquals("STOPPED", state(player));
        assertFalse(isPlaying(player));
        // A stream that has played to its end is left unconfigured; the lock test below shows that
        // a rewound stream stays configured.
        assertFalse("stopped at the end of the stream", configured(player));
        assertFalse(ReflectionHelpers.<Boolean>getField(logo(renderer), "mHidden"));
    }

    /** The screen going off stops the playing video and rewinds it for the next unlock. */
    @Test
    public void lockStopsThePlayingVideoAndRewindsItForTheNextUnlock() throws Exception {
        VideoTracks.register("cid88/", 3);
        WallpaperRenderer renderer = startLocked();
        VideoPlayer player = player(renderer);
        // Pausing the decoding looper lets the test step one message at a time; run freely, the
        // three-sample video could end before the lock arrives.
        ShadowLooper decoder = decoderLooper(player);
        decoder.pause();
        setLocked(false, true);
        broadcast(Intent.ACTION_USER_PRESENT);
        decoder.runOneTask(); // PLAY
        decoder.runOneTask(); // ADVANCE: the first frame
        assertEquals("PLAYING", state(player));

        setLocked(false, false);
        broadcast(Intent.ACTION_SCREEN_OFF);
        // The decoder is still paused here, so mIsPlaying must have dropped on the broadcast
        // itself, before the decoding thread handles anything.
        assertFalse(isPlaying(player));
        assertTrue(ReflectionHelpers.<Boolean>getField(logo(renderer), "mHidden"));
        decoder.unPause();
        settle(player);
        assertEquals("STOPPED", state(player));
        assertTrue("rewound, ready to decode", configured(player));
        // Clearing mInEos shows the rewind reset input end-of-stream, so the next play decodes
        // from the start.
        assertFalse(ReflectionHelpers.<Boolean>getField(stream(player), "mInEos"));

        setLocked(false, true);
        // SCREEN_ON on an unlocked, interactive device starts playback again without a
        // USER_PRESENT.
        broadcast(Intent.ACTION_SCREEN_ON);
        settle(player);
        assertEquals("STOPPED", state(player));
        assertFalse("played to the end again", configured(player));
    }

    /** Without its video the wallpaper shows its folder's backup until a rebuild works. */
    @Test
    public void missingVideoShowsTheBackupUntilTheNextUpdateRebuildsTheStream() throws Exception {
        WallpaperRenderer renderer = WallpaperHost.start(GrayWallpaperService.class, false)
                .renderer();
        renderer.onSurfaceCreated(null, null);
        VideoPlayer player = player(renderer);
        VideoShader shader = ReflectionHelpers.getField(renderer, "mVideoShader");
        // Nothing is registered for cid81/, so opening the stream fails during startup and the
        // player is marked for a restart.
        assertEquals("NEEDS_RESTART", condition(player));

        // A draw alone does not recover the stream while the track is still absent, so the
        // condition stays NEEDS_RESTART.
        renderer.onDrawFrame(null);
        assertEquals("NEEDS_RESTART", condition(player));
        settle(player); // no decoding loop runs on the lost stream
        assertTrue(ReflectionHelpers.<Boolean>getField(shader, "mUseBackup"));
        // A handle above -1 shows that the folder's backup image was uploaded as a texture.
        assertTrue("cid81/backup.jpg loaded",
                ReflectionHelpers.<Integer>getField(shader, "mBackupTextureHandle") > -1);

        // Once the track exists, the next drawn frame rebuilds the stream, and this time the
        // rebuild succeeds.
        VideoTracks.register("cid81/", 3);
        renderer.onDrawFrame(null);
        assertEquals("FINE", condition(player));
        settle(player);
        assertEquals("STOPPED", state(player));
        assertFalse("played the rebuilt stream to its end", configured(player));
        // One more frame is needed before the shader leaves the backup for the video.
        renderer.onDrawFrame(null);
        assertFalse(ReflectionHelpers.<Boolean>getField(shader, "mUseBackup"));
    }

    /** A codec that fails while rewinding: the stream waits for the next play(), not update(). */
    @Test
    public void streamLostWhileRewindingIsRebuiltOnlyByTheNextPlay() throws Exception {
        VideoTracks.register("cid88/", 3);
        AtomicInteger failures = new AtomicInteger(1);
        // The codec throws on its first call only: getAndDecrement returns 1 the first time and 0
        // or less after that, and from then on the codec copies input to output.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> {
                    if (failures.getAndDecrement() > 0) {
                        throw new IllegalStateException("codec failure");
                    }
                    out.put(in);
                }));
        WallpaperRenderer renderer = startLocked();
        VideoPlayer player = player(renderer);
        // The failure comes during startLocked's first rewind pass, which leaves the player marked
        // for a lazy restart rather than a plain one.
        assertEquals("NEEDS_LAZY_RESTART", condition(player));

        Object lostHandler = player.getVideoHandler();
        renderer.onDrawFrame(null);
        // The same handler object after a draw shows that the render thread's update did not
        // rebuild the stream.
        assertSame(lostHandler, player.getVideoHandler());

        player.play();
        // play() replaces the video handler, so it is the call that rebuilds the stream.
        assertNotSame(lostHandler, player.getVideoHandler());
        assertEquals("FINE", condition(player));
        settle(player);
        assertFalse("played to the end", configured(player));
    }

    /** A second PLAY while playing neither restarts the stream nor starts another loop. */
    @Test
    public void playWhilePlayingKeepsTheRunningPlayback() throws Exception {
        VideoTracks.register("cid88/", 3);
        VideoPlayer player = player(startLocked());
        ShadowLooper decoder = decoderLooper(player);
        decoder.pause();
        player.play();
        decoder.runOneTask(); // PLAY
        decoder.runOneTask(); // ADVANCE: the first frame
        // The stream's start time is the playback clock; if a second PLAY restarted playback it
        // would reset this value.
        long clock = ReflectionHelpers.getField(stream(player), "mStartTimeNanos");

        player.play();
        // Only the second PLAY message is run, so the clock is compared before any later frame
        // could move it.
        decoder.runOneTask(); // the second PLAY
        assertEquals(clock, (long) ReflectionHelpers.getField(stream(player), "mStartTimeNanos"));
        decoder.unPause();
        settle(player);
        assertEquals("STOPPED", state(player));
        assertFalse(isPlaying(player));
    }

    /** A rebuild on the render thread while the decoding thread ends the video: neither waits. */
    @Test
    public void rebuildWhileTheVideoEndsDoesNotFreezeRendering() throws Exception {
        VideoTracks.register("cid88/", 3);
        VideoPlayer player = player(startLocked());
        // The decoding thread is the one behind the video handler's looper.
        Thread decoding = player.getVideoHandler().getCurrentHandler().getLooper().getThread();
        Thread render = new Thread(() -> {
            // Holding the player's monitor while playing and rebuilding makes this thread act like
            // the render thread inside update().
            synchronized (player) { // held as update() holds it while it rebuilds the stream
                player.play();
                // The loop spins until playback has ended or the decoding thread is blocked
                // waiting for the monitor this thread holds.
                while (isPlaying(player) && decoding.getState() != Thread.State.BLOCKED) {
                    Thread.yield();
                }
                // The rebuild happens while this thread still holds the monitor. If init waited
                // for a decoding thread that is itself waiting on the monitor, neither would ever
                // proceed.
                player.init(player.getTextureHandle());
            }
        });
        render.start();
        // A thread still alive after ten seconds counts as a deadlock; it is interrupted before
        // the assertion so it is not left running unnoticed.
        render.join(10000);
        boolean frozen = render.isAlive();
        render.interrupt();
        assertFalse("rendering froze", frozen);
    }

    /** VideoStream: the end of the stream comes with the last frame out, not the last sample in. */
    @Test
    public void streamEndsOnlyOnceItsLastFrameIsOut() throws Exception {
        VideoTracks.register("cid88/", 2);
        // This sets Utils' asset path to the folder registered above, as an engine would before
        // its stream opens.
        Utils.setAssetPath(RuntimeEnvironment.getApplication(), 88, false);
        VideoStream stream = new VideoStream("unlock.mp4",
                RuntimeEnvironment.getApplication().getAssets(), null);
        assertFalse("not started", stream.advance());
        stream.start();

        // With two samples, the trace is: advance 1 reports the output format (false), 2 outputs
        // the first frame, 3 queues end-of-input (mInEos), 4 outputs the end, and 5 returns false.
        assertFalse("the decoder first tells its output format", stream.advance());
        assertTrue(stream.advance());
        assertTrue(stream.hasRenderedOneFrame());
        assertTrue(stream.advance());
        assertTrue(ReflectionHelpers.<Boolean>getField(stream, "mInEos"));
        assertFalse("all samples are in, the end is not out", stream.reachedEndOfStream());
        assertTrue(stream.advance());
        assertTrue(stream.reachedEndOfStream());
        assertFalse(stream.advance());

        // A rewind clears the end flag, so the same stream decodes again without being rebuilt.
        stream.rewind(); // loops the video
        assertFalse(stream.reachedEndOfStream());
        assertTrue("the rewound stream decodes again", stream.advance());
    }

    /** VideoStream: a video that cannot be opened loses the stream's resources at start. */
    @Test
    public void streamThatCannotOpenItsFileLosesItsResources() {
        AtomicInteger losses = new AtomicInteger();
        VideoStream stream = new VideoStream("missing.mp4",
                RuntimeEnvironment.getApplication().getAssets(), null);
        // The listener counts how many times the stream reports its resources lost, so the test
        // can check that start reported it exactly once.
        stream.setOnStreamResourcesLostListener(losses::incrementAndGet);
        stream.start();
        assertEquals(1, losses.get());
        // A lost stream neither decodes nor reports an end, so the player cannot mistake it for a
        // video that finished.
        assertFalse(stream.advance());
        assertFalse(stream.reachedEndOfStream());
    }

    /** The Black wallpaper, locked, its surface created and its first rewind pass done. */
    private static WallpaperRenderer startLocked() throws InterruptedException {
        // Starting locked keeps the engine from playing at start; settle then drains the first
        // rewind pass.
        setLocked(true, true);
        WallpaperRenderer renderer = WallpaperHost.start(BlackWallpaperService.class, false)
                .renderer();
        renderer.onSurfaceCreated(null, null);
        settle(player(renderer));
        return renderer;
    }

    private static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        // Idling the main looper runs the registered receivers before the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowLooper decoderLooper(VideoPlayer player) {
        return shadowOf(player.getVideoHandler().getCurrentHandler().getLooper());
    }

    /** Waits until the decoding thread has nothing left to do. */
    private static void settle(VideoPlayer player) throws InterruptedException {
        // Each probe is posted to the decoding thread and reports whether its queue was empty at
        // that moment. If messages are still queued, another probe is posted, up to 1000 times,
        // each waiting up to five seconds.
        Handler handler = player.getVideoHandler().getCurrentHandler();
        for (int i = 0; i < 1000; i++) {
            ArrayBlockingQueue<Boolean> idle = new ArrayBlockingQueue<>(1);
            handler.post(() -> idle.add(Looper.myQueue().isIdle()));
            if (Boolean.TRUE.equals(idle.poll(5, TimeUnit.SECONDS))) {
                return;
            }
        }
        throw new AssertionError("the decoding thread does not settle");
    }

    private static Logo logo(WallpaperRenderer renderer) {
        return ReflectionHelpers.getField(renderer, "mLogo");
    }

    private static VideoStream stream(VideoPlayer player) {
        return ReflectionHelpers.getField(player, "mVideoStream");
    }

    /**
     * False means the stream stopped at its end; true means it was rewound and is ready to decode
     * again.
     */
    private static boolean configured(VideoPlayer player) {
        return ReflectionHelpers.getField(stream(player), "mConfigured");
    }

    private static boolean isPlaying(VideoPlayer player) {
        return ReflectionHelpers.getField(player, "mIsPlaying");
    }

    /**
     * The stream state lives on the video handler, while the stream condition below lives on the
     * player.
     */
    private static String state(VideoPlayer player) {
        return ReflectionHelpers.getField(player.getVideoHandler(), "mStreamState").toString();
    }

    private static String condition(VideoPlayer player) {
        return ReflectionHelpers.getField(player, "mStreamCondition").toString();
    }
}

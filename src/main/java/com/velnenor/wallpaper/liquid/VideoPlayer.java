/*
 * Plays a video asset into an external OpenGL ES texture and draws it through a VideoShader. init
 * connects a SurfaceTexture on the caller's texture handle to a VideoStream through a Surface. It
 * then starts a VideoHandler whose own HandlerThread decodes one step per message. Frame callbacks
 * set a flag and request a render, and update() on the render side latches the frame and its UV
 * matrix. When the stream loses its resources, mStreamCondition leaves FINE, bind() shows the
 * backup image, and the stream is rebuilt on the next update() or the next play().
 */
package com.velnenor.wallpaper.liquid;

import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.view.Surface;

class VideoPlayer extends Renderable implements SurfaceTexture.OnFrameAvailableListener {

    private static final boolean DEBUG = false;

    // Messages handled by VideoHandler
    private static final int MSG_PLAY = 0;
    private static final int MSG_STOP = 1;
    private static final int MSG_ADVANCE = 2;
    private static final int MSG_REWIND = 3;
    private static final int MSG_ADVANCING_REWIND = 4;

    /**
     * Volatile because the decoding thread writes it in onResourcesLost without the lock. Any
     * value other than FINE makes bind() show the backup texture.
     */
    private volatile StreamCondition mStreamCondition = StreamCondition.FINE;
    private final AssetManager mAssetManager;
    private final String mAssetFile;
    private final GLSurfaceView mView;
    private final String mLogTag;

    /**
     * Kept so that resetStream can rebuild everything on the same texture.
     */
    private int mTextureHandle;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private VideoHandler mVideoHandler = null;

    private volatile boolean mIsPlaying = false;
    private volatile boolean mNewFrameAvailable = false;

    /**
     * Rewritten only when update() latches a new frame, so bind reuses the previous matrix between
     * frames.
     */
    private final float[] mUvTransform = new float[16];

    private VideoStream mVideoStream = null;

    /**
     * Creates a drawable video.
     *
     * @param assetManager The asset manager to be used to load assets from file
     * @param assetFile    The filename of the video asset file
     * @param view         The apps view to request rerendering upon
     * @param videoShader  The shader to render the texture on the surface
     * @param quad         A quad which can be used for rendering this video
     */
    public VideoPlayer(final AssetManager assetManager, final String assetFile,
                       @NonNull final GLSurfaceView view, final VideoShader videoShader, final IndexedQuad quad) {
        super(videoShader, quad);
        mLogTag = "VideoPlayer(" + assetFile + ")";
        mAssetManager = assetManager;
        mAssetFile = assetFile;
        mView = view;
    }

    /**
     * Initializes and opens the asset video
     *
     * @param textureHandle The handle of the texture that will render the video frames
     */
    public synchronized void init(final int textureHandle) {
        // Disposes any previous handler, surface and stream first, so init can be called again to
        // rebuild after a loss.
        reset();

        mTextureHandle = textureHandle;
        mSurfaceTexture = new SurfaceTexture(textureHandle);
        mSurfaceTexture.setOnFrameAvailableListener(this);

        mSurface = new Surface(mSurfaceTexture);
        mVideoStream = new VideoStream(mAssetFile, mAssetManager, mSurface);
        mStreamCondition = StreamCondition.FINE;

        // The constructor rewinds synchronously, then MSG_REWIND is queued, followed by MSG_PLAY
        // if playing. REWIND sets REWINDING and queues ADVANCING_REWIND behind PLAY. PLAY then
        // sets PLAYING and queues ADVANCE. ADVANCING_REWIND sees PLAYING and is dropped, so a
        // pending play cuts the rewind pre-roll short.
        mVideoHandler = new VideoHandler();
        mVideoHandler.rewind();

        if (mIsPlaying) {
            mVideoHandler.play();
        }
    }

    /**
     * Clears an existing video stream
     */
    public synchronized void reset() {
        // The handler goes first because dispose joins the decoding thread, so nothing still
        // decodes into the surface when it and the stream are released below.
        if (mVideoHandler != null) {
            mVideoHandler.dispose();
            mVideoHandler = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mVideoStream != null) {
            mVideoStream.release();
            mVideoStream = null;
        }
    }

    public int getTextureHandle() {
        return mTextureHandle;
    }

    /**
     * Updates and gets the local transformation matrix from the video texture
     */
    public synchronized void update() {
        // updateTexImage latches the newest frame into the texture of the current GL context, so
        // this runs on the render thread. The flag skips the call when no frame arrived since the
        // last update.
        if (mSurfaceTexture != null && mNewFrameAvailable) {
            mNewFrameAvailable = false;
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(mUvTransform);
        }

        // An immediate restart requested by onResourcesLost is carried out here; a lazy restart
        // waits for play().
        if (mStreamCondition == StreamCondition.NEEDS_RESTART) {
            mIsPlaying = resetStream();
        }
    }

    @Override
    public synchronized void bind(final float[] transform) {
        ((VideoShader) mShader).setUvTransform(mUvTransform);
        ((VideoShader) mShader).useBackup(mStreamCondition != StreamCondition.FINE);
        super.bind(transform);
        // Unit 1 matches the uTexture sampler that VideoShader.bind sets to 1, leaving unit 0 for
        // the backup texture.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureHandle);
    }

    private boolean resetStream() {
        // init sets FINE before it opens the stream again, so a loss while it does stands.
        init(mTextureHandle);
        // The new frame of rendering runs bind() with the condition back at FINE, which drops the
        // backup image.
        mView.requestRender();
        return true;
    }

    @AnyThread
    public synchronized void prepare() {
        if (mVideoHandler != null) {
            mVideoHandler.rewind();
        }
    }

    @AnyThread
    public synchronized void play() {
        // Set before the restart check so that init, reached through resetStream, queues MSG_PLAY
        // itself. The extra MSG_PLAY sent below is then ignored because the state is already
        // PLAYING.
        mIsPlaying = true;

        if (mStreamCondition != StreamCondition.FINE && !resetStream()) {
            return;
        }
        if (mVideoHandler != null) {
            mVideoHandler.play();
        }
    }

    @AnyThread
    public synchronized void stop() {
        // While the stream is not FINE its handler drops every message anyway, so only the flag is
        // cleared.
        if (mVideoHandler != null && mStreamCondition == StreamCondition.FINE) {
            mVideoHandler.stop();
        }
        mIsPlaying = false;
    }

    // Not synchronized, like onPlayingComplete: both run on the decoding thread, which reset()
    // joins while it holds the lock.
    private void onResourcesLost(final boolean restartStream) {
        // For a lazy restart, playback is marked stopped and the rebuild waits for the next
        // play().
        if (restartStream) {
            mStreamCondition = StreamCondition.NEEDS_LAZY_RESTART;
            mIsPlaying = false;
        } else {
            // This will also request rerendering
            mStreamCondition = StreamCondition.NEEDS_RESTART;
        }
        mView.requestRender();
    }

    private void onPlayingComplete() {
        mIsPlaying = false;
    }

    @Override
    public synchronized void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        // May be called on any thread, so only a flag is set; the texture is latched later in
        // update().
        mNewFrameAvailable = true;
        if (mView != null) {
            mView.requestRender();
        }
    }

    @VisibleForTesting
    protected VideoHandler getVideoHandler() {
        return mVideoHandler;
    }

    @VisibleForTesting
    protected class VideoHandler implements Handler.Callback, VideoStream.OnStreamResourcesLostListener {

        /**
         * Changed only by handleMessage and onStreamResourcesLost.
         */
        private StreamState mStreamState = StreamState.STOPPED;
        private boolean mResourcesLost = false;
        private Handler mHandler;

        /**
         * Runs inside init under the player's lock; the synchronous rewind positions the stream
         * before any message is handled.
         */
        public VideoHandler() {
            mHandler = createHandler();
            mVideoStream.setOnStreamResourcesLostListener(this);
            rewindStream();
        }

        public void play() {
            getValidHandler().sendEmptyMessage(MSG_PLAY);
        }

        public void stop() {
            getValidHandler().sendEmptyMessage(MSG_STOP);
        }

        public void rewind() {
            getValidHandler().sendEmptyMessage(MSG_REWIND);
        }

        /**
         * Drops queued messages, quits the looper and joins the thread, so no message runs after
         * this returns. An interrupt ends the wait early and is swallowed.
         */
        public void dispose() {
            try {
                mHandler.removeCallbacksAndMessages(null);
                mHandler.getLooper().quit();
                mHandler.getLooper().getThread().join();
            } catch (InterruptedException ignored) {
            }
        }

        @Override
        public boolean handleMessage(final Message msg) {
            // A stream that lost its resources can neither play nor rewind; init builds the
            // handler of the rebuilt stream.
            if (mResourcesLost) {
                return true;
            }
            switch (msg.what) {
                case MSG_PLAY:
                    if (mStreamState != StreamState.PLAYING) {
                        mVideoStream.start();
                        changeState(StreamState.PLAYING);
                        getValidHandler().sendEmptyMessage(MSG_ADVANCE);
                    }
                    break;

                case MSG_STOP:
                    mVideoStream.stop();
                    changeState(StreamState.STOPPED);
                    break;

                // Each message decodes one step and requeues itself, so a MSG_STOP or MSG_REWIND
                // sent meanwhile runs between steps instead of waiting for the video to end.
                case MSG_ADVANCE:
                    if (mStreamState != StreamState.PLAYING) {
                        break;
                    }
                    mVideoStream.advance();

                    if (!mVideoStream.reachedEndOfStream()) {
                        getValidHandler().sendEmptyMessage(MSG_ADVANCE);
                    } else if (!mResourcesLost) {
                        onPlayingComplete();
                        changeState(StreamState.STOPPED);
                        mVideoStream.stop();
                    }
                    break;

                case MSG_REWIND:
                    rewindStream();
                    changeState(StreamState.REWINDING);
                    getValidHandler().sendEmptyMessage(MSG_ADVANCING_REWIND);
                    break;

                case MSG_ADVANCING_REWIND:
                    if (mStreamState != StreamState.REWINDING) {
                        break;
                    }

                    // Steps until advance() returns true, then rewinds again and rests in STOPPED.
                    // A MSG_PLAY or MSG_STOP in between changes the state and ends this loop.
                    if (!mVideoStream.advance()) {
                        getValidHandler().sendEmptyMessage(MSG_ADVANCING_REWIND);
                    } else {
                        rewindStream();
                        changeState(StreamState.STOPPED);
                    }
                    break;
            }

            return true;
        }

        private void rewindStream() {
            mVideoStream.rewind();
        }

        private void changeState(final StreamState state) {
            mStreamState = state;
        }

        @Override
        public void onStreamResourcesLost() {
            // Only the first loss counts; the flag also makes handleMessage ignore everything
            // until init builds a new handler.
            if (mResourcesLost) {
                return;
            }
            mResourcesLost = true;
            // A stream that showed a frame or was rewinding gets a lazy restart; one that never
            // produced anything is rebuilt on the next update().
            final boolean resourcesPreviouslyUsed = mVideoStream.hasRenderedOneFrame()
                    || mStreamState == StreamState.REWINDING;
            onResourcesLost(resourcesPreviouslyUsed);
            // Pending ADVANCE or rewind steps are discarded so the lost stream is not touched
            // again.
            getValidHandler().removeCallbacksAndMessages(null);
            changeState(StreamState.STOPPED);
        }

        @VisibleForTesting
        protected Handler getCurrentHandler() {
            return mHandler;
        }

        private Handler getValidHandler() {
            // Once dispose has quit the looper its thread is dead and messages would go nowhere,
            // so a new HandlerThread is started.
            if (!mHandler.getLooper().getThread().isAlive()) {
                mHandler = createHandler();
            }
            return mHandler;
        }

        private Handler createHandler() {
            final HandlerThread handlerThread = new HandlerThread("VideoHandlerThread");
            handlerThread.start();
            return new Handler(handlerThread.getLooper(), this);
        }
    }

    private enum StreamState {
        PLAYING, STOPPED, REWINDING
    }

    /**
     * FINE plays the video; NEEDS_RESTART is rebuilt by the next update(), and NEEDS_LAZY_RESTART
     * by the next play().
     */
    private enum StreamCondition {
        FINE, NEEDS_RESTART, NEEDS_LAZY_RESTART
    }
}

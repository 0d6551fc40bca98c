package com.velnenor.wallpaper.liquid;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Simple wrapper of MediaCodec and MediaExtractor which allows reading video frames one by one.
 */
public class VideoStream {
    private static final boolean DEBUG = false;
    private final String mLogTag;
    private final AssetManager mAssetManager;
    private final Surface mSurface;
    private final String mAssetFile;
    private MediaExtractor mMediaExtractor;
    private MediaCodec mMediaCodec;
    private MediaFormat mMediaFormat;
    private OnStreamResourcesLostListener mOnStreamResourcesLostListener = null;

    private boolean mConfigured = false;
    private boolean mInEos = false; // Have we already enqueued the last frame of the video.
    private boolean mOutEos = false; // Have we already read out the last frame of the video.
    private long mStartTimeNanos = -1;

    public VideoStream(String assetFile, AssetManager assetManager, Surface surface) {
        mLogTag = "VideoStream(" + assetFile + ")";
        mAssetManager = assetManager;
        mAssetFile = assetFile;
        mSurface = surface;
    }

    /**
     * Construct {@link MediaCodec} for the first video track of the extractor's source.
     *
     * @return MediaCodec to decode the video track or null if there was no video
     *         track found.
     * @throws IOException if creating the decoder fails.
     */
    private MediaCodec createMediaCodec() throws IOException {
        int numTracks = mMediaExtractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            // Assigned before the checks, so on success it holds the format of the selected video
            // track, which configure() passes to the codec.
            mMediaFormat = mMediaExtractor.getTrackFormat(i);
            String mime = mMediaFormat.getString(MediaFormat.KEY_MIME);
            if (mime == null) {
                if (DEBUG) {
                    Log.d(mLogTag, "Skipping unknown media type");
                }
                continue;
            }
            // The first track whose mime contains "video/" wins. Later tracks are not inspected.
            if (mime.contains("video/")) {
                if (DEBUG) {
                    Log.d(mLogTag, "Using track " + i + " with mime: " + mime);
                }
                mMediaExtractor.selectTrack(i);
                return MediaCodec.createDecoderByType(mime);
            }
        }
        if (DEBUG) {
            Log.d(mLogTag, "Video track not found");
        }
        return null;
    }

    public void setOnStreamResourcesLostListener(OnStreamResourcesLostListener listener) {
        mOnStreamResourcesLostListener = listener;
    }

    public void release() {
        if (DEBUG) {
            Log.d(mLogTag, "release");
        }
        if (mMediaCodec != null) {
            mMediaCodec.release();
            mMediaCodec = null;
        }
        if (mMediaExtractor != null) {
            mMediaExtractor.release();
            mMediaExtractor = null;
        }
    }

    /**
     * @return true if last frame is already processed by calling {@link #advance()}.
     */
    public boolean reachedEndOfStream() {
        // True only once the last sample has been queued and the last frame has been read out.
        return mInEos && mOutEos;
    }

    /**
     *
     * @return true if any frame has been rendered.
     */
    public boolean hasRenderedOneFrame() {
        // -1 means no frame has anchored the clock yet.
        return mStartTimeNanos > 0;
    }

    /**
     * If MediaCodec and MediaExtractor haven't been initialized it tries to do so.
     *
     * @return true if video stream is configured and ready decoding.
     */
    private boolean configure() {
        // Does nothing once configured. A failure leaves mConfigured false, so a later start() or
        // rewind() tries again.
        if (!mConfigured) {
            try {
                AssetFileDescriptor afd = Utils.openFile(mAssetManager, mAssetFile);
                mMediaExtractor = new MediaExtractor();
                mMediaExtractor.setDataSource(afd);
                afd.close();
                mMediaCodec = createMediaCodec();
            } catch (IOException e) {
                onStreamResourcesLost();
                return false;
            }
            if (mMediaCodec == null) {
                if (DEBUG) {
                    Log.e(mLogTag, "Failed to create MediaCodec or none was found.");
                }
                onStreamResourcesLost();
                return false;
            }
            // mMediaFormat is set by createMediaCodec().
            try {
                mMediaCodec.configure(mMediaFormat, mSurface, null, 0);
                mMediaCodec.start();
            } catch (IllegalArgumentException |IllegalStateException|MediaCodec.CryptoException ex) {
                onStreamResourcesLost();
                return false;
            }
            mConfigured = true;
        }
        return true;
    }

    /**
     * Clears the flag and releases the codec and extractor before notifying, so the listener sees
     * the stream fully released.
     */
    private void onStreamResourcesLost() {
        mConfigured = false;
        release();
        if (mOnStreamResourcesLostListener != null) {
            mOnStreamResourcesLostListener.onStreamResourcesLost();
        }
    }

    /**
     * Initialize and start this stream for decoding.
     */
    public void start() {
        if (DEBUG) {
            Log.d(mLogTag, "start");
        }

        // The result is ignored. If configuration failed, advance() returns false until a later
        // configure succeeds.
        configure();
        mStartTimeNanos = -1;
        mInEos = false;
        mOutEos = false;
    }

    public void stop() {
        if (DEBUG) {
            Log.d(mLogTag, "stop");
        }
        if (mConfigured) {
            try {
                // On failure the stream is released here as well. The following release() is
                // null-guarded.
                mMediaCodec.stop();
            } catch (IllegalStateException e) {
                onStreamResourcesLost();
            }
            release(); // call release before reset booleans
            mConfigured = false;
            mInEos = false;
            mOutEos = false;
        }
    }

    /**
     * Rewind to the beginning of the stream.
     */
    public void rewind() {
        try {
            if (configure()) {
                // The extractor position, the codec's pending buffers and the end-of-stream flags
                // are reset here, so a stream that reached its end decodes again. The clock anchor
                // stays as it is.
                mMediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
                mMediaCodec.flush();
                mInEos = false;
                mOutEos = false;
            }
        } catch (IllegalStateException e) {
            onStreamResourcesLost();
        }
    }

    /**
     * Read next frame from the stream. {@link #start()} must be called before calling this method.
     *
     * @return true if a new frame has been read.
     */
    public boolean advance() {
        // Returns false before start() and after resources were lost.
        if (!mConfigured) {
            return false;
        }
        try {
            // Try to add an input buffer to codec.
            if (!mInEos) {
                // Waits at most 2 ms for a free input buffer. The output dequeue below does not
                // wait at all.
                int inputBufIndex = mMediaCodec.dequeueInputBuffer(2000);

                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuf = mMediaCodec.getInputBuffer(inputBufIndex);

                    if (inputBuf != null) {
                        int chunkSize = mMediaExtractor.readSampleData(inputBuf, 0);
                        // A negative size means the extractor has no more samples. An empty buffer
                        // is still queued with the end-of-stream flag so the decoder can drain the
                        // frames it holds.
                        if (chunkSize < 0) {
                            mInEos = true;
                            chunkSize = 0;
                        }
                        long presentationTimeUs = mMediaExtractor.getSampleTime();

                        mMediaCodec.queueInputBuffer(inputBufIndex, 0, chunkSize, presentationTimeUs,
                                mInEos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        mMediaExtractor.advance();
                    }
                }
            }

            // Try to get one frame from codec.
            if (!mOutEos) {
                // Each call queues at most one input sample and releases at most one output frame.
                // It returns true only when a frame was released.
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                int outputBufIndex = mMediaCodec.dequeueOutputBuffer(info, 0);

                if (outputBufIndex >= 0) {
                    // A buffer carrying the end-of-stream flag is still timed and released like
                    // any other frame.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                        mOutEos = true;
                    }

                    // Microseconds to nanoseconds, e.g. 33,333 us becomes 33,333,000 ns.
                    long presentationTimeNanos = info.presentationTimeUs * 1000;

                    if (mStartTimeNanos < 0) {
                        // The first frame out anchors the clock so that it shows at once. Later
                        // frames wait for their offset from it. start() sets the anchor back to
                        // -1.
                        mStartTimeNanos = System.nanoTime() - presentationTimeNanos;
                    }

                    // Wait until it's time to display the frame.
                    long timeToDisplay = mStartTimeNanos + presentationTimeNanos
                            - System.nanoTime();
                    if (timeToDisplay > 0) {
                        try {
                            // Thread.sleep takes milliseconds plus a nanosecond remainder below
                            // one million, e.g. 16,500,000 ns sleeps 16 ms and 500,000 ns. An
                            // interrupt only cuts the wait short.
                            Thread.sleep(timeToDisplay / 1000000, (int) (timeToDisplay % 1000000));
                        }
                        catch (InterruptedException e) {
                        }
                    }

                    // Renders the decoded buffer to the surface the codec was configured with.
                    mMediaCodec.releaseOutputBuffer(outputBufIndex, 0L);
                    return true;
                }

            }
        } catch (IllegalStateException e) {
            // Mark the stream as ended and release its resources.
            mInEos = true;
            mOutEos = true;
            mStartTimeNanos = -1;
            onStreamResourcesLost();
        }
        return false;
    }

    public interface OnStreamResourcesLostListener {
        void onStreamResourcesLost();
    }
}

/*
 * Holds the types ImageVideoEncoder shares with its muxing steps: the muxer state while a video
 * is written, and the result that describes the finished file.
 */
package com.brasarix.flashtextstickers;

import android.media.MediaMuxer;

public final class VideoProcessor {

    private VideoProcessor() { }

    /** Length and frame size of an encoded video. */
    public static final class Result {
        public long durationMs;
        public int width;
        public int height;
    }

    /**
     * Muxer state across encode and drain calls: the track is added and the muxer started on the
     * encoder's format change; samples are counted until end of stream.
     */
    public static final class MuxState {
        public MediaMuxer muxer;
        public int videoTrack = -1;
        public boolean started;
        public int videoSamples;
        public boolean encoderDone;
    }
}

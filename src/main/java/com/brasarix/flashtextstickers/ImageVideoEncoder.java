/*
 * Turns one still bitmap into a short H.264 MP4 in which a sticker from StickerRenderer animates
 * over the image. encode scales the picture, then, for each frame, repaints a reusable ARGB frame,
 * converts it to YUV and feeds a MediaCodec encoder, while drainEncoder moves encoded output into
 * a MediaMuxer through a shared VideoProcessor.MuxState. buildAttempts lists codec and
 * color-format pairs in order, and encode tries them one by one with a fresh encoder and muxer
 * each time. A failed attempt releases both and deletes the partial file before the next pair is
 * tried; the first success optionally embeds hidden text and returns the size and duration.
 */
package com.brasarix.flashtextstickers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ImageVideoEncoder {
    /**
     * Input layout selector passed as KEY_COLOR_FORMAT; any value other than COLOR_SEMI_PLANAR or
     * COLOR_FLEXIBLE is filled by fillPlanar, with all U bytes followed by all V bytes.
     */
    private static final int COLOR_PLANAR = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    /**
     * Selects fillSemiPlanar, which writes U and V interleaved after the luma plane.
     */
    private static final int COLOR_SEMI_PLANAR = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    /**
     * Selects the Image-based path, where fillYuv writes through each plane's own row and pixel
     * strides.
     */
    private static final int COLOR_FLEXIBLE = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;

    /**
     * One encoder attempt: a codec name, where null means create by AVC MIME type, plus the color
     * format to configure it with.
     */
    private static class CodecAttempt {
        final String codecName;
        final int colorFormat;
        CodecAttempt(String codecName, int colorFormat) {
            this.codecName = codecName;
            this.colorFormat = colorFormat;
        }
    }

    /**
     * Blocks the caller until the file is written or every attempt has failed, reporting progress
     * from 5 to 100 through prog when it is non-null. On failure the output file is removed and an
     * IOException carries the last attempt's error text.
     */
    public static VideoProcessor.Result encode(Bitmap src, StickerParams p, File output, StickerRenderer.Progress prog) throws Exception {
        if (src == null || src.isRecycled() || src.getWidth() <= 0 || src.getHeight() <= 0) {
            throw new IOException("图片已失效，请重新选择图片后再生成");
        }
        if (output == null) {
            throw new IOException("输出文件路径无效");
        }
        if (output.exists() && !output.delete()) {
            throw new IOException("无法覆盖旧文件");
        }
        int inputWidth = src.getWidth();
        int inputHeight = src.getHeight();
        // Scales so the long side is at most 1920 and then rounds each side up to a multiple of
        // 16. For example, 4000x3000 gives a factor of 0.48 and 1920x1440, while 1000x750 keeps a
        // factor of 1 and becomes 1008x752, so it is still rescaled.
        int encodeWidth = align16(Math.round(inputWidth * Math.min(1f, 1920f / Math.max(inputWidth, inputHeight))));
        int encodeHeight = align16(Math.round(inputHeight * Math.min(1f, 1920f / Math.max(inputWidth, inputHeight))));
        // Rounding up to a multiple of 16 cannot push a 1920 side past 1920, but the cap keeps
        // both sides within that bound regardless.
        encodeWidth = Math.min(1920, encodeWidth);
        encodeHeight = Math.min(1920, encodeHeight);
        // A non-positive duration means 5 s, and the result is clamped to 3 to 10 s. At 15 fps, 5
        // s gives 75 frames spaced 66666 µs apart.
        float seconds = Math.max(3f, Math.min(10f, p.gifDurationSec <= 0 ? 5f : p.gifDurationSec));
        int fps = 15;
        int frames = Math.max(1, Math.round(seconds * fps));
        int ptsStep = 1000000 / fps;
        Bitmap frame = null;
        Bitmap prepared = null;
        boolean ok = false;

        try {
            frame = Bitmap.createBitmap(encodeWidth, encodeHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // Reuses the caller's bitmap only when no resize is needed; the finally block relies
            // on this identity check to avoid recycling the caller's src.
            prepared = inputWidth == encodeWidth && inputHeight == encodeHeight
                    ? src
                    : Bitmap.createScaledBitmap(src, encodeWidth, encodeHeight, true);
            // The bitrate is about 4 bits per pixel, clamped to 4 to 10 Mbps. 1008x752 gives
            // 3,032,064, raised to 4,000,000, and 1920x1440 gives 11,059,200, capped at
            // 10,000,000.
            int bitrate = Math.max(4000000, Math.min(10000000, encodeWidth * encodeHeight * 4));
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // The pixel scratch array is shared by every frame and attempt so each frame does not
            // allocate a new one.
            int[] pixels = new int[encodeWidth * encodeHeight];
            Throwable last = null;
            List<CodecAttempt> attempts = buildAttempts();
            int encoderTries = 0;

            // Try each encoder / color format combination until one produces a valid file.
            for (CodecAttempt attempt : attempts) {
                encoderTries++;
                MediaCodec encoder = null;
                MediaMuxer muxer = null;
                try {
                    if (prog != null) {
                        String stage = encoderTries == 1 ? "正在准备图片视频帧" : "正在自动切换编码器重试（第 " + encoderTries + " 种方式）";
                        prog.onProgress(5, stage);
                    }
                    MediaFormat format = MediaFormat.createVideoFormat(
                            MediaFormat.MIMETYPE_VIDEO_AVC, encodeWidth, encodeHeight);
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, attempt.colorFormat);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

                    encoder = attempt.codecName != null
                            ? MediaCodec.createByCodecName(attempt.codecName)
                            : MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    encoder.start();

                    // A new MediaMuxer is opened per attempt, so any file left by an earlier
                    // attempt is removed first.
                    if (output.exists() && !output.delete()) {
                        throw new IOException("无法覆盖旧文件");
                    }
                    muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    VideoProcessor.MuxState mux = new VideoProcessor.MuxState();
                    mux.muxer = muxer;
                    // The flexible format changes how input is supplied: through an Image from
                    // getInputImage instead of a raw ByteBuffer.
                    boolean flexible = attempt.colorFormat == COLOR_FLEXIBLE;

                    for (int i = 0; i < frames; i++) {
                        float time = i / (float) fps;
                        float alpha = StickerRenderer.alphaAt(time, Math.max(0.1f, p.speed), p.alphaMax);
                        // Every pixel is redrawn each frame because the same frame bitmap is
                        // reused. The scaled base covers the whole canvas, so the black fill shows
                        // only where the image is transparent.
                        canvas.drawColor(Color.BLACK);
                        canvas.drawBitmap(prepared, 0, 0, paint);
                        StickerRenderer.drawSticker(canvas, p, alpha, time, encodeWidth, encodeHeight,
                                p.posX, p.posY, true);
                        // Timestamps are in microseconds: frame i is at i*66666 when fps is 15.
                        encodeFrame(encoder, mux, frame, i * (long) ptsStep, info, pixels,
                                attempt.colorFormat, flexible);
                        // Progress is reported every third frame and on the last one, mapping
                        // frames into 8 to 88; frame 75 of 75 reports 88.
                        if (prog != null && (i % 3 == 0 || i == frames - 1)) {
                            prog.onProgress(8 + (int) (80f * (i + 1) / frames), "正在编码图片视频 " + (i + 1) + "/" + frames + " 帧");
                        }
                    }

                    if (prog != null) prog.onProgress(90, "正在完成 MP4 编码");
                    // With 75 frames the last frame sits at 4,933,284 µs, so the end-of-stream
                    // marker goes at 4,999,950.
                    long lastPts = (frames - 1) * (long) ptsStep;
                    boolean sent = false;
                    int waitInput = 0;
                    // Queue an empty end-of-stream buffer one frame after the last one.
                    while (!sent && waitInput++ < 400) {
                        int idx = encoder.dequeueInputBuffer(10000);
                        if (idx < 0) {
                            drainEncoder(encoder, mux, false, info);
                            continue;
                        }
                        encoder.queueInputBuffer(idx, 0, 0, lastPts + ptsStep, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        sent = true;
                    }
                    if (!sent) throw new IOException("视频编码器结束超时");

                    int drainTries = 0;
                    // Each drainEncoder call in end-of-stream mode can keep polling for about 6 s.
                    // The loop stops when the encoder emits its end-of-stream buffer, which sets
                    // mux.encoderDone, or once 6 s have passed in all.
                    long drainDeadline = System.currentTimeMillis() + 6000;
                    while (!mux.encoderDone && drainTries++ < 500 && System.currentTimeMillis() <= drainDeadline) {
                        drainEncoder(encoder, mux, true, info);
                    }
                    if (!mux.encoderDone) throw new IOException("视频编码输出超时");
                    if (!mux.started) throw new IOException("未能启动输出文件封装");
                    // A run that finished without writing any sample counts as a failure, so the
                    // next codec and format pair gets a chance.
                    if (mux.videoSamples <= 0) throw new IOException("视频编码器没有输出有效画面");

                    if (prog != null) prog.onProgress(96, "正在保存 MP4");
                    // The muxer is stopped before HiddenTextCodec.embed runs, so embed works on a
                    // finalized file. The fields are nulled so the catch block does not release
                    // them a second time.
                    muxer.stop();
                    muxer.release();
                    muxer = null;
                    encoder.stop();
                    encoder.release();
                    encoder = null;

                    if (p.hiddenMode == 1) {
                        HiddenTextCodec.embed(output, p);
                    }

                    VideoProcessor.Result result = new VideoProcessor.Result();
                    result.durationMs = Math.round(seconds * 1000);
                    result.width = encodeWidth;
                    result.height = encodeHeight;
                    ok = true;
                    if (prog != null) prog.onProgress(100, "图片视频生成完成");
                    return result;
                } catch (Throwable t) {
                    last = t;
                    if (muxer != null) try { muxer.release(); } catch (Exception ignored) {}
                    if (encoder != null) try { encoder.release(); } catch (Exception ignored) {}
                    try { if (output.exists()) output.delete(); } catch (Exception ignored) {}
                }
            }
            throw new IOException("图片视频编码失败（已自动尝试 " + encoderTries + " 种编码方式）："
                    + errMsg(last));
        } finally {
            // Only the bitmaps this method created are recycled. The output is deleted unless an
            // attempt returned successfully.
            if (frame != null && !frame.isRecycled()) frame.recycle();
            if (prepared != null && prepared != src && !prepared.isRecycled()) prepared.recycle();
            if (!ok && output.exists()) output.delete();
        }
    }

    /**
     * Builds the ordered list of codec and color-format pairs. The first AVC encoder listed comes
     * first, then encoders whose names match the software substrings, then others up to four names
     * in total, then two fixed codec names if absent. Each name expands into one attempt per color
     * format from resolveColorFormats.
     */
    private static List<CodecAttempt> buildAttempts() {
        List<CodecAttempt> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        Set<String> software = new LinkedHashSet<>();
        String firstAvc = null;
        try {
            // Errors while reading codec info are swallowed, so an empty result falls back to a
            // null name, which means create by MIME type.
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder()) continue;
                boolean avc = false;
                try {
                    for (String t : info.getSupportedTypes()) {
                        if (MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(t)) {
                            avc = true;
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
                if (!avc) continue;
                String name = info.getName();
                if (name == null || name.isEmpty()) continue;
                // This takes whichever AVC encoder the list reports first, whether or not it
                // matched the software name test below.
                if (firstAvc == null) firstAvc = name;
                String lower = name.toLowerCase();
                // Classification uses only name substrings, such as containing "google" or "sw",
                // so any codec whose name contains those letters lands in the software group.
                if (lower.contains("google") || lower.contains(".android.")
                        || lower.startsWith("c2.android") || lower.contains("sw")) {
                    try { software.add(name); } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {
        }

        List<String> names = new ArrayList<>();
        if (firstAvc != null) names.add(firstAvc);
        else names.add(null);
        for (String n : software) if (!names.contains(n)) names.add(n);
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder()) continue;
                boolean avc = false;
                for (String t : info.getSupportedTypes()) {
                    if (MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(t)) { avc = true; break; }
                }
                if (!avc) continue;
                String n = info.getName();
                // Extra encoders are added only while the list holds fewer than four names; the
                // two fixed names below are appended even beyond that.
                if (n != null && !names.contains(n) && names.size() < 4) names.add(n);
            }
        } catch (Exception ignored) {
        }
        // These names are added even when the device does not list them. If one is absent,
        // createByCodecName throws inside the attempt and that attempt is simply skipped.
        for (String n : new String[]{"c2.android.avc.encoder", "OMX.google.h264.encoder"}) {
            if (!names.contains(n)) names.add(n);
        }
        if (names.isEmpty()) names.add(null);

        for (String codecName : names) {
            for (int color : resolveColorFormats(codecName)) {
                out.add(new CodecAttempt(codecName, color));
            }
        }
        return out;
    }

    /**
     * Returns the color formats to try for one codec, in the order semi-planar, flexible, planar.
     * It is restricted to those the codec advertises for AVC. A null name uses the first AVC
     * encoder found.
     */
    private static int[] resolveColorFormats(String codecName) {
        int[] caps = null;
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder()) continue;
                if (codecName != null && !codecName.equals(info.getName())) continue;
                try {
                    for (String t : info.getSupportedTypes()) {
                        if (MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(t)) {
                            caps = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                                    .colorFormats;
                            if (codecName == null) codecName = info.getName();
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
                // Stops at the first codec info that yielded AVC capabilities.
                if (caps != null) break;
            }
        } catch (Exception ignored) {
        }
        List<Integer> list = new ArrayList<>();
        if (caps != null) {
            if (contains(caps, COLOR_SEMI_PLANAR)) list.add(COLOR_SEMI_PLANAR);
            if (contains(caps, COLOR_FLEXIBLE)) list.add(COLOR_FLEXIBLE);
            if (contains(caps, COLOR_PLANAR)) list.add(COLOR_PLANAR);
        }
        // When capabilities are unknown or list none of the three formats, all three are tried in
        // the default order.
        if (list.isEmpty()) {
            list.add(COLOR_SEMI_PLANAR);
            list.add(COLOR_FLEXIBLE);
            list.add(COLOR_PLANAR);
        }
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) if (v == value) return true;
        return false;
    }

    /**
     * Waits up to 400 times 5 ms for an input buffer, draining output in between. It then fills
     * that buffer with the frame as YUV 4:2:0 and queues it with the given timestamp.
     */
    private static void encodeFrame(MediaCodec encoder, VideoProcessor.MuxState mux,
            Bitmap bitmap, long pts,
            MediaCodec.BufferInfo info, int[] pixels, int colorFormat,
            boolean useFlexible) throws IOException {
        int index = -1;
        int tries = 0;
        while (index < 0 && tries++ < 400) {
            index = encoder.dequeueInputBuffer(5000);
            if (index < 0) drainEncoder(encoder, mux, false, info);
        }
        if (index < 0) throw new IOException("视频编码器没有可用输入缓冲");
        if (useFlexible) {
            Image image = encoder.getInputImage(index);
            if (image == null) throw new IOException("此手机的 H.264 编码器不支持 YUV 图像输入");
            // A pixels array of the wrong size is replaced with a temporary one so that getPixels
            // has room for the full bitmap.
            fillYuv(image, bitmap,
                    pixels == null || pixels.length != bitmap.getWidth() * bitmap.getHeight()
                            ? new int[bitmap.getWidth() * bitmap.getHeight()]
                            : pixels);
            // The queued length is the sum of the plane buffer capacities, capped at the input
            // ByteBuffer's capacity. If the planes cannot be read, it falls back to
            // width*height*3/2.
            int inputLength = -1;
            try {
                Image.Plane[] planes = image.getPlanes();
                inputLength = 0;
                for (Image.Plane plane : planes) {
                    if (plane != null && plane.getBuffer() != null) {
                        inputLength += plane.getBuffer().capacity();
                    }
                }
            } catch (Exception ignored) {
            }
            if (inputLength <= 0) inputLength = bitmap.getWidth() * bitmap.getHeight() * 3 / 2;
            try {
                ByteBuffer inputBuffer = encoder.getInputBuffer(index);
                if (inputBuffer != null && inputBuffer.capacity() > 0 && inputLength > inputBuffer.capacity()) {
                    inputLength = inputBuffer.capacity();
                }
            } catch (Exception ignored) {
            }
            encoder.queueInputBuffer(index, 0, inputLength, pts, 0);
        } else {
            ByteBuffer input = encoder.getInputBuffer(index);
            if (input == null) throw new IOException("视频编码器输入缓冲为空");
            if (pixels == null || pixels.length != bitmap.getWidth() * bitmap.getHeight()) {
                pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            }
            // The fill methods return the byte count; for 1008x752 this is 1,137,024, which is the
            // length queued.
            int length = colorFormat == COLOR_SEMI_PLANAR
                    ? fillSemiPlanar(input, bitmap, pixels)
                    : fillPlanar(input, bitmap, pixels);
            encoder.queueInputBuffer(index, 0, length, pts, 0);
        }
    }

    /**
     * Pulls every ready output buffer. Without endOfStream it returns as soon as none is ready.
     * With endOfStream it keeps polling in 10 ms waits for about 6 s, or until the end-of-stream
     * buffer arrives.
     */
    private static void drainEncoder(MediaCodec encoder, VideoProcessor.MuxState mux,
            boolean endOfStream, MediaCodec.BufferInfo info) throws IOException {
        long deadline = System.currentTimeMillis() + (endOfStream ? 6000 : 0);
        while (true) {
            int out = encoder.dequeueOutputBuffer(info, endOfStream ? 10000 : 0);
            if (out == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (endOfStream && System.currentTimeMillis() <= deadline) continue;
                return;
            }
            // The muxer can only start once the encoder reports its output format. Samples that
            // arrive before that are dropped by the mux.started check below.
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = encoder.getOutputFormat();
                mux.videoTrack = mux.muxer.addTrack(format);
                mux.muxer.start();
                mux.started = true;
            } else if (out >= 0) {
                boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                // Codec-config buffers are not written as samples, since the muxer takes that data
                // from the format passed to addTrack.
                if (!eos && !config && info.size > 0 && mux.started) {
                    ByteBuffer buffer = encoder.getOutputBuffer(out);
                    if (buffer != null) {
                        ((Buffer) buffer).position(info.offset);
                        ((Buffer) buffer).limit(info.offset + info.size);
                        mux.muxer.writeSampleData(mux.videoTrack, buffer, info);
                        mux.videoSamples++;
                    }
                }
                encoder.releaseOutputBuffer(out, false);
                if (eos) {
                    mux.encoderDone = true;
                    break;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Writes a full-resolution luma plane, then one interleaved U,V pair per 2x2 block, using
     * BT.601 limited-range integer coefficients. A white pixel gives Y=235 and U=V=128; a black
     * pixel gives Y=16. It throws if the buffer holds fewer than width*height*3/2 bytes.
     */
    private static int fillSemiPlanar(ByteBuffer buffer, Bitmap bitmap, int[] pixels) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int total = width * height * 3 / 2;
        if (buffer == null || buffer.capacity() < total) throw new IOException("视频编码器输入缓冲不足");
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        ((Buffer) buffer).clear();
        for (int argb : pixels) {
            int y = ((66 * ((argb >> 16) & 0xff) + 129 * ((argb >> 8) & 0xff) + 25 * (argb & 0xff) + 128) >> 8) + 16;
            buffer.put((byte) clamp255(y));
        }
        for (int y = 0; y < height; y += 2) {
            int r0 = y * width;
            // On an odd height or width, the last row or column is reused as its own neighbor, so
            // indexes stay inside pixels.
            int r1 = Math.min(y + 1, height - 1) * width;
            for (int x = 0; x < width; x += 2) {
                int x1 = Math.min(x + 1, width - 1);
                int p00 = pixels[r0 + x], p01 = pixels[r0 + x1];
                int p10 = pixels[r1 + x], p11 = pixels[r1 + x1];
                // Chroma comes from the average of the four pixels in the block; the shift by 2
                // divides the sum by 4.
                int r = (((p00 >> 16) & 0xff) + ((p01 >> 16) & 0xff) + ((p10 >> 16) & 0xff) + ((p11 >> 16) & 0xff)) >> 2;
                int g = (((p00 >> 8) & 0xff) + ((p01 >> 8) & 0xff) + ((p10 >> 8) & 0xff) + ((p11 >> 8) & 0xff)) >> 2;
                int b = ((p00 & 0xff) + (p01 & 0xff) + (p10 & 0xff) + (p11 & 0xff)) >> 2;
                int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                buffer.put((byte) clamp255(u));
                buffer.put((byte) clamp255(v));
            }
        }
        return total;
    }

    /**
     * Uses the same luma and block-averaged chroma as fillSemiPlanar, but writes all U samples and
     * then all V samples, so the pixels are scanned twice for chroma.
     */
    private static int fillPlanar(ByteBuffer buffer, Bitmap bitmap, int[] pixels) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int total = width * height * 3 / 2;
        if (buffer == null || buffer.capacity() < total) throw new IOException("视频编码器输入缓冲不足");
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        ((Buffer) buffer).clear();
        for (int argb : pixels) {
            int y = ((66 * ((argb >> 16) & 0xff) + 129 * ((argb >> 8) & 0xff) + 25 * (argb & 0xff) + 128) >> 8) + 16;
            buffer.put((byte) clamp255(y));
        }
        for (int y = 0; y < height; y += 2) {
            int r0 = y * width;
            int r1 = Math.min(y + 1, height - 1) * width;
            for (int x = 0; x < width; x += 2) {
                int x1 = Math.min(x + 1, width - 1);
                int p00 = pixels[r0 + x], p01 = pixels[r0 + x1];
                int p10 = pixels[r1 + x], p11 = pixels[r1 + x1];
                int r = (((p00 >> 16) & 0xff) + ((p01 >> 16) & 0xff) +
                        ((p10 >> 16) & 0xff) + ((p11 >> 16) & 0xff)) >> 2;
                int g = (((p00 >> 8) & 0xff) + ((p01 >> 8) & 0xff) +
                        ((p10 >> 8) & 0xff) + ((p11 >> 8) & 0xff)) >> 2;
                int b = ((p00 & 0xff) + (p01 & 0xff) + (p10 & 0xff) +
                        (p11 & 0xff)) >> 2;
                buffer.put((byte) clamp255((((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128)));
            }
        }
        for (int y = 0; y < height; y += 2) {
            int r0 = y * width;
            int r1 = Math.min(y + 1, height - 1) * width;
            for (int x = 0; x < width; x += 2) {
                int x1 = Math.min(x + 1, width - 1);
                int p00 = pixels[r0 + x], p01 = pixels[r0 + x1];
                int p10 = pixels[r1 + x], p11 = pixels[r1 + x1];
                int r = (((p00 >> 16) & 0xff) + ((p01 >> 16) & 0xff) +
                        ((p10 >> 16) & 0xff) + ((p11 >> 16) & 0xff)) >> 2;
                int g = (((p00 >> 8) & 0xff) + ((p01 >> 8) & 0xff) +
                        ((p10 >> 8) & 0xff) + ((p11 >> 8) & 0xff)) >> 2;
                int b = ((p00 & 0xff) + (p01 & 0xff) + (p10 & 0xff) +
                        (p11 & 0xff)) >> 2;
                buffer.put((byte) clamp255((((112 * r - 94 * g - 18 * b + 128) >> 8) + 128)));
            }
        }
        return total;
    }

    /**
     * Writes through each plane's row and pixel strides using absolute puts, so the planes' buffer
     * positions are left unchanged. Chroma is taken from the top-left pixel of each 2x2 block
     * rather than the block average used by the ByteBuffer paths.
     */
    private static void fillYuv(Image image, Bitmap bitmap, int[] pixels) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Image.Plane yPlane = image.getPlanes()[0];
        Image.Plane uPlane = image.getPlanes()[1];
        Image.Plane vPlane = image.getPlanes()[2];
        ByteBuffer y = yPlane.getBuffer();
        ByteBuffer u = uPlane.getBuffer();
        ByteBuffer v = vPlane.getBuffer();
        int yRow = yPlane.getRowStride();
        int yPixel = yPlane.getPixelStride();
        int uRow = uPlane.getRowStride();
        int uPixel = uPlane.getPixelStride();
        int vRow = vPlane.getRowStride();
        int vPixel = vPlane.getPixelStride();
        for (int row = 0; row < height; row++) {
            int sourceRow = row * width;
            int yRowStart = row * yRow;
            for (int col = 0; col < width; col++) {
                int argb = pixels[sourceRow + col];
                int r = (argb >> 16) & 0xff;
                int g = (argb >> 8) & 0xff;
                int b = argb & 0xff;
                int yo = yRowStart + col * yPixel;
                int yValue = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                // Offsets past a plane's capacity are skipped instead of throwing.
                if (yo < y.capacity()) y.put(yo, (byte) clamp255(yValue));
                if ((col & 1) == 0 && (row & 1) == 0) {
                    int uValue = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int vValue = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    // For 4:2:0, the chroma row and column are the luma row and column halved. A
                    // pixel stride of 2 places U and V samples two bytes apart in their plane
                    // buffers.
                    int uo = (row >> 1) * uRow + (col >> 1) * uPixel;
                    int vo = (row >> 1) * vRow + (col >> 1) * vPixel;
                    if (uo < u.capacity()) u.put(uo, (byte) clamp255(uValue));
                    if (vo < v.capacity()) v.put(vo, (byte) clamp255(vValue));
                }
            }
        }
    }

    private static int clamp255(int value) {
        if (value < 0) return 0;
        if (value > 255) return 255;
        return value;
    }

    private static int even(int value) { return (value & 1) == 0 ? value : value + 1; }
    /**
     * Never returns less than 16, since inputs below 2 are treated as 2: 1 gives 16, 17 gives 32,
     * and 1008 stays 1008.
     */
    private static int align16(int value) { return Math.max(16, ((Math.max(2, value) + 15) / 16) * 16); }
    /**
     * Used for the final error text: it returns the throwable's message, or its simple class name
     * when the message is blank.
     */
    private static String errMsg(Throwable t) {
        if (t == null) return "未知错误";
        String m = t.getMessage();
        if (m == null || m.trim().isEmpty()) return t.getClass().getSimpleName();
        return m;
    }
}

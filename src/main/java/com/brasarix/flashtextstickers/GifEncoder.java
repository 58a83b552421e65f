/*
 * Builds an animated GIF89a file in memory. The constructor writes the header, a logical screen
 * descriptor, a 256-entry global color table and a NETSCAPE loop extension. Each addFrame call
 * then appends one full-size LZW-compressed image that uses that table, finish writes the trailer,
 * and toByteArray returns the bytes. The static helpers turn ARGB pixels into palette indices,
 * either with the fixed 3-3-2 layout or with a median-cut palette and a cached nearest-color
 * lookup. All instance state lives in one output stream, so the calls must come in the order:
 * construct, addFrame any number of times, finish, toByteArray.
 */
package com.brasarix.flashtextstickers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 极简 GIF89a 编码器：
 * - 输出指定宽高的 GIF
 * - 全局 256 色调色板（默认 RGB 3-3-2，或由调用方提供）
 * - 写入 GIF 文件头与 NETSCAPE 循环扩展
 * - LZW 无损压缩
 */
public class GifEncoder {

    private final int width;
    private final int height;
    /**
     * Holds the whole file as it is written, starting with 1 MiB of capacity and growing as
     * needed.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream(1 << 20);
    /**
     * 768 bytes holding red, green and blue for each index 0..255, in that order; it is written
     * once as the global color table.
     */
    private final byte[] palette = new byte[3 * 256];

    public GifEncoder(int width, int height, int loopCount) throws IOException {
        this(width, height, loopCount, null);
    }

    /**
     * A caller palette is copied only when it is exactly 768 bytes long; any other length, or
     * null, falls back to the 3-3-2 palette.
     */
    public GifEncoder(int width, int height, int loopCount, byte[] globalPalette) throws IOException {
        this.width = width;
        this.height = height;
        if (globalPalette != null && globalPalette.length == palette.length) {
            System.arraycopy(globalPalette, 0, palette, 0, palette.length);
        } else {
            // RGB 3-3-2 均匀调色板：R 3 位、G 3 位、B 2 位
            for (int i = 0; i < 256; i++) {
                // For example, index 229 (binary 111 001 01) gives R = 7*255/7 = 255, G = 1*255/7
                // = 36 and B = 1*255/3 = 85.
                palette[i * 3] = (byte) (((i >> 5) & 7) * 255 / 7);
                palette[i * 3 + 1] = (byte) (((i >> 2) & 7) * 255 / 7);
                palette[i * 3 + 2] = (byte) ((i & 3) * 255 / 3);
            }
        }

        // Header
        out.write("GIF89a".getBytes(StandardCharsets.US_ASCII));
        // Logical Screen Descriptor
        writeShort(width);
        writeShort(height);
        out.write(0xF7); // 1111 0111：有全局颜色表、color resolution=8、未排序、2^(7+1)=256 色
        out.write(0);    // 背景色索引 = 0
        out.write(0);    // pixel aspect ratio
        // Global Color Table
        out.write(palette, 0, palette.length);
        // NETSCAPE2.0 循环扩展
        out.write(0x21);
        out.write(0xFF);
        out.write(0x0B);
        out.write("NETSCAPE2.0".getBytes(StandardCharsets.US_ASCII));
        out.write(0x03);
        out.write(0x01);
        writeShort(loopCount); // 0 = 无限循环
        out.write(0x00);
    }

    /**
     * Maps each pixel to the 3-3-2 index that matches the default palette. argb must hold at least
     * width*height entries, and reuse is used only when its length is exactly that.
     */
    public static byte[] toIndexed332(int[] argb, int width, int height, byte[] reuse) {
        int len = width * height;
        byte[] indexed = reuse != null && reuse.length == len ? reuse : new byte[len];
        for (int i = 0; i < len; i++) {
            indexed[i] = (byte) quantize332(argb[i]);
        }
        return indexed;
    }

    // 中位切分：对采样像素反复按最大跨度通道二分，得到 252 色，剩余 4 个槽位为固定色
    public static byte[] buildAdaptivePalette(int[] argb, int transparentRgb) {
        final int maxColors = 252;
        // Samples at most about 16000 pixels. For example, 100000 pixels give step 6 and
        // sampleCount (100000+5)/6 = 16667, and alpha is dropped. An empty input yields a single
        // black sample.
        int step = Math.max(1, argb.length / 16000);
        int sampleCount = Math.max(1, (argb.length + step - 1) / step);
        int[] samples = new int[sampleCount];
        int sp = 0;
        for (int i = 0; i < argb.length && sp < samples.length; i += step) {
            samples[sp++] = argb[i] & 0xFFFFFF;
        }
        if (sp == 0) {
            samples[sp++] = 0;
        }

        List<Bucket> buckets = new ArrayList<>();
        buckets.add(makeBucket(samples, 0, sp));
        // Each pass splits the bucket with the widest single-channel span among buckets holding at
        // least 2 samples. It stops at 252 buckets, or when every remaining bucket is uniform.
        while (buckets.size() < maxColors) {
            Bucket best = null;
            int bestRange = 0;
            for (Bucket bucket : buckets) {
                int count = bucket.end - bucket.start;
                if (count < 2) continue;
                int span = Math.max(bucket.rmax - bucket.rmin,
                        Math.max(bucket.gmax - bucket.gmin, bucket.bmax - bucket.bmin));
                if (span > bestRange) {
                    best = bucket;
                    bestRange = span;
                }
            }
            if (best == null || bestRange == 0) break;
            int rSpan = best.rmax - best.rmin;
            int gSpan = best.gmax - best.gmin;
            int bSpan = best.bmax - best.bmin;
            // The shift picks the channel: 16 for red, 8 for green, 0 for blue. On ties red wins
            // over green, and green wins over blue.
            int channel = rSpan >= gSpan && rSpan >= bSpan ? 16 : gSpan >= rSpan && gSpan >= bSpan ? 8 : 0;
            sortSampleRange(samples, best.start, best.end - 1, channel);
            // Splits by count at the middle of the sorted range. For example, start 10 and end 15
            // give mid 12, so the left bucket is 10..11 and the right is 12..14.
            int mid = best.start + ((best.end - best.start) >>> 1);
            if (mid <= best.start || mid >= best.end) break;
            Bucket left = makeBucket(samples, best.start, mid);
            Bucket right = makeBucket(samples, mid, best.end);
            buckets.remove(best);
            buckets.add(left);
            buckets.add(right);
        }

        // Each bucket becomes its samples' average color. Indices that get no bucket keep zero
        // bytes, which is black.
        byte[] palette = new byte[768];
        for (int i = 0; i < buckets.size() && i < maxColors; i++) {
            Bucket bucket = buckets.get(i);
            int count = Math.max(1, bucket.end - bucket.start);
            long r = 0;
            long g = 0;
            long b = 0;
            for (int j = bucket.start; j < bucket.end; j++) {
                int c = samples[j];
                r += (c >> 16) & 0xFF;
                g += (c >> 8) & 0xFF;
                b += c & 0xFF;
            }
            palette[i * 3] = (byte) (r / count);
            palette[i * 3 + 1] = (byte) (g / count);
            palette[i * 3 + 2] = (byte) (b / count);
        }
        // Slots 252..255 always hold black, white, the given transparent RGB and mid grey, so the
        // nearest-color search can always choose them.
        setPalette(palette, 252, 0, 0, 0);
        setPalette(palette, 253, 255, 255, 255);
        setPalette(palette, 254, (transparentRgb >> 16) & 0xFF, (transparentRgb >> 8) & 0xFF, transparentRgb & 0xFF);
        setPalette(palette, 255, 128, 128, 128);
        return palette;
    }

    private static void setPalette(byte[] palette, int index, int r, int g, int b) {
        palette[index * 3] = (byte) r;
        palette[index * 3 + 1] = (byte) g;
        palette[index * 3 + 2] = (byte) b;
    }

    /**
     * Describes a half-open range [start, end) of the samples array together with the min and max
     * of each channel in that range.
     */
    private static class Bucket {
        int start;
        int end;
        int rmin;
        int rmax;
        int gmin;
        int gmax;
        int bmin;
        int bmax;
    }

    private static Bucket makeBucket(int[] samples, int start, int end) {
        Bucket bucket = new Bucket();
        bucket.start = start;
        bucket.end = end;
        // The minimums start at 255 and the maximums default to 0, so an empty range is left with
        // min greater than max.
        bucket.rmin = bucket.gmin = bucket.bmin = 255;
        for (int i = start; i < end; i++) {
            int c = samples[i];
            int r = (c >> 16) & 0xFF;
            int g = (c >> 8) & 0xFF;
            int b = c & 0xFF;
            if (r < bucket.rmin) bucket.rmin = r;
            if (r > bucket.rmax) bucket.rmax = r;
            if (g < bucket.gmin) bucket.gmin = g;
            if (g > bucket.gmax) bucket.gmax = g;
            if (b < bucket.bmin) bucket.bmin = b;
            if (b > bucket.bmax) bucket.bmax = b;
        }
        return bucket;
    }

    /**
     * Quicksorts the inclusive range left..right by the single 8-bit channel selected by shift,
     * using a Hoare-style partition around the middle element.
     */
    private static void sortSampleRange(int[] samples, int left, int right, int shift) {
        int pivot = samples[(left + right) >>> 1] >> shift & 0xFF;
        int i = left;
        int j = right;
        while (i <= j) {
            while ((samples[i] >> shift & 0xFF) < pivot) i++;
            while ((samples[j] >> shift & 0xFF) > pivot) j--;
            if (i <= j) {
                int tmp = samples[i];
                samples[i] = samples[j];
                samples[j] = tmp;
                i++;
                j--;
            }
        }
        if (left < j) sortSampleRange(samples, left, j, shift);
        if (i < right) sortSampleRange(samples, i, right, shift);
    }

    // map 以 RGB555 为键缓存最近调色板索引，负值表示尚未计算
    public static byte[] toIndexedAdaptive(int[] argb, int pixelCount, byte[] reuse, byte[] palette, short[] map) {
        byte[] indexed = reuse != null && reuse.length == pixelCount ? reuse : new byte[pixelCount];
        int[] pr = new int[256];
        int[] pg = new int[256];
        int[] pb = new int[256];
        for (int i = 0; i < 256; i++) {
            pr[i] = palette[i * 3] & 0xFF;
            pg[i] = palette[i * 3 + 1] & 0xFF;
            pb[i] = palette[i * 3 + 2] & 0xFF;
        }
        for (int i = 0; i < pixelCount; i++) {
            int c = argb[i];
            // Keeps 5 bits per channel. For example, 0xFF3366 gives 31, 6 and 12, so key = 31<<10
            // | 6<<5 | 12 = 31948.
            int key = (((c >> 16) & 0xFF) >> 3) << 10 | (((c >> 8) & 0xFF) >> 3) << 5 | ((c & 0xFF) >> 3);
            int idx = map[key];
            if (idx >= 0) {
                indexed[i] = (byte) idx;
                continue;
            }
            // The search uses the center of the 8-step cell (the |4) instead of the exact pixel,
            // so every pixel with the same key gets the same cached index. For example, a red
            // field of 31 becomes 252.
            int r = ((key >> 10) << 3) | 4;
            int g = (((key >> 5) & 31) << 3) | 4;
            int b = ((key & 31) << 3) | 4;
            int best = 0;
            int bestD = Integer.MAX_VALUE;
            for (int p = 0; p < 256; p++) {
                int dr = r - pr[p];
                int dg = g - pg[p];
                int db = b - pb[p];
                int d = dr * dr + dg * dg + db * db;
                if (d < bestD) {
                    bestD = d;
                    best = p;
                    // An exact match ends the scan early. The strict comparison keeps the lowest
                    // index when distances tie.
                    if (d == 0) break;
                }
            }
            map[key] = (short) best;
            indexed[i] = (byte) best;
        }
        return indexed;
    }

    /**
     * @param indexed 大小必须等于 width*height 的索引图（值 0~255）
     * @param delayCs 帧延迟（单位：百分之一秒，10 = 100ms）
     */
    public void addFrame(byte[] indexed, int delayCs) throws IOException {
        if (indexed.length != width * height) throw new IllegalArgumentException("bad frame size");

        // Graphic Control Extension
        out.write(0x21);
        out.write(0xF9);
        out.write(0x04);
        out.write(0x04); // disposal: 不处理
        // A delay of 0 or less is written as 1 centisecond.
        writeShort(Math.max(1, delayCs));
        out.write(0x00);
        out.write(0x00);

        // Image Descriptor
        out.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        out.write(0x00); // 无局部色表，使用全局

        // 8-bit LZW
        out.write(8);
        writeLzwBlock(indexed);
    }

    public void finish() throws IOException {
        // Must be called once, after the last frame and before toByteArray, or the file lacks its
        // trailer.
        out.write(0x3B);
    }

    /**
     * Returns everything written so far, including any frames added before finish.
     */
    public byte[] toByteArray() {
        return out.toByteArray();
    }

    public int size() {
        return out.size();
    }

    /**
     * Writes a little-endian 16-bit value, low byte first. Bits above 16 are dropped.
     */
    private void writeShort(int v) throws IOException {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    // GIF LZW 编码（可变码长 9~12 位，有序写入 GIF 子块）
    // 字典使用开放寻址哈希表
    private void writeLzwBlock(byte[] indexed) throws IOException {
        // Codes are packed into this temporary buffer first, then cut into length-prefixed
        // sub-blocks.
        ByteArrayOutputStream codes = new ByteArrayOutputStream(indexed.length / 2 + 16);
        final int HSIZE = 8192;
        final int HMASK = HSIZE - 1;
        // A key of -1 marks an empty slot. Real keys are prefix<<8|byte, and a prefix is below
        // 4096, so every key is non-negative. At most 4096-258 entries exist, so probing always
        // reaches an empty slot.
        int[] keys = new int[HSIZE];
        int[] vals = new int[HSIZE];
        Arrays.fill(keys, -1);

        int clearCode = 256;
        int endCode = 257;
        int codeSize = 9;
        int nextCode = 258;
        int bitBuffer = 0;
        int bitCount = 0;
        int prefix = -1;

        // The stream starts with a clear code. Bits are packed from the least significant bit
        // first, and a byte is written whenever at least 8 bits are pending.
        bitBuffer = (clearCode << bitCount) | bitBuffer;
        bitCount += codeSize;
        while (bitCount >= 8) {
            codes.write(bitBuffer & 0xFF);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }

        for (int b : indexed) {
            int byteVal = b & 0xFF;
            // The first pixel only starts the current string; no code is written for it yet.
            if (prefix < 0) {
                prefix = byteVal;
                continue;
            }
            int key = (prefix << 8) | byteVal;
            // Multiplicative hashing keeps the top 13 bits of the product, giving a start slot in
            // 0..8191. Collisions probe linearly.
            int h = (key * 0x9E3779B1) >>> (32 - 13); // 13 位 HSIZE
            int idx = -1;
            while (true) {
                h &= HMASK;
                int k = keys[h];
                if (k == -1) {
                    break;
                }
                if (k == key) {
                    idx = vals[h];
                    break;
                }
                h++;
            }
            if (idx >= 0) {
                prefix = idx;
                continue;
            }
            // The pair is not in the table, so the code for the current string is written at the
            // current width.
            bitBuffer = (prefix << bitCount) | bitBuffer;
            bitCount += codeSize;
            while (bitCount >= 8) {
                codes.write(bitBuffer & 0xFF);
                bitBuffer >>>= 8;
                bitCount -= 8;
            }
            // The new entry goes into the empty slot h that the probe stopped on. The width grows
            // once nextCode passes 2^codeSize. For example, assigning code 512 makes nextCode 513,
            // which is greater than 512, so codes become 10 bits.
            if (nextCode < 4096) {
                keys[h] = key;
                vals[h] = nextCode++;
                if (nextCode > (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            } else {
                bitBuffer = (clearCode << bitCount) | bitBuffer;
                bitCount += codeSize;
                while (bitCount >= 8) {
                    codes.write(bitBuffer & 0xFF);
                    bitBuffer >>>= 8;
                    bitCount -= 8;
                }
                Arrays.fill(keys, -1);
                codeSize = 9;
                nextCode = 258;
            }
            // The byte that could not be added starts the next string.
            prefix = byteVal;
        }
        // Writes the code of the string still pending after the last pixel.
        if (prefix >= 0) {
            bitBuffer = (prefix << bitCount) | bitBuffer;
            bitCount += codeSize;
            while (bitCount >= 8) {
                codes.write(bitBuffer & 0xFF);
                bitBuffer >>>= 8;
                bitCount -= 8;
            }
        }
        bitBuffer = (endCode << bitCount) | bitBuffer;
        bitCount += codeSize;
        while (bitCount >= 8) {
            codes.write(bitBuffer & 0xFF);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
        // The last partial byte is padded with zero bits.
        if (bitCount > 0) {
            codes.write(bitBuffer & 0xFF);
        }

        byte[] data = codes.toByteArray();
        int pos = 0;
        // Sub-blocks hold at most 255 bytes each. For example, 600 code bytes become blocks of
        // 255, 255 and 90.
        while (pos < data.length) {
            int len = Math.min(255, data.length - pos);
            out.write(len);
            out.write(data, pos, len);
            pos += len;
        }
        out.write(0x00); // 数据结束块
    }

    /**
     * Keeps the top 3 bits of red and green and the top 2 bits of blue, laid out as RRRGGGBB. For
     * example, 0xFF3366 gives 7<<5 | 1<<2 | 1 = 229.
     */
    public static int quantize332(int argb) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        return ((r >> 5) << 5) | ((g >> 5) << 2) | (b >> 6);
    }
}

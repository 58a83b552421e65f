/*
 * Hides a text string in two ways: as invisible zero-width characters spread between the visible
 * characters of a shown string, and as an ASCII payload placed inside PNG, GIF or MP4 file bytes.
 * On the text side, encodeZeroWidth builds one frame. buildCombinedText repeats that frame
 * densityCopies times and spreads it over slots chosen by slotMap, and decodeZeroWidth reads the
 * first complete frame back through bitsToText. On the file side, embed XORs and Base64-encodes
 * the text, hands it to a format-specific inserter and writes through a temp file; extract finds
 * the marker and parsePayload reverses the steps using the strength stored in the payload. No
 * field is written after initialisation, so the methods can be called in any order.
 */
package com.brasarix.flashtextstickers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * 隐藏文字编解码工具。
 *
 * 一、用户可见文字中间插入隐形字符
 *    编码格式：START_MARK + 16 位 magic + 32 位文本字节长度 + 文本 UTF-8 的每字节 8 位 + END_MARK
 *    bit 0 → ZW_ZERO、bit 1 → ZW_ONE。
 *
 * 二、视频/图片隐藏元数据
 *    payload 格式：JLH1|STRENGTH|B64LEN|B64
 *    - PNG：在 IHDR 之后插入独立的 tEXt chunk（关键字 brasarix_hidden）
 *    - GIF：通过 Comment Extension(0x21 0xFE) 子块嵌入，紧贴 trailer 之前
 *    - MP4：作为 uuid box 追加到文件末尾
 */
public class HiddenTextCodec {

    // ─── 零宽字符（可见文字混合隐藏用） ───
    private static final char ZW_ZERO = '\u200B';
    private static final char ZW_ONE = '\u200C';
    /**
     * The end pair uses the same two characters as the start pair in reverse order, so the decoder
     * must find the start pair first and only then look for the end pair.
     */
    private static final char ZW_START_1 = '\uFEFF';
    private static final char ZW_START_2 = '\u200D';
    private static final char ZW_END_1 = '\u200D';
    private static final char ZW_END_2 = '\uFEFF';
    private static final int ZW_MAGIC = 0x4A4C; // JL

    // ─── 元数据 payload ───
    private static final String MARKER = "JLH1|";
    /**
     * Written as the tEXt keyword before a zero byte; extract does not look for it and finds the
     * payload by MARKER alone.
     */
    private static final String PNG_KEYWORD = "brasarix_hidden";
    /**
     * Sixteen-byte extended type written after the "uuid" box type; extract does not check it and
     * finds MP4 payloads by the last MARKER in the file.
     */
    private static final byte[] MP4_UUID = new byte[]{
            0x4A, 0x4C, 0x48, 0x49, 0x44, 0x45, 0x31, 0x30,
            0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88
    };

    // ═══════════════════════ 零宽编解码 ═══════════════════════

    private static void appendBits(StringBuilder sb, long value, int bits) {
        // Emits the low bits of value most significant first, one zero-width character per bit;
        // for example value 5 with bits 4 gives ZW_ZERO, ZW_ONE, ZW_ZERO, ZW_ONE.
        for (int i = bits - 1; i >= 0; i--) {
            sb.append((value >> i & 1L) == 0L ? ZW_ZERO : ZW_ONE);
        }
    }

    /**
     * Output length is 2 + 16 + 32 + 8·n + 2 for n UTF-8 bytes, so "ab" (2 bytes) becomes 68
     * characters; null or empty input yields an empty string with no frame at all.
     */
    public static String encodeZeroWidth(String text) {
        if (text == null || text.isEmpty()) return "";
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder(bytes.length * 8 + 64);
        sb.append(ZW_START_1).append(ZW_START_2);
        appendBits(sb, ZW_MAGIC, 16);
        // Masking keeps the length as an unsigned 32-bit value; bitsToText later rejects lengths
        // above 65535.
        appendBits(sb, ((long) bytes.length) & 0xFFFFFFFFL, 32);
        for (byte b : bytes) {
            appendBits(sb, b & 0xFF, 8);
        }
        sb.append(ZW_END_1).append(ZW_END_2);
        return sb.toString();
    }

    /**
     * Only the first start pair is used, and any character other than ZW_ZERO or ZW_ONE before the
     * end pair is skipped, which lets a frame be read back even when visible characters sit
     * between its pieces. Returns empty when there is no start pair or no end pair after it.
     */
    public static String decodeZeroWidth(String input) {
        if (input == null || input.isEmpty()) return "";
        int pos = -1;
        for (int i = 0; i + 1 < input.length(); i++) {
            if (input.charAt(i) == ZW_START_1 && input.charAt(i + 1) == ZW_START_2) {
                pos = i + 2;
                break;
            }
        }
        if (pos < 0) return "";
        StringBuilder bits = new StringBuilder();
        for (int i = pos; i < input.length(); i++) {
            char ch = input.charAt(i);
            // The end is the two-character pair; a lone ZW_END_1 not followed by ZW_END_2 is
            // skipped like any other non-bit character.
            if (ch == ZW_END_1 && i + 1 < input.length() && input.charAt(i + 1) == ZW_END_2) {
                return bitsToText(bits);
            }
            if (ch == ZW_ZERO) {
                bits.append('0');
            } else if (ch == ZW_ONE) {
                bits.append('1');
            }
        }
        return "";
    }

    /**
     * Bits beyond the declared length, such as further repeated copies, are ignored; a short
     * frame, wrong magic or out-of-range length gives empty rather than partial text.
     */
    private static String bitsToText(StringBuilder bits) {
        try {
            // 48 bits is the header: 16 for magic plus 32 for the byte length.
            if (bits.length() < 16 + 32) return "";
            int magic = 0;
            for (int i = 0; i < 16; i++) {
                magic = (magic << 1) | (bits.charAt(i) - '0');
            }
            if (magic != ZW_MAGIC) return "";
            long lenValue = 0;
            for (int i = 16; i < 48; i++) {
                lenValue = (lenValue << 1) | (bits.charAt(i) - '0');
            }
            // A 32-bit value above Integer.MAX_VALUE becomes a negative int here, which the len <=
            // 0 test below rejects.
            int len = (int) lenValue;
            // len * 8L is computed as a long; for example len 3 needs at least 48 + 24 = 72 bits.
            if (len <= 0 || len > 65535 || bits.length() < 48 + len * 8L) return "";
            byte[] bytes = new byte[len];
            int bitIndex = 48;
            for (int i = 0; i < len; i++) {
                int v = 0;
                for (int b = 0; b < 8; b++) {
                    v = (v << 1) | (bits.charAt(bitIndex++) - '0');
                }
                bytes[i] = (byte) v;
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Removes both bit characters, both delimiter characters and U+2060 word joiner, so an earlier
     * hidden frame is dropped before text is rebuilt; null gives empty.
     */
    public static String stripZeroWidth(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == ZW_ZERO || ch == ZW_ONE || ch == ZW_START_2
                    || ch == ZW_START_1 || ch == '\u2060') continue;
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Clamps strength to 2..100, then maps it linearly onto 1..6 copies: 2 gives 1, 50 gives 1 +
     * round(48·5/98 ≈ 2.45) = 3, and 100 gives 6.
     */
    public static int densityCopies(int strength) {
        int s = Math.max(2, Math.min(100, strength));
        return 1 + (int) Math.round((s - 2) * 5.0 / 98.0);
    }

    /**
     * Returns the number of visible code points, one slot per shown symbol, or 0 when nothing is
     * shown or the hidden text is blank after trimming.
     */
    private static int computeGroups(String decoratedText, String hiddenText, int strength) {
        String plain = stripZeroWidth(decoratedText == null ? "" : decoratedText);
        int shownCount = plain.codePointCount(0, plain.length());
        if (shownCount <= 0 || hiddenText == null || hiddenText.trim().isEmpty()) {
            return 0;
        }
        return shownCount;
    }

    /**
     * Counts the zero-width characters inserted: one frame length times the copy count. Here
     * hidden text made only of spaces is not treated as empty, unlike in buildCombinedText.
     */
    public static int embeddedSymbolCount(String decoratedText, String hiddenText, int strength) {
        String plain = stripZeroWidth(decoratedText == null ? "" : decoratedText);
        if (plain.isEmpty() || hiddenText == null || hiddenText.isEmpty()) return 0;
        return encodeZeroWidth(hiddenText).length() * densityCopies(strength);
    }

    /**
     * Maps each visible symbol index to a group number, or to -1 for no group. Group gi targets
     * floor((gi+1)·shownCount/groups) − 1, the last symbol of its even share, and collisions move
     * forward, wrapping to 0. For example, shownCount 10 and groups 4 give targets 1, 4, 6 and 9.
     * groups must not exceed shownCount, or the probe finds no free slot; from computeGroups the
     * two are equal, so group gi lands on symbol gi.
     */
    private static int[] slotMap(int shownCount, int groups) {
        int[] slotBySymbol = new int[shownCount];
        for (int i = 0; i < shownCount; i++) {
            slotBySymbol[i] = -1;
        }
        for (int gi = 0; gi < groups; gi++) {
            int idx = (int) Math.floor((double) ((gi + 1) * shownCount) / (double) groups) - 1;
            if (idx < 0) idx = 0;
            if (idx >= shownCount) idx = shownCount - 1;
            while (slotBySymbol[idx] != -1) {
                idx = idx + 1;
                if (idx >= shownCount) idx = 0;
            }
            slotBySymbol[idx] = gi;
        }
        return slotBySymbol;
    }

    /**
     * Number of visible symbols that will carry a piece of the hidden pack, taken directly from
     * computeGroups.
     */
    public static int embedSlotCount(String decoratedText, String hiddenText, int strength) {
        return computeGroups(decoratedText, hiddenText, strength);
    }

    /**
     * Strips old zero-width characters, then builds the pack by repeating one frame densityCopies
     * times. It cuts the pack into groups contiguous pieces whose lengths differ by at most one,
     * save that no piece ends inside a start or end pair, and appends each piece after the symbol
     * slotMap gave its group. Pieces stay in order, so decodeZeroWidth recovers the text by
     * skipping the visible characters.
     */
    public static String buildCombinedText(String decoratedText, String hiddenText, int strength) {
        String plainShown = stripZeroWidth(decoratedText == null ? "" : decoratedText);
        if (hiddenText == null || hiddenText.trim().isEmpty()) return plainShown;
        String once = encodeZeroWidth(hiddenText);
        int shownCount = plainShown.codePointCount(0, plainShown.length());
        // With no visible text, the single frame is returned alone, not repeated, whatever the
        // strength.
        if (shownCount <= 0) return once;
        int groups = computeGroups(plainShown, hiddenText, strength);
        if (groups <= 0) return plainShown;
        int copies = densityCopies(strength);
        StringBuilder packBuilder = new StringBuilder(once.length() * copies);
        for (int i = 0; i < copies; i++) packBuilder.append(once);
        String pack = packBuilder.toString();

        int[] slotBySymbol = slotMap(shownCount, groups);
        int totalLen = pack.length();
        // For example, a 68-character pack over 5 groups gives base 13 and extra 3, so the pieces
        // have lengths 14, 14, 14, 13 and 13; if the pack is shorter than groups, the trailing
        // pieces are empty. A piece that would end inside a start or end pair takes one more
        // character, so no visible symbol splits a pair, and the trailing pieces give it back.
        int base = totalLen / groups;
        int extra = totalLen % groups;
        String[] slotPayloads = new String[groups];
        int cursor = 0;
        for (int i = 0; i < groups; i++) {
            int len = Math.min(base + (i < extra ? 1 : 0), totalLen - cursor);
            int end = cursor + len;
            if (len > 0 && end < totalLen && (pack.charAt(end - 1) == ZW_START_1 && pack.charAt(end) == ZW_START_2
                    || pack.charAt(end - 1) == ZW_END_1 && pack.charAt(end) == ZW_END_2)) len++;
            slotPayloads[i] = pack.substring(cursor, cursor + len);
            cursor += len;
        }

        StringBuilder sb = new StringBuilder(plainShown.length() + totalLen + 8);
        int sym = 0;
        int i = 0;
        // Walks by code point so a surrogate pair counts as one symbol and is never split by
        // inserted characters; sym uses the same units as shownCount.
        while (i < plainShown.length()) {
            int cp = plainShown.codePointAt(i);
            sb.appendCodePoint(cp);
            i += Character.charCount(cp);
            int slot = slotBySymbol[sym];
            if (slot >= 0) {
                sb.append(slotPayloads[slot]);
            }
            sym++;
        }
        return sb.toString();
    }

    /**
     * Same layout as buildCombinedText, but each slot is marked with the visible tag [隐] instead
     * of payload characters; returns empty when nothing is shown and the plain text when the
     * hidden text is blank.
     */
    public static String buildPreview(String decoratedText, String hiddenText, int strength) {
        String plainShown = stripZeroWidth(decoratedText == null ? "" : decoratedText);
        int shownCount = plainShown.codePointCount(0, plainShown.length());
        int groups = computeGroups(plainShown, hiddenText, strength);
        if (shownCount <= 0) return "";
        if (groups <= 0) return plainShown;
        int[] slotBySymbol = slotMap(shownCount, groups);
        StringBuilder sb = new StringBuilder(plainShown.length() + groups * 3);
        int sym = 0;
        int i = 0;
        while (i < plainShown.length()) {
            int cp = plainShown.codePointAt(i);
            sb.appendCodePoint(cp);
            i += Character.charCount(cp);
            if (slotBySymbol[sym] >= 0) sb.append("[隐]");
            sym++;
        }
        return sb.toString();
    }

    // ═══════════════════════ 嵌入（视频/图片） ═══════════════════════

    public static void embed(File file, StickerParams params) throws IOException {
        // Does nothing unless hiddenMode is 1, the file exists and its name ends in .png, .gif or
        // .mp4. A non-empty combinedText is stored as is; otherwise the trimmed hiddenText is
        // used.
        if (file == null || !file.exists() || params == null) return;
        if (params.hiddenMode != 1) return;

        String hiddenSource = (params.combinedText == null || params.combinedText.isEmpty())
                ? (params.hiddenText == null ? "" : params.hiddenText.trim())
                : params.combinedText;
        if (hiddenSource.isEmpty()) return;

        // The clamped strength is both the XOR key and a plain field of the payload, so extract
        // can rebuild the key; for example, strength 150 is stored as 100.
        int key = Math.max(2, Math.min(100, params.hiddenStrength));
        byte[] clearBytes = hiddenSource.getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = xor(clearBytes, key);
        String b64 = Base64.getEncoder().encodeToString(encrypted);
        // For example, key 50 and a Base64 string of length 8 give JLH1|50|8| followed by those 8
        // characters; Base64 output is ASCII, so encoding it as US_ASCII loses nothing.
        String payload = MARKER + key + "|" + b64.length() + "|" + b64;
        byte[] payloadBytes = payload.getBytes(StandardCharsets.US_ASCII);

        byte[] fileData = readAll(file);
        String lowerName = file.getName().toLowerCase(Locale.US);

        byte[] result;
        if (lowerName.endsWith(".png")) {
            result = insertPngText(fileData, payloadBytes);
        } else if (lowerName.endsWith(".gif")) {
            result = insertGifComment(fileData, payloadBytes);
        } else if (lowerName.endsWith(".mp4")) {
            result = appendMp4Uuid(fileData, payloadBytes);
        } else {
            return;
        }

        // Writes to a sibling .tmp file first, then deletes the original and renames. If the
        // original cannot be deleted, it stays untouched and an exception is thrown. If the rename
        // fails, the bytes are written straight to the original path and the temp file is removed.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(result);
            fos.flush();
        }
        if (file.exists() && !file.delete()) {
            tmp.delete();
            throw new IOException("无法更新隐藏文字数据");
        }
        if (!tmp.renameTo(file)) {
            try (FileOutputStream fos2 = new FileOutputStream(file)) {
                fos2.write(result);
                fos2.flush();
            }
            tmp.delete();
        }
    }

    // ─── PNG tEXt chunk 插入 ───

    private static byte[] insertPngText(byte[] data, byte[] payload) throws IOException {
        // Checks the first four signature bytes, reads the IHDR length at offset 8 and inserts the
        // new chunk right after IHDR's CRC, so IHDR stays the first chunk. For the standard
        // 13-byte IHDR, insertAt is 16 + 13 + 4 = 33, which matches the minimum length test.
        if (data.length < 33) throw new IOException("PNG 文件不完整");
        if (data[0] != (byte) 0x89 || data[1] != 0x50 || data[2] != 0x4E || data[3] != 0x47) {
            throw new IOException("PNG 文件头无效");
        }
        if (data.length < 16) throw new IOException("PNG 文件不完整");
        // IHDR: 8 + length(4) + type(4) + data + crc(4)
        int ihdrDataLen = readIntBE(data, 8);
        int insertAt = 16 + ihdrDataLen + 4; // 跳过 IHDR length + type + data + crc
        if (insertAt > data.length) throw new IOException("PNG IHDR 异常");

        byte[] keyword = PNG_KEYWORD.getBytes(StandardCharsets.US_ASCII);
        int chunkDataLen = keyword.length + 1 + payload.length;
        byte[] chunkBody = new byte[chunkDataLen];
        System.arraycopy(keyword, 0, chunkBody, 0, keyword.length);
        chunkBody[keyword.length] = 0; // null separator
        System.arraycopy(payload, 0, chunkBody, keyword.length + 1, payload.length);

        byte[] typeBytes = "tEXt".getBytes(StandardCharsets.US_ASCII);
        // The PNG chunk CRC covers the type and the data but not the length field.
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(chunkBody);

        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + chunkDataLen + 32);
        out.write(data, 0, insertAt);
        writeIntBE(out, chunkDataLen);
        out.write(typeBytes);
        out.write(chunkBody);
        // The int cast keeps the 32 CRC bits, and writeIntBE writes them big-endian.
        writeIntBE(out, (int) crc.getValue());
        out.write(data, insertAt, data.length - insertAt);
        return out.toByteArray();
    }

    // ─── GIF Comment Extension 嵌入 ───

    private static byte[] insertGifComment(byte[] data, byte[] payload) throws IOException {
        // Scans backward for the last 0x3B byte and treats it as the trailer, placing the comment
        // extension just before it. The payload is split into sub-blocks of at most 255 bytes,
        // each preceded by its size and followed at the end by a zero terminator; a 600-byte
        // payload becomes blocks of 255, 255 and 90.
        if (data.length < 14) throw new IOException("GIF 文件不完整");
        int trailerIdx = -1;
        for (int i = data.length - 1; i > 0; i--) {
            if ((data[i] & 0xFF) == 0x3B) { trailerIdx = i; break; }
        }
        if (trailerIdx <= 0) throw new IOException("GIF 结束标记缺失");

        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + payload.length + 32);
        out.write(data, 0, trailerIdx);

        out.write(0x21); // Extension Introducer
        out.write(0xFE); // Comment Label
        int offset = 0;
        while (offset < payload.length) {
            int blockSize = Math.min(255, payload.length - offset);
            out.write(blockSize);
            out.write(payload, offset, blockSize);
            offset += blockSize;
        }
        out.write(0x00); // block terminator

        out.write(data, trailerIdx, data.length - trailerIdx);
        return out.toByteArray();
    }

    // ─── MP4 uuid box 追加 ───

    private static byte[] appendMp4Uuid(byte[] data, byte[] payload) {
        // Appends a box after all existing data: a 4-byte size, "uuid", the 16-byte extended type
        // and the payload. The size counts its own header, so a 100-byte payload gives 124.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + payload.length + 32);
        out.write(data, 0, data.length);
        int boxSize = 8 + 16 + payload.length;
        writeIntBE(out, boxSize);
        out.write('u'); out.write('u'); out.write('i'); out.write('d'); // "uuid"
        out.write(MP4_UUID, 0, MP4_UUID.length);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    // ═══════════════════════ 提取 ═══════════════════════

    public static String extract(File file) {
        // For GIFs, tries the reassembled comment sub-blocks first, because size bytes interrupt a
        // payload longer than 255 bytes in the raw file. Otherwise, and as a GIF fallback,
        // searches the raw bytes for MARKER: the last occurrence for MP4, where embed appends at
        // the end, and the first for other files. Any exception gives empty.
        if (file == null || !file.exists()) return "";
        try {
            byte[] data = readAll(file);
            String lowerName = file.getName().toLowerCase(Locale.US);

            if (lowerName.endsWith(".gif")) {
                byte[] payloadBytes = extractGifPayload(data);
                if (payloadBytes != null && payloadBytes.length > 0) {
                    int idx = indexOf(payloadBytes, MARKER.getBytes(StandardCharsets.US_ASCII));
                    if (idx >= 0) {
                        return parsePayload(payloadBytes, idx);
                    }
                }
            }

            byte[] marker = MARKER.getBytes(StandardCharsets.US_ASCII);
            int start = lowerName.endsWith(".mp4") ? lastIndexOf(data, marker) : indexOf(data, marker);
            if (start < 0) return "";
            return parsePayload(data, start);
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * Finds the first comment extension whose first sub-block starts with the marker; nextPos + 1
     * skips that sub-block's size byte, and the i + 8 bound keeps the marker bytes in range.
     * Sub-blocks are joined until a zero size; a block that runs past the end drops that match and
     * the scan continues. Returns null when nothing matches.
     */
    private static byte[] extractGifPayload(byte[] data) {
        for (int i = 0; i + 8 < data.length; i++) {
            if ((data[i] & 0xFF) == 0x21 && (data[i + 1] & 0xFF) == 0xFE) {
                // check for JLH1| marker at start of comment sub-blocks
                int nextPos = i + 2;
                if (data[nextPos + 1] == 'J'
                        && data[nextPos + 2] == 'L'
                        && data[nextPos + 3] == 'H'
                        && data[nextPos + 4] == '1'
                        && data[nextPos + 5] == '|') {
                    // walk sub-blocks and reassemble
                    ByteArrayOutputStream assembled = new ByteArrayOutputStream();
                    int p = i + 2;
                    boolean ok = true;
                    while (p < data.length) {
                        int blockSize = data[p] & 0xFF;
                        p++;
                        if (blockSize == 0) {
                            break;
                        }
                        if (p + blockSize > data.length) { ok = false; break; }
                        assembled.write(data, p, blockSize);
                        p += blockSize;
                    }
                    if (ok && assembled.size() > 0) {
                        return assembled.toByteArray();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the strength and Base64 length between separators after the marker, then takes exactly
     * len bytes, so trailing bytes such as a PNG CRC or the GIF trailer are ignored. A parse
     * error, bad Base64 or a length past the end gives empty.
     */
    private static String parsePayload(byte[] payloadBytes, int start) {
        int pos = start + MARKER.length();
        try {
            int sep1 = indexOfByte(payloadBytes, (byte) '|', pos);
            if (sep1 < 0) return "";
            int strength = Integer.parseInt(new String(payloadBytes, pos, sep1 - pos, StandardCharsets.US_ASCII).trim());
            pos = sep1 + 1;
            int sep2 = indexOfByte(payloadBytes, (byte) '|', pos);
            if (sep2 < 0) return "";
            int len = Integer.parseInt(new String(payloadBytes, pos, sep2 - pos, StandardCharsets.US_ASCII).trim());
            pos = sep2 + 1;
            if (len <= 0 || pos + len > payloadBytes.length) return "";
            String b64 = new String(payloadBytes, pos, len, StandardCharsets.US_ASCII);
            byte[] encrypted = Base64.getDecoder().decode(b64);
            byte[] clear = xor(encrypted, strength);
            return new String(clear, StandardCharsets.UTF_8);
        } catch (Exception ignore) {
            return "";
        }
    }

    // ═══════════════════════ 工具方法 ═══════════════════════

    private static byte[] xor(byte[] data, int key) {
        // The key bytes are the ASCII string JLX-<key>-HIDE repeated over the data; key 50 gives
        // an 11-byte pattern, so byte i uses pattern byte i % 11. Applying it twice with the same
        // key restores the input, which is how parsePayload undoes embed.
        byte[] k = ("JLX-" + key + "-HIDE").getBytes(StandardCharsets.US_ASCII);
        if (k.length == 0) return data;
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ k[i % k.length]);
        }
        return out;
    }

    private static byte[] readAll(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            // The initial buffer size is capped at 64 MiB, but larger files still grow the buffer,
            // and the whole file ends up in memory.
            ByteArrayOutputStream bos = new ByteArrayOutputStream((int) Math.min(file.length(), 64L * 1024L * 1024L));
            byte[] buffer = new byte[65536];
            int count;
            while ((count = fis.read(buffer)) > 0) {
                bos.write(buffer, 0, count);
            }
            return bos.toByteArray();
        }
    }

    /**
     * Writes four bytes big-endian, as PNG chunk lengths and MP4 box sizes require.
     */
    private static void writeIntBE(ByteArrayOutputStream out, int value) {
        out.write((value >>> 24) & 0xFF);
        out.write((value >>> 16) & 0xFF);
        out.write((value >>> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    /**
     * Inverse of writeIntBE: bytes 00 00 00 0D at offset read back as 13.
     */
    private static int readIntBE(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /**
     * Returns the first match, or -1; when target is longer than source the loop bound is
     * negative, so it returns -1 at once.
     */
    private static int indexOf(byte[] source, byte[] target) {
        for (int i = 0; i <= source.length - target.length; i++) {
            boolean found = true;
            for (int j = 0; j < target.length; j++) {
                if (source[i + j] != target[j]) { found = false; break; }
            }
            if (found) return i;
        }
        return -1;
    }

    /**
     * Scans from the end so the match nearest the end of the data wins.
     */
    private static int lastIndexOf(byte[] source, byte[] target) {
        for (int i = source.length - target.length; i >= 0; i--) {
            boolean found = true;
            for (int j = 0; j < target.length; j++) {
                if (source[i + j] != target[j]) { found = false; break; }
            }
            if (found) return i;
        }
        return -1;
    }

    /**
     * First index of target at or after from, or -1 when there is none.
     */
    private static int indexOfByte(byte[] data, byte target, int from) {
        for (int i = from; i < data.length; i++) {
            if (data[i] == target) return i;
        }
        return -1;
    }
}

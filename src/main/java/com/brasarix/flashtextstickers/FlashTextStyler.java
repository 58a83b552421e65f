package com.brasarix.flashtextstickers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * 文案风格化：先去掉不可见字符并归一化，再做字符变体、插入颜文字，
 * 敏感词内部的字符前插入发丝空格 U+200A，可选地在可见字符后追加零宽字符。
 */
public final class FlashTextStyler {
    private static final char[] HIDDEN = new char[]{
            '\u200B', '\u200C', '\u200D', '\u2060'
    };

    private static final String[] EMOJIS = new String[]{
            "✨", "🍃", "🌙", "💫", "🌸", "🍀", "⭐", "🌊", "🌿", "🍂",
            "🎈", "🧸", "🍬", "🌹", "🐾", "🌼", "🍊", "😊", "😉", "😎",
            "🥰", "☁", "🌤", "✦", "✧", "❀", "✿", "♪", "♫", "♡",
            "☾", "❋", "🌟", "🐧", "💌", "🍭", "🦋", "🐰", "🍓", "🎀",
            "🌻", "🌈", "🫧", "🍉", "🪐", "🕊", "🎵", "🍒", "🧁", "🌷"
    };

    private static final String[] SENSITIVE_WORDS = new String[]{
            "企鹅号", "微信号", "加微信", "加企鹅", "加威信", "加薇信", "企鹅", "微信", "威信", "薇信",
            "扣扣", "加微", "加威"
    };

    private FlashTextStyler() {}

    public static String stylize(String text, int emojiCount, boolean hideChars) {
        return stylize(text, emojiCount, hideChars, 0);
    }

    /** 随机入口：由当前时间和文本派生种子，每次调用结果都不同。 */
    public static String stylize(String text, int emojiCount, boolean hideChars, int variantStyle) {
        long seed = System.nanoTime();
        seed ^= (long) System.identityHashCode(text) * 0x9E3779B97F4A7C15L;
        int hash = text == null ? 0 : text.hashCode();
        return stylize(text, emojiCount, hideChars, variantStyle, new Random(seed ^ ((long) hash << 17) ^ 0x5DEECE66DL));
    }

    public static String stylize(String text, int emojiCount, boolean hideChars, int variantStyle, Random rng) {
        String t = stripInvisible(text == null ? "" : text)
                .replace("\r\n", "\n").replace('\r', '\n');
        t = TextVariantStyler.normalizeToPlain(t);
        if (t.trim().isEmpty()) return "";
        if (rng == null) rng = new Random();
        int n = Math.max(0, Math.min(8, emojiCount));
        boolean doHidden = hideChars || variantStyle == 5;
        t = applyVariant(t, variantStyle, rng);
        t = insertEmojis(t, n, rng);
        if (doHidden) t = insertHidden(t);
        return t;
    }

    public static String stripInvisible(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            boolean invisible = cp == '\u200B' || cp == '\u200C' || cp == '\u200D'
                    || cp == '\u2060' || cp == '\uFEFF' || cp == '\u034F'
                    || cp == '\u00AD' || cp == '\u180E'
                    || (cp >= 0x2061 && cp <= 0x2064);
            if (!invisible) out.appendCodePoint(cp);
        }
        return out.toString();
    }

    /** 把全角 ASCII 字符归一化成标准半角。 */
    public static String toHalfwidthAscii(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (cp >= 0xFF01 && cp <= 0xFF5E) {
                sb.append((char) (cp - 0xFEE0));
            } else if (cp == 0x3000) {
                sb.append(' ');
            } else {
                sb.appendCodePoint(cp);
            }
        }
        return sb.toString();
    }

    private static String applyVariant(String in, int variantStyle, Random rng) {
        int[] cps = in.codePoints().toArray();
        int n = cps.length;
        // 标记敏感词中除首字外的字符，输出时在其前插入 U+200A
        boolean[] protectedForThinSpace = new boolean[n];
        for (int i = 0; i < n; ) {
            int len = matchSensitive(cps, i);
            if (len > 0) {
                for (int k = 1; k < len; k++) protectedForThinSpace[i + k] = true;
                i += len;
            } else {
                i++;
            }
        }

        StringBuilder sb = new StringBuilder(in.length() * 2 + 16);
        for (int i = 0; i < n; i++) {
            int cp = cps[i];
            if (cp == '\n' || cp == '\r' || cp == ' ' || cp == '\t') {
                sb.appendCodePoint(cp);
                continue;
            }
            boolean keywordStart = protectedForThinSpace[i];
            if (keywordStart) sb.append((char) 0x200A);
            sb.append(TextVariantStyler.variantChar(cp, variantStyle, rng));
            if (TextVariantStyler.addThinSpaceAfter(cp, variantStyle)) {
                sb.append(TextVariantStyler.thinSpace());
            }
        }
        return sb.toString();
    }

    private static int matchSensitive(int[] cps, int start) {
        for (String word : SENSITIVE_WORDS) {
            int wn = word.codePointCount(0, word.length());
            if (start + wn > cps.length) continue;
            int j = 0;
            boolean hit = true;
            for (int i = 0; i < word.length(); ) {
                int cp = word.codePointAt(i);
                i += Character.charCount(cp);
                if (cps[start + j] != cp) { hit = false; break; }
                j++;
            }
            if (hit) return wn;
        }
        return 0;
    }

    private static String insertEmojis(String t, int n, Random rng) {
        if (n <= 0 || t.isEmpty()) return t;

        int[] cps = t.codePoints().toArray();
        int len = cps.length;
        List<Integer> positions = new ArrayList<Integer>();
        if (len > 0 && cps[0] != '\n') positions.add(0);
        for (int i = 0; i < len; i++) {
            if (cps[i] == '\n') continue;
            if (i == len - 1 || cps[i + 1] != '\n') positions.add(i + 1);
        }
        if (positions.isEmpty()) positions.add(0);

        List<List<String>> slots = new ArrayList<List<String>>();
        for (int i = 0; i <= len; i++) slots.add(null);

        List<String> deck = new ArrayList<String>();
        for (String e : EMOJIS) deck.add(e);
        Collections.shuffle(deck, rng);
        int deckPos = 0;

        for (int k = 0; k < n; k++) {
            if (deckPos >= deck.size()) {
                Collections.shuffle(deck, rng);
                deckPos = 0;
            }
            String emo = deck.get(deckPos++);
            Collections.shuffle(positions, rng);
            int pick = positions.get(0);
            List<String> list = slots.get(pick);
            if (list == null) {
                list = new ArrayList<String>();
                slots.set(pick, list);
            }
            list.add(emo);
        }

        StringBuilder sb = new StringBuilder(t.length() + n * 3 + 4);
        List<String> head = slots.get(0);
        if (head != null) for (String e : head) sb.append(e);
        for (int i = 0; i < len; i++) {
            sb.appendCodePoint(cps[i]);
            List<String> s = slots.get(i + 1);
            if (s != null) for (String e : s) sb.append(e);
        }
        return sb.toString();
    }

    private static String insertHidden(String t) {
        if (t.isEmpty()) return t;
        StringBuilder out = new StringBuilder(t.length() * 2);
        int hp = 0;
        for (int i = 0; i < t.length(); ) {
            int cp = t.codePointAt(i);
            i += Character.charCount(cp);
            out.appendCodePoint(cp);
            if (cp == '\u2009' || cp == '\u200A' || cp == '\u2007'
                    || cp == '\u202F' || cp == '\n' || cp == '\r'
                    || cp == ' ' || cp == '\t' || cp == '\u3000') {
                continue;
            }
            out.append(HIDDEN[hp % HIDDEN.length]);
            hp++;
        }
        return out.toString();
    }
}

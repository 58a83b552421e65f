/*
 * Character look-alikes for FlashTextStyler. Style 0 and 5 keep plain characters; 1 is fullwidth,
 * 2 circled letters and digits, 3 mathematical bold, and 4 picks one of those three per character
 * at random and puts a thin space after each Han character. normalizeToPlain maps all of them,
 * and the thin spaces, back to plain text.
 */
package com.brasarix.flashtextstickers;

import java.util.Random;

public final class TextVariantStyler {

    private static final char THIN_SPACE = '\u2009';

    private TextVariantStyler() { }

    public static String thinSpace() {
        return String.valueOf(THIN_SPACE);
    }

    public static boolean addThinSpaceAfter(int cp, int style) {
        return style == 4 && Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN;
    }

    public static String variantChar(int cp, int style, Random rng) {
        if (style == 4) style = 1 + rng.nextInt(3);
        int out = cp;
        if (style == 1) {
            if (cp >= 0x21 && cp <= 0x7E) out = cp + 0xFEE0;
        } else if (style == 2) {
            if (cp >= 'A' && cp <= 'Z') out = 0x24B6 + cp - 'A';
            else if (cp >= 'a' && cp <= 'z') out = 0x24D0 + cp - 'a';
            else if (cp >= '1' && cp <= '9') out = 0x2460 + cp - '1';
            else if (cp == '0') out = 0x24EA;
        } else if (style == 3) {
            if (cp >= 'A' && cp <= 'Z') out = 0x1D400 + cp - 'A';
            else if (cp >= 'a' && cp <= 'z') out = 0x1D41A + cp - 'a';
            else if (cp >= '0' && cp <= '9') out = 0x1D7CE + cp - '0';
        }
        return new String(Character.toChars(out));
    }

    public static String normalizeToPlain(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == THIN_SPACE) continue;
            if (cp >= 0xFF01 && cp <= 0xFF5E) cp -= 0xFEE0;
            else if (cp >= 0x24B6 && cp <= 0x24CF) cp = 'A' + cp - 0x24B6;
            else if (cp >= 0x24D0 && cp <= 0x24E9) cp = 'a' + cp - 0x24D0;
            else if (cp >= 0x2460 && cp <= 0x2468) cp = '1' + cp - 0x2460;
            else if (cp == 0x24EA) cp = '0';
            else if (cp >= 0x1D400 && cp <= 0x1D419) cp = 'A' + cp - 0x1D400;
            else if (cp >= 0x1D41A && cp <= 0x1D433) cp = 'a' + cp - 0x1D41A;
            else if (cp >= 0x1D7CE && cp <= 0x1D7D7) cp = '0' + cp - 0x1D7CE;
            sb.appendCodePoint(cp);
        }
        return sb.toString();
    }
}

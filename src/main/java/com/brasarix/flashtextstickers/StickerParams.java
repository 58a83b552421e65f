/*
 * A mutable set of sticker settings with defaults. copy builds an independent instance field by
 * field; strings are shared because they are immutable, while partAlpha gets a new array.
 */
package com.brasarix.flashtextstickers;

/** 贴纸/闪字配置，包含文字内容、样式、位置、时间轴与隐藏效果参数 */
public class StickerParams {
    public String text = "测试闪字";
    public int color = 0xFFFFE600;
    public float sizeFactor = 0.14f;
    public float alphaMax = 1f;
    public float speed = 2f;
    public float posX = 0.5f;
    public float posY = 0.5f;
    public long startMs = 0L;
    public long endMs = Long.MAX_VALUE;
    public boolean moveEnabled = false;
    public int moveMode = 0;
    public float moveSpeed = 1f;
    public boolean splitEnabled = false;
    public boolean splitVertical = true;
    public int splitParts = 2;
    public int splitDensity = 60;
    public float cut1 = 0.5f;
    public float cut2 = 0.75f;
    /**
     * copy reads indices 0–2, so this array must hold at least three entries.
     */
    public float[] partAlpha = new float[]{1f, 1f, 1f};
    public int hiddenMode = 0;
    public String hiddenText = "";
    public String combinedText = "";
    public int hiddenStrength = 100;
    public boolean hiddenPriorityMain = true;
    public int gifDurationSec = 0;

    public StickerParams copy() {
        StickerParams p = new StickerParams();
        p.text = text;
        p.color = color;
        p.sizeFactor = sizeFactor;
        p.alphaMax = alphaMax;
        p.speed = speed;
        p.posX = posX;
        p.posY = posY;
        p.startMs = startMs;
        p.endMs = endMs;
        p.moveEnabled = moveEnabled;
        p.moveMode = moveMode;
        p.moveSpeed = moveSpeed;
        p.splitEnabled = splitEnabled;
        p.splitVertical = splitVertical;
        p.splitParts = splitParts;
        p.splitDensity = splitDensity;
        p.cut1 = cut1;
        p.cut2 = cut2;
        // A fresh array means alpha edits on the copy do not reach the original.
        p.partAlpha = new float[]{partAlpha[0], partAlpha[1], partAlpha[2]};
        p.hiddenMode = hiddenMode;
        p.hiddenText = hiddenText;
        p.combinedText = combinedText;
        p.hiddenStrength = hiddenStrength;
        p.hiddenPriorityMain = hiddenPriorityMain;
        p.gifDurationSec = gifDurationSec;
        return p;
    }
}

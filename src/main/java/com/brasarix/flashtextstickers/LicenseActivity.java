/*
 * Shows a licence gate that runs before the main screen. onCreate builds every view in code, then
 * initialRoute reads the stored state in LicenseManager to choose one of three panels that share a
 * single card: card-key entry, a "checking" placeholder, or a lock page. submitActivation and
 * verifyStored each make an asynchronous LicenseManager call. Their callbacks either move on
 * through enterMain or redraw the activation or lock panel with a message. The busy flag is shared
 * by both actions, so while one request is pending a second submit or verify is ignored. All panel
 * switching goes through showPanel so that exactly one of the three card panels is visible.
 */
package com.brasarix.flashtextstickers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 授权页：未激活时显示卡密输入；
 * 已激活则先联网校验已保存的授权，通过后进入主界面，否则显示锁定页。
 */
public class LicenseActivity extends Activity {

    /**
     * Palette as ARGB ints, with the alpha byte FF for fully opaque, used for backgrounds, text
     * and borders across the screen.
     */
    private static final int COL_BG = 0xFFF5F7FB;
    private static final int COL_CARD = 0xFFFFFFFF;
    private static final int COL_INK = 0xFF101828;
    private static final int COL_SUB = 0xFF667085;
    private static final int COL_GOLD = 0xFFFFB300;        // 金色按钮
    private static final int COL_GOLD_DARK = 0xFFB45309;   // 金色文字
    private static final int COL_RED = 0xFFD92D20;
    private static final int COL_BORDER = 0xFFE4E7EC;
    private static final int COL_BLUE = 0xFF175CD3;
    private static final int COL_GREEN = 0xFF067647;

    /**
     * The first three are siblings inside one card and are toggled only by showPanel; supportPanel
     * is a separate card under the root, so it can stay visible while the others switch.
     */
    private LinearLayout checkingPanel;
    private LinearLayout activatePanel;
    private LinearLayout lockPanel;
    private LinearLayout supportPanel;

    private EditText cardEt;
    private Button activateBtn;
    private TextView activateStatusTv;

    private Button verifyBtn;
    private Button reenterBtn;
    private TextView lockTitleTv;
    private TextView lockMsgTv;
    private TextView lockCardTv;
    private TextView lockStatusTv;

    /**
     * Set to true just before a LicenseManager.activate or check call and cleared first thing in
     * its callback. While it is true, submitActivation and verifyStored return immediately, which
     * stops double taps and the keyboard Done action from sending overlapping requests.
     */
    private boolean busy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must exist before initialRoute runs, because the routing methods write into these
        // fields straight away.
        buildUi();
        initialRoute();
    }

    // ----------------------------------------------------------- 视图构建
    private float dp(float v) {
        // Converts density-independent pixels to raw pixels. For example, with a density of 2.75,
        // dp(16) gives 44.0. Callers mostly cast with (int), which truncates, so dp(14) at that
        // density gives 38.5 and becomes 38.
        return v * getResources().getDisplayMetrics().density;
    }

    /**
     * Builds a filled rounded rectangle. A strokeDp of 0 or less skips the border entirely;
     * otherwise the border width is rounded to the nearest pixel instead of being truncated.
     */
    private GradientDrawable roundBg(int color, float radiusDp, int strokeDp, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radiusDp));
        if (strokeDp > 0) {
            d.setStroke(Math.round(dp(strokeDp)), strokeColor);
        }
        return d;
    }

    private TextView makeText(String text, float sp, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(text);
        // The single-float setTextSize takes scaled pixels, so the sizes passed here follow the
        // user's font-size setting.
        tv.setTextSize(sp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setLineSpacing(dp(2), 1.0f);
        return tv;
    }

    /**
     * Primary buttons get a gold fill with no border; secondary buttons get a white fill with a
     * 1dp border. The minimum sizes are zeroed so the height given in each caller's layout params
     * (46 or 48dp) decides the size instead of the theme's button minimums.
     */
    private Button makeButton(String text, boolean primary, View.OnClickListener listener) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(15);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(COL_INK);
        b.setBackground(roundBg(primary ? COL_GOLD : COL_CARD, 12, primary ? 0 : 1, COL_BORDER));
        b.setPadding((int) dp(14), 0, (int) dp(14), 0);
        // Both the TextView minHeight and the View minimumHeight are cleared, because either one
        // alone can still hold the button taller than its layout params.
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        // Removing the state list animator drops the default press elevation and shadow, so the
        // flat rounded background looks the same in every state.
        b.setStateListAnimator(null);
        b.setOnClickListener(listener);
        return b;
    }

    /** 白色圆角卡片容器 */
    private LinearLayout makeCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(roundBg(COL_CARD, 16, 1, COL_BORDER));
        card.setPadding((int) dp(16), (int) dp(16), (int) dp(16), (int) dp(16));
        return card;
    }

    private void addSpacer(LinearLayout parent, int heightDp) {
        View sp = new View(this);
        parent.addView(sp, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) dp(heightDp)));
    }

    /**
     * Full-width, content-height params with a bottom margin given in dp, shared by the card, the
     * input field and the support card.
     */
    private LinearLayout.LayoutParams matchWrap(int bottomDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = (int) dp(bottomDp);
        return p;
    }

    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(COL_BG);
        // fillViewport stretches the root to at least the screen height, so the background colour
        // fills the screen even when the content is short.
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int) dp(20), (int) dp(26), (int) dp(20), (int) dp(28));
        scroll.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 标题
        TextView title = makeText("星河闪字表情", 25, COL_INK, true);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        TextView subtitle = makeText("星河工坊 · 图片 / 视频防检测闪字工具", 12, COL_SUB, false);
        subtitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subP.topMargin = (int) dp(4);
        subP.bottomMargin = (int) dp(18);
        root.addView(subtitle, subP);

        // One visual card hosts the checking, activation and lock panels; only the visible one
        // takes up space because the others are set to GONE.
        LinearLayout card = makeCard();
        root.addView(card, matchWrap(14));

        // ---- 校验中面板 ----
        checkingPanel = new LinearLayout(this);
        checkingPanel.setOrientation(LinearLayout.VERTICAL);
        checkingPanel.setGravity(Gravity.CENTER);
        checkingPanel.setPadding(0, (int) dp(18), 0, (int) dp(18));
        TextView checkingTitle = makeText("正在验证授权，请稍候…", 16, COL_INK, true);
        checkingTitle.setGravity(Gravity.CENTER);
        checkingPanel.addView(checkingTitle);
        TextView checkingTip = makeText("星河闪字表情 · 卡密授权系统", 12, COL_SUB, false);
        checkingTip.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tipP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tipP.topMargin = (int) dp(8);
        checkingPanel.addView(checkingTip, tipP);
        card.addView(checkingPanel);

        // ---- 卡密激活面板（未激活 / 用户点「重新输入卡密」时显示）----
        activatePanel = new LinearLayout(this);
        activatePanel.setOrientation(LinearLayout.VERTICAL);
        TextView activateTitle = makeText("卡密激活", 19, COL_INK, true);
        activatePanel.addView(activateTitle);
        TextView tip1 = makeText("首次使用请输入卡密，激活后自动绑定这台设备。\n以后重新打开无需再次输入卡密，到期或后台作废会自动锁定。", 13, COL_SUB, false);
        LinearLayout.LayoutParams tip1P = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tip1P.topMargin = (int) dp(6);
        tip1P.bottomMargin = (int) dp(12);
        activatePanel.addView(tip1, tip1P);

        cardEt = new EditText(this);
        cardEt.setHint("请输入卡密（FLST-XXXXX-XXXXX-XXXXX-XXXXX）");
        cardEt.setHintTextColor(0xFF98A2B3);
        cardEt.setTextColor(COL_INK);
        cardEt.setTextSize(15);
        cardEt.setSingleLine(true);
        cardEt.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The visible-password variation and the no-suggestions flag keep the keyboard from
        // autocorrecting or suggesting words while still showing every character of the key.
        cardEt.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        cardEt.setBackground(roundBg(0xFFF9FAFB, 12, 1, COL_BORDER));
        cardEt.setPadding((int) dp(12), (int) dp(12), (int) dp(12), (int) dp(12));
        // The keyboard Done action runs the same path as the activate button. Returning true
        // consumes the event; any other action returns false and falls through to default
        // handling.
        cardEt.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitActivation();
                return true;
            }
            return false;
        });
        activatePanel.addView(cardEt, matchWrap(10));

        activateBtn = makeButton("立即激活并绑定本机", true, v -> submitActivation());
        activatePanel.addView(activateBtn, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) dp(48)));

        activateStatusTv = makeText("", 13, COL_RED, true);
        activateStatusTv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams asP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        asP.topMargin = (int) dp(8);
        activatePanel.addView(activateStatusTv, asP);
        // Stays hidden until there is a message, so the panel takes no extra height on first
        // display.
        activateStatusTv.setVisibility(View.GONE);
        card.addView(activatePanel);

        // ---- 锁定面板（到期 / 卡密失效时显示，联系客服续费）----
        lockPanel = new LinearLayout(this);
        lockPanel.setOrientation(LinearLayout.VERTICAL);
        lockTitleTv = makeText("授权已锁定", 19, COL_RED, true);
        lockPanel.addView(lockTitleTv);
        lockMsgTv = makeText("", 14, COL_INK, false);
        LinearLayout.LayoutParams lmP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lmP.topMargin = (int) dp(8);
        lockPanel.addView(lockMsgTv, lmP);

        lockCardTv = makeText("", 12, COL_SUB, false);
        lockCardTv.setBackground(roundBg(0xFFF9FAFB, 10, 1, COL_BORDER));
        lockCardTv.setPadding((int) dp(10), (int) dp(8), (int) dp(10), (int) dp(8));
        LinearLayout.LayoutParams ctP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ctP.topMargin = (int) dp(10);
        lockCardTv.setLineSpacing(dp(3), 1.0f);
        lockPanel.addView(lockCardTv, ctP);

        // Passes quiet=false, so a manual verify shows progress text, a success toast and the
        // server's message on failure.
        verifyBtn = makeButton("我已续费 / 重新验证", true, v -> verifyStored(false));
        LinearLayout.LayoutParams vbP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) dp(48));
        vbP.topMargin = (int) dp(12);
        lockPanel.addView(verifyBtn, vbP);

        // An empty message hides the status line; showActivation then pre-fills the saved key only
        // if the field is still empty.
        reenterBtn = makeButton("重新输入卡密", false, v -> {
            // 换卡：回到卡密输入页
            showActivation("");
        });
        LinearLayout.LayoutParams rbP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) dp(46));
        rbP.topMargin = (int) dp(8);
        lockPanel.addView(reenterBtn, rbP);

        lockStatusTv = makeText("", 13, COL_RED, true);
        lockStatusTv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lsP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lsP.topMargin = (int) dp(8);
        lockPanel.addView(lockStatusTv, lsP);
        lockStatusTv.setVisibility(View.GONE);
        card.addView(lockPanel);

        // 联系客服（购买 / 续费 / 授权问题）
        supportPanel = makeCard();
        // Added to the root rather than the card, so it sits below the licence card and showPanel
        // hides it only during checking.
        root.addView(supportPanel, matchWrap(12));
        TextView saleTitle = makeText("购买 / 续费 / 授权问题", 15, COL_INK, true);
        supportPanel.addView(saleTitle);
        TextView saleTip = makeText("点击下方按钮直接跳转星河在线客服系统，联系客服购买或续租卡密。", 12, COL_SUB, false);
        LinearLayout.LayoutParams stP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        stP.topMargin = (int) dp(4);
        stP.bottomMargin = (int) dp(10);
        supportPanel.addView(saleTip, stP);

        Button csBtn = makeButton("在线客服 · 点击跳转（购买 / 续费 / 咨询）", true, v -> openCustomerService());
        supportPanel.addView(csBtn, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) dp(48)));
        TextView linkTv = makeText("https://customer-chat.example/chat", 13, COL_BLUE, true);
        linkTv.setGravity(Gravity.CENTER);
        linkTv.setPadding(0, (int) dp(10), 0, (int) dp(10));
        // The visible link text opens the same handler as the button above it.
        linkTv.setOnClickListener(v -> openCustomerService());
        supportPanel.addView(linkTv, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // 彩色粗体微信公众号
        TextView wxTv = makeColorfulWechatText();
        LinearLayout.LayoutParams wxP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        wxP.topMargin = (int) dp(2);
        supportPanel.addView(wxTv, wxP);

        TextView tip2 = makeText("提示：卡密仅限激活时绑定的这台设备使用；到期或后台作废后将立即锁定。", 11, COL_SUB, false);
        tip2.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams t2P = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        t2P.topMargin = (int) dp(4);
        root.addView(tip2, t2P);

        setContentView(scroll);
    }

    /** 彩色粗体微信公众号文字 —— 逐字循环上色，开头的放大镜单独配色。 */
    private TextView makeColorfulWechatText() {
        // The palette below has 10 entries; text after the leading symbol cycles through it one
        // code point at a time.
        String wechat = "🔍微信公众号：星河工坊";
        int[] colors = {0xFFE53935, 0xFFFF6D00, 0xFFF9A825, 0xFF2E7D32, 0xFF00897B,
                0xFF1E88E5, 0xFF5E35B1, 0xFFD81B60, 0xFFD84315, 0xFF00897B};
        SpannableString ss = new SpannableString(wechat);
        int charIdx = 0;
        // Steps by code point rather than by char, so a character made of a surrogate pair, such
        // as the leading emoji, gets one span that covers both of its chars.
        for (int i = 0; i < wechat.length(); ) {
            int cp = wechat.codePointAt(i);
            int cLen = Character.charCount(cp);
            int c;
            // 开头的放大镜用蓝色；其余字符依次取调色板颜色
            if (charIdx == 0 && cp == 0x1F50D) {
                c = 0xFF1565C0;
            } else {
                // Subtracting 1 makes the second character take palette index 0. For example,
                // character 3 uses index 2, and character 11 wraps back to index 0. If the first
                // character were not the matched symbol, floorMod(-1, 10) would give 9, the last
                // colour.
                c = colors[Math.floorMod(charIdx - 1, colors.length)];
            }
            ss.setSpan(new ForegroundColorSpan(c),
                    i, i + cLen, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            i += cLen;
            charIdx++;
        }
        // A single bold span covers the whole string on top of the per-character colour spans.
        ss.setSpan(new StyleSpan(Typeface.BOLD),
                0, wechat.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tv = new TextView(this);
        tv.setText(ss);
        tv.setTextSize(16);
        tv.setGravity(Gravity.CENTER);
        tv.setLetterSpacing(0.08f);
        tv.setPadding((int) dp(8), (int) dp(10), (int) dp(8), (int) dp(10));
        tv.setBackground(roundBg(0xFFFFFBEB, 12, 1, 0xFFFDE68A));
        return tv;
    }

    // ----------------------------------------------------------- 状态切换
    /** 只显示指定面板，其余隐藏；联系客服仅在校验中时隐藏。 */
    private void showPanel(View show) {
        // Null checks allow calls before buildUi has assigned the panels. The support card is
        // hidden only while the checking panel is shown.
        if (checkingPanel != null) checkingPanel.setVisibility(show == checkingPanel ? View.VISIBLE : View.GONE);
        if (activatePanel != null) activatePanel.setVisibility(show == activatePanel ? View.VISIBLE : View.GONE);
        if (lockPanel != null) lockPanel.setVisibility(show == lockPanel ? View.VISIBLE : View.GONE);
        if (supportPanel != null) supportPanel.setVisibility(show == checkingPanel ? View.GONE : View.VISIBLE);
    }

    // ----------------------------------------------------------- 启动路由
    /** 启动即验证：未激活 / 本地锁定 → 本地决策；否则静默联网校验，通过直接进主界面。 */
    private void initialRoute() {
        // A device that was never activated goes straight to key entry, with no network call.
        if (!LicenseManager.isActivated(this)) {
            // 从未输入过卡密 → 直接让用户输入，不联网
            showActivation("");
            return;
        }
        // Runs before isLocked and isExpiredLocal are read below.
        LicenseManager.enforceLocal(this);
        if (LicenseManager.isLocked(this) || LicenseManager.isExpiredLocal(this)) {
            // With no saved token, or with one of these listed lock codes, the lock page is shown
            // without contacting the server. Any other lock code, for example EXPIRED with a saved
            // token, still gets one quiet online check that may clear the lock.
            String code = LicenseManager.getLockCode(this);
            // 无 token 或因卡密问题被锁 → 直接显示锁定页
            if (LicenseManager.getToken(this).isEmpty()
                    || "INVALID_TOKEN".equals(code)
                    || "HW_MISMATCH".equals(code)
                    || "PRODUCT_MISMATCH".equals(code)
                    || "PACKAGE_DISABLED".equals(code)
                    || "NOT_BOUND".equals(code)) {
                showLock("");
                return;
            }
            // 其余锁定原因：仍联网校验一次
            showPanel(checkingPanel);
            verifyStored(true);
            return;
        }
        // The state is activated and not locked locally, so a quiet online check runs behind the
        // checking panel and goes straight to the main screen if it passes.
        showPanel(checkingPanel);
        verifyStored(true);
    }

    /** 显示卡密输入（未激活 / 用户主动换卡）；输入框为空时预填已存卡密。 */
    private void showActivation(String message) {
        if (supportPanel != null) supportPanel.setVisibility(View.VISIBLE);
        showPanel(activatePanel);
        if (cardEt != null) {
            // Pre-fills the stored key only when the field is blank, so text the user has already
            // typed is never overwritten.
            String old = LicenseManager.getCardKey(this);
            if (old != null && !old.isEmpty() && cardEt.getText().toString().trim().isEmpty()) {
                cardEt.setText(old);
                cardEt.setSelection(cardEt.getText().length());
            }
        }
        if (activateStatusTv != null) {
            if (message != null && !message.isEmpty()) {
                activateStatusTv.setText(message);
                activateStatusTv.setVisibility(View.VISIBLE);
            } else {
                activateStatusTv.setVisibility(View.GONE);
            }
        }
        if (cardEt != null) cardEt.requestFocus();
    }

    /** 显示锁定（到期 / 卡密失效/作废）。 */
    private void showLock(String networkHint) {
        if (supportPanel != null) supportPanel.setVisibility(View.VISIBLE);
        showPanel(lockPanel);
        // A stored lock message takes priority; only when it is null or empty is the text chosen
        // by lock code, with a generic message for any unlisted code.
        String code = LicenseManager.getLockCode(this);
        String msg = LicenseManager.getLockMessage(this);
        if (msg == null || msg.isEmpty()) {
            if ("REVOKED".equals(code)) msg = "这张卡密已在后台被作废，请联系客服续费或购买新卡密。";
            else if ("EXPIRED".equals(code)) msg = "卡密已到期，请联系客服续费后重新验证。";
            else if ("TIME_TAMPER".equals(code)) msg = "检测到手机系统时间被往回拨，为防止卡密被延期已暂停使用。请把手机时间设为自动/联网校准，再点「重新验证授权」。";
            else if ("ONLINE_REQUIRED".equals(code)) msg = "手机重启或刚升级新版后，需要联网核验一次授权（防止改时间）。请连接网络后点「重新验证授权」，核验通过即可继续离线使用。";
            else msg = "授权校验未通过，请联系客服处理。";
        }
        // The title comes from LicenseManager for the same code, so the title and the message stay
        // consistent.
        if (lockTitleTv != null) lockTitleTv.setText(LicenseManager.getLockTitle(code));
        if (lockMsgTv != null) lockMsgTv.setText(msg);
        if (lockCardTv != null) lockCardTv.setText(LicenseManager.mainSummary(this));
        // 有 token 才显示重新验证按钮
        if (verifyBtn != null) {
            // Without a saved token the verify button is hidden, leaving re-entering a key as the
            // only action on the lock page. With a token, the button label follows the lock code.
            boolean hasToken = !LicenseManager.getToken(this).isEmpty();
            verifyBtn.setVisibility(hasToken ? View.VISIBLE : View.GONE);
            if (hasToken) {
                if ("EXPIRED".equals(code)) {
                    verifyBtn.setText("我已续费 / 重新验证");
                } else if ("TIME_TAMPER".equals(code)) {
                    verifyBtn.setText("联网校准并重新验证");
                } else if ("ONLINE_REQUIRED".equals(code)) {
                    verifyBtn.setText("联网后点此：重新验证授权");
                } else {
                    verifyBtn.setText("重新验证授权");
                }
            }
        }
        if (lockStatusTv != null) {
            // Quiet callers pass an empty hint, which hides the status line instead of showing a
            // blank row.
            if (networkHint != null && !networkHint.isEmpty()) {
                lockStatusTv.setText(networkHint);
                lockStatusTv.setVisibility(View.VISIBLE);
            } else {
                lockStatusTv.setVisibility(View.GONE);
            }
        }
    }

    // ----------------------------------------------------------- 动作
    private void submitActivation() {
        if (busy) return;
        // Trims the input, so a field that holds only spaces counts as empty and gets the prompt
        // without any request being sent.
        String card = cardEt.getText() == null ? "" : cardEt.getText().toString().trim();
        if (card.isEmpty()) {
            activateStatusTv.setText("请先输入卡密。");
            activateStatusTv.setTextColor(COL_RED);
            activateStatusTv.setVisibility(View.VISIBLE);
            return;
        }
        // Sets busy, disables the button and dims it to 60% alpha until the callback restores all
        // three.
        busy = true;
        activateBtn.setEnabled(false);
        activateBtn.setAlpha(0.6f);
        activateStatusTv.setText("正在验证并绑定本机，请稍候…");
        activateStatusTv.setTextColor(COL_GOLD_DARK);
        activateStatusTv.setVisibility(View.VISIBLE);
        LicenseManager.activate(this, card, AppUpdater.currentVersionName(this),
                result -> {
                    // The button is re-enabled before the finishing check, so its state is reset
                    // even when the screen is closing.
                    busy = false;
                    activateBtn.setEnabled(true);
                    activateBtn.setAlpha(1.0f);
                    // Once the activity is finishing or destroyed, no further UI work or
                    // navigation is done.
                    if (isFinishing() || isDestroyed()) return;
                    if (result.ok) {
                        Toast.makeText(LicenseActivity.this, "激活成功，已绑定本机", Toast.LENGTH_SHORT).show();
                        enterMain();
                    } else {
                        // Shows the server's message when there is one, otherwise a generic
                        // failure message, and keeps the user on the entry panel to correct the
                        // key.
                        activateStatusTv.setText(result.message == null || result.message.isEmpty()
                                ? "激活失败，请检查卡密后重试。" : result.message);
                        activateStatusTv.setTextColor(COL_RED);
                        activateStatusTv.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void verifyStored(boolean quiet) {
        // quiet=true is used for startup checks: no progress text and no success toast, and on
        // failure the lock page shows without a network hint.
        if (busy) return;
        busy = true;
        if (!quiet && lockStatusTv != null) {
            lockStatusTv.setText("正在向服务器核验授权…");
            lockStatusTv.setTextColor(COL_GOLD_DARK);
            lockStatusTv.setVisibility(View.VISIBLE);
        }
        // The button is disabled during the request even in quiet mode, when it may not be on
        // screen.
        if (verifyBtn != null) verifyBtn.setEnabled(false);
        LicenseManager.check(this, AppUpdater.currentVersionName(this),
                result -> {
                    busy = false;
                    if (verifyBtn != null) verifyBtn.setEnabled(true);
                    if (isFinishing() || isDestroyed()) return;
                    if (result.ok) {
                        if (!quiet) Toast.makeText(LicenseActivity.this, "授权有效", Toast.LENGTH_SHORT).show();
                        enterMain();
                    } else if (result.networkError) {
                        // 网络不通：本机授权仍有效且为静默校验时离线进入主界面，否则显示锁定页
                        LicenseManager.enforceLocal(LicenseActivity.this);
                        if (LicenseManager.isLocked(LicenseActivity.this)
                                || LicenseManager.isExpiredLocal(LicenseActivity.this)
                                || LicenseManager.shouldBlock(LicenseActivity.this)
                                || !LicenseManager.isActivated(LicenseActivity.this)) {
                            showLock(quiet ? "" : result.message);
                        } else if (!quiet) {
                            showLock(result.message);
                        } else {
                            Toast.makeText(LicenseActivity.this,
                                    "网络不可用，已按本机有效期离线运行，联网后自动核验。",
                                    Toast.LENGTH_LONG).show();
                            enterMain();
                        }
                    } else {
                        // 服务器校验未通过
                        showLock(quiet ? "" : result.message);
                    }
                });
    }

    private void enterMain() {
        Intent i = new Intent(this, HomeActivity.class);
        // Clearing the task makes the main screen the new task root, so Back from it does not
        // return to this gate, and finish() removes this screen as well.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * An ActivityNotFoundException, meaning nothing can open the URL, shows a toast containing the
     * address to visit by hand; any other failure shows a generic retry toast.
     */
    private void openCustomerService() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://customer-chat.example/chat")));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "未找到浏览器，请手动访问：https://customer-chat.example/chat",
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "打开在线客服失败，请稍后重试。", Toast.LENGTH_SHORT).show();
        }
    }
}

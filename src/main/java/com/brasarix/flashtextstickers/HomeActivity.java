/*
 * Serves as the home screen: it builds a scrollable card layout in code, gates it on license
 * state, and checks for app updates. On create and on each resume it asks LicenseManager whether
 * to block; if so, it records a lock and replaces the task with LicenseActivity. Otherwise it
 * starts a main-thread guard loop that re-checks locally every 2 seconds and remotely at most
 * every 10 seconds. The shared flags licenseRedirected, licenseCheckInFlight, updateCheckInFlight
 * and updateDialogShowing keep the guard loop, async callbacks and dialogs from acting twice or
 * after the screen has gone. Feature cards open the three tool activities, and an accepted update
 * notice hands off to MainActivity with an extra.
 */
package com.brasarix.flashtextstickers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class HomeActivity extends Activity {

    /**
     * Shared palette: ink for primary text, a muted tone for secondary text, blue for the brand
     * badge.
     */
    private static final int COL_INK = 0xFF182033;
    private static final int COL_SUB = 0xFF5B6478;
    private static final int COL_BLUE = 0xFF2F6BFF;

    // ===== 授权门禁 =====
    private TextView licenseInfoTv;
    private TextView updateBtnTv;
    /**
     * True from the start of a LicenseManager.check call until its callback runs, so ticks never
     * overlap remote checks.
     */
    private boolean licenseCheckInFlight = false;
    /**
     * Set once the screen hands off to LicenseActivity; onResume and the guard tick return early
     * on it, so the redirect and lock happen once.
     */
    private boolean licenseRedirected = false;
    /**
     * Wall-clock time of the last remote license check; 0 makes the next tick's elapsed test pass
     * at once.
     */
    private long lastLicenseRemoteCheckMs = 0L;
    // ===== 更新检查 =====
    private boolean updateCheckInFlight = false;
    /**
     * Guards against stacking a second update dialog when silent and manual checks both find a
     * newer version.
     */
    private boolean updateDialogShowing = false;
    /**
     * Handler on the main looper; the guard loop and the delayed update check both run through it,
     * so they share the UI thread with the callbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held as one instance so removeCallbacks can cancel exactly the pending guard tick.
     */
    private final Runnable licenseGuardRunnable = new Runnable() {
        @Override
        public void run() {
            licenseGuardTick();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        // Blocked state is checked before any UI is built, so a locked user never sees the home
        // content even briefly.
        if (LicenseManager.shouldBlock(this)) {
            LicenseManager.enforceLocal(this);
            redirectToLicense();
            return;
        }

        buildUi();
        refreshLicenseUi();
        // Starts the guard loop; onResume, which follows on first launch, removes this post and
        // reposts, so only one tick chain runs.
        mainHandler.post(licenseGuardRunnable);
        // silent update check shortly after the UI is shown
        mainHandler.postDelayed(() -> {
            if (!isFinishing() && !isDestroyed()) checkForUpdate(false);
        }, 700);
    }

    /**
     * Light system bars with dark icons, tinted to match the backdrop's top and bottom colors.
     */
    private void setupWindow() {
        Window w = getWindow();
        w.setStatusBarColor(0xFFEAF2FF);
        w.setNavigationBarColor(0xFFF3F1FB);
        w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a redirect the activity is already finishing, so no further license work is done.
        if (licenseRedirected) return;
        if (LicenseManager.shouldBlock(this)) {
            LicenseManager.enforceLocal(this);
            handleBlockedLicense();
            return;
        }
        refreshLicenseUi();
        // Removing before posting keeps a single tick chain; resetting the timestamp makes that
        // first tick run a remote check immediately.
        mainHandler.removeCallbacks(licenseGuardRunnable);
        lastLicenseRemoteCheckMs = 0L;
        mainHandler.post(licenseGuardRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the guard while the screen is not in the foreground; onResume restarts it.
        mainHandler.removeCallbacks(licenseGuardRunnable);
    }

    @Override
    protected void onDestroy() {
        mainHandler.removeCallbacks(licenseGuardRunnable);
        super.onDestroy();
    }

    private void refreshLicenseUi() {
        // Null before buildUi has run, as in the blocked path of onCreate.
        if (licenseInfoTv != null) licenseInfoTv.setText(LicenseManager.mainSummary(this));
    }

    private void redirectToLicense() {
        if (licenseRedirected) return;
        licenseRedirected = true;
        Intent intent = new Intent(this, LicenseActivity.class);
        // NEW_TASK with CLEAR_TASK drops the whole back stack, so Back from the license screen
        // cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Picks the lock reason in order: a stored lock code wins; with none, local expiry gives
     * EXPIRED; otherwise INVALID_TOKEN. For example, with no stored code and an expired local
     * license, the result is EXPIRED with the renewal message.
     */
    private void handleBlockedLicense() {
        String code = LicenseManager.getLockCode(this);
        String message = LicenseManager.getLockMessage(this);
        if ((code == null || code.isEmpty()) && LicenseManager.isExpiredLocal(this)) {
            code = "EXPIRED";
            message = "卡密已到期，请续费后重新验证。";
        }
        // Runs after the expiry branch, so it fires only when no code came from storage and the
        // license is not locally expired.
        if (code == null || code.isEmpty()) {
            code = "INVALID_TOKEN";
            message = "授权已失效，请重新输入卡密激活。";
        }
        LicenseManager.markLocked(this, code, message);
        redirectToLicense();
    }

    /**
     * Used by the remote check callback; the finishing check avoids marking a lock and starting an
     * activity from a screen already closing.
     */
    private void lockOut(String code, String message) {
        if (isFinishing() || isDestroyed()) return;
        LicenseManager.markLocked(this, code, message);
        redirectToLicense();
    }

    /**
     * One guard step: a local block check, then at most one remote check per 10 s, then
     * reschedules itself in 2 s. After a resume, the tick at 0 s checks remotely, the ticks at 2,
     * 4, 6 and 8 s skip it, and the one at 10 s checks again if the previous call has returned.
     */
    private void licenseGuardTick() {
        if (licenseRedirected || isFinishing() || isDestroyed()) return;
        if (LicenseManager.shouldBlock(this)) {
            LicenseManager.enforceLocal(this);
            handleBlockedLicense();
            return;
        }
        refreshLicenseUi();
        long now = System.currentTimeMillis();
        // Timestamp is stored before the call, so the 10 s spacing counts from when a check
        // starts, not from when it finishes.
        if (!licenseCheckInFlight && now - lastLicenseRemoteCheckMs >= 10_000L) {
            lastLicenseRemoteCheckMs = now;
            licenseCheckInFlight = true;
            LicenseManager.check(this, AppUpdater.currentVersionName(this), result -> {
                licenseCheckInFlight = false;
                // The callback may arrive after the screen closed or redirected, so it re-checks
                // before touching UI.
                if (isFinishing() || isDestroyed() || licenseRedirected) return;
                if (result.ok) {
                    refreshLicenseUi();
                } else if (!result.networkError) {
                    lockOut(result.code, result.message);
                }
            });
        }
        // Rescheduled only on the non-blocked path; the early returns above end the loop.
        mainHandler.postDelayed(licenseGuardRunnable, 2000);
    }

    private void confirmChangeLicense() {
        new AlertDialog.Builder(this)
                .setTitle("更换卡密")
                .setMessage("更换卡密会清除本机当前激活记录，需要输入新卡密重新绑定这台设备。\n\n已保存的作品和设置不会删除。")
                .setPositiveButton("继续更换", (d, w) -> {
                    // Clears activation and sets licenseRedirected directly, so onResume and
                    // pending ticks stop before the new task starts.
                    LicenseManager.clearActivation(this);
                    licenseRedirected = true;
                    Intent intent = new Intent(this, LicenseActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Converts dp to pixels by screen density; at density 3, dp(12) gives 36 px.
     */
    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    private TextView makeText(String s, float sizeDp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sizeDp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);

        // Adds 2 dp of extra spacing between lines, keeping the normal multiplier.
        t.setLineSpacing(dp(2), 1.0f);
        return t;
    }

    /** Vertical gradient fill with rounded corners and an optional stroke. */
    private GradientDrawable glassFill(float radiusDp, int topColor, int bottomColor,
                                       float strokeDp, int strokeColor) {
        // Colors run top to bottom; a stroke width of 0 or less skips the border.
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{topColor, bottomColor});
        d.setCornerRadius(dp(radiusDp));
        if (strokeDp > 0) d.setStroke(Math.round(dp(strokeDp)), strokeColor);
        return d;
    }

    /**
     * Oval with a solid fill; it sizes to its view, so a square view gives a circle.
     */
    private GradientDrawable solidCircle(int color) {
        GradientDrawable c = new GradientDrawable();
        c.setShape(GradientDrawable.OVAL);
        c.setColor(color);
        return c;
    }

    /** Pill-shaped glass button with a ripple. */
    private Button glassPill(String label, float heightDp, View.OnClickListener onClick) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(12f);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(COL_INK);
        b.setPadding((int) dp(12), 0, (int) dp(12), 0);
        // Button's default minimum sizes are zeroed so the caller's 30 or 34 dp layout height
        // actually applies.
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        // Removing the state list animator drops the default press elevation animation, so the
        // fixed 2 dp elevation below stays constant.
        b.setStateListAnimator(null);

        GradientDrawable base = glassFill(heightDp / 2f,
                0xD9FFFFFF, 0x99FFFFFF, 1f, 0xB3FFFFFF);
        // With no mask layer, the ripple is clipped to the rounded base shape.
        RippleDrawable ripple = new RippleDrawable(
                ColorStateList.valueOf(0x22000000), base, null);
        b.setBackground(ripple);
        b.setElevation(dp(2));
        b.setOnClickListener(onClick);
        return b;
    }

    /**
     * Builds the whole screen in code: a backdrop drawable behind a scroll view holding one
     * vertical column. In the layout params, -1 means MATCH_PARENT and -2 means WRAP_CONTENT.
     */
    private void buildUi() {
        FrameLayout root = new FrameLayout(this);

        GlassBackdropDrawable backdrop = new GlassBackdropDrawable(this);
        root.setBackground(backdrop);

        ScrollView scroll = new ScrollView(this);
        // Fill-viewport stretches the column to the screen height when the content is shorter.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding((int) dp(20), (int) dp(14), (int) dp(20), (int) dp(28));
        scroll.addView(page, new FrameLayout.LayoutParams(-1, -2));

        LinearLayout heroTop = new LinearLayout(this);
        heroTop.setOrientation(LinearLayout.HORIZONTAL);
        heroTop.setGravity(Gravity.CENTER_VERTICAL);
        TextView badge = makeText("NOVA · 星辰科技", 11.5f, COL_BLUE, true);
        badge.setLetterSpacing(0.08f);
        badge.setBackground(glassFill(14, 0xB8FFFFFF, 0x66FFFFFF, 1f, 0x99FFFFFF));
        badge.setPadding((int) dp(12), (int) dp(6), (int) dp(12), (int) dp(6));
        heroTop.addView(badge, new LinearLayout.LayoutParams(-2, -2));
        // An empty view with weight 1 takes the spare width, pushing the update button to the
        // right edge.
        heroTop.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        Button updateBtn = glassPill("↻ 检查更新", 34, v -> checkForUpdate(true));
        updateBtnTv = null;
        heroTop.addView(updateBtn, new LinearLayout.LayoutParams(-2, (int) dp(34)));
        page.addView(heroTop, new LinearLayout.LayoutParams(-1, -2));

        TextView title = makeText("星辰闪字表情", 32, COL_INK, true);
        title.setLetterSpacing(-0.02f);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-1, -2);
        titleLp.topMargin = (int) dp(20);
        page.addView(title, titleLp);

        TextView subtitle = makeText("点开卡片，进入完整功能", 14.5f, COL_SUB, false);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(-1, -2);
        subLp.topMargin = (int) dp(4);
        page.addView(subtitle, subLp);

        LinearLayout licenseRow = new LinearLayout(this);
        licenseRow.setOrientation(LinearLayout.HORIZONTAL);
        licenseRow.setGravity(Gravity.CENTER_VERTICAL);
        licenseRow.setPadding((int) dp(14), (int) dp(10), (int) dp(10), (int) dp(10));
        licenseRow.setBackground(glassFill(20, 0xCCFFFFFF, 0x80FFFFFF, 1f, 0xCCFFFFFF));
        licenseRow.setElevation(dp(4));

        TextView keyIcon = makeText("🔑", 15, COL_INK, false);
        licenseRow.addView(keyIcon, new LinearLayout.LayoutParams(-2, -2));

        // Kept in a field so refreshLicenseUi can rewrite the summary on every guard tick and
        // remote result.
        licenseInfoTv = makeText(LicenseManager.mainSummary(this), 12f, COL_INK, true);
        licenseInfoTv.setMaxLines(2);
        licenseInfoTv.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the summary take the room left after the icon and button;
        // long text is cut to two lines with an ellipsis.
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(0, -2, 1);
        infoLp.leftMargin = (int) dp(8);
        licenseRow.addView(licenseInfoTv, infoLp);

        Button changeBtn = glassPill("更换", 30, v -> confirmChangeLicense());
        LinearLayout.LayoutParams changeLp = new LinearLayout.LayoutParams(-2, (int) dp(30));
        changeLp.leftMargin = (int) dp(8);
        licenseRow.addView(changeBtn, changeLp);

        LinearLayout.LayoutParams licenseLp = new LinearLayout.LayoutParams(-1, -2);
        licenseLp.topMargin = (int) dp(18);
        page.addView(licenseRow, licenseLp);

        LinearLayout steps = new LinearLayout(this);
        steps.setOrientation(LinearLayout.VERTICAL);
        steps.setPadding((int) dp(16), (int) dp(14), (int) dp(16), (int) dp(14));
        steps.setBackground(glassFill(24, 0xD9FFFFFF, 0x99FFFFFF, 1f, 0xD9FFFFFF));
        steps.setElevation(dp(5));

        steps.addView(makeText("三步上手", 13, COL_INK, true));

        addGuideLine(steps, "1", "选一个功能卡片，点开进入");
        addGuideLine(steps, "2", "填文字、调颜色 / 速度");
        addGuideLine(steps, "3", "保存到相册，或一键复制");

        LinearLayout.LayoutParams stepsLp = new LinearLayout.LayoutParams(-1, -2);
        stepsLp.topMargin = (int) dp(14);
        page.addView(steps, stepsLp);

        TextView allFuncLabel = makeText("全部功能", 13, COL_SUB, true);
        allFuncLabel.setLetterSpacing(0.08f);
        LinearLayout.LayoutParams allFuncLabelLp = new LinearLayout.LayoutParams(-1, -2);
        allFuncLabelLp.topMargin = (int) dp(24);
        allFuncLabelLp.bottomMargin = (int) dp(10);
        allFuncLabelLp.leftMargin = (int) dp(4);
        page.addView(allFuncLabel, allFuncLabelLp);

        LinearLayout flashCard = makeFeatureCard(
                "✨", "闪字图片 / 视频",
                "加闪烁文字 · 颜色 / 速度 / 一键排版",
                0xFF74A9FF, 0xFF4F7EFF,
                v -> startActivity(new Intent(this, MainActivity.class)));
        page.addView(flashCard, featureLp(14));

        LinearLayout mixCard = makeFeatureCard(
                "🔤", "字符串混",
                "原文混合排版 · 一键复制发私信",
                0xFFC5A3FF, 0xFF9A76FF,
                v -> startActivity(new Intent(this, StringMixActivity.class)));
        page.addView(mixCard, featureLp(14));

        LinearLayout imgCard = makeFeatureCard(
                "🖼️", "图片转换隐藏",
                "正常照片开头 · 点开变文案",
                0xFF7BE3D5, 0xFF44C7BE,
                v -> startActivity(new Intent(this, ImageHideActivity.class)));
        page.addView(imgCard, featureLp(14));

        // Shows the installed version name as read from AppUpdater at build time.
        TextView footTip = makeText(
                "当前 v" + AppUpdater.currentVersionName(this) + " · 自动检查更新 · 同签名覆盖不丢数据",
                10.5f, COL_SUB, false);
        footTip.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams footLp = new LinearLayout.LayoutParams(-1, -2);
        footLp.topMargin = (int) dp(8);
        page.addView(footTip, footLp);

        setContentView(root);
    }

    /**
     * Adds one numbered step: a 22 dp circle holding the index, then the label with a 10 dp gap.
     */
    private void addGuideLine(LinearLayout parent, String idx, String text) {
        LinearLayout line = new LinearLayout(this);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);

        TextView dot = makeText(idx, 11, 0xFFFFFFFF, true);
        dot.setGravity(Gravity.CENTER);
        dot.setBackground(solidCircle(0xFF5B8CFF));
        LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams((int) dp(22), (int) dp(22));
        line.addView(dot, dotLp);

        TextView lab = makeText(text, 13f, COL_INK, false);
        LinearLayout.LayoutParams labLp = new LinearLayout.LayoutParams(-2, -2);
        labLp.leftMargin = (int) dp(10);
        line.addView(lab, labLp);

        LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(-1, -2);
        lineLp.topMargin = (int) dp(8);
        parent.addView(line, lineLp);
    }

    /**
     * Full-width card params with only a bottom margin, in dp.
     */
    private LinearLayout.LayoutParams featureLp(int bottomDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = (int) dp(bottomDp);
        return lp;
    }

    /**
     * Builds a tappable card: a 54 dp gradient icon tile, a weighted title/subtitle column and a
     * trailing chevron. The whole card is the click target, with the ripple clipped to its 26 dp
     * rounded base.
     */
    private LinearLayout makeFeatureCard(String emoji, String title, String subtitle,
                                         int topColor, int bottomColor,
                                         View.OnClickListener onClick) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding((int) dp(16), (int) dp(16), (int) dp(14), (int) dp(16));

        GradientDrawable base = glassFill(26, 0xE6FFFFFF, 0xB3FFFFFF, 1.2f, 0xF2FFFFFF);
        RippleDrawable ripple = new RippleDrawable(
                ColorStateList.valueOf(0x22000000), base, null);
        card.setBackground(ripple);
        card.setElevation(dp(8));
        // A minimum height of 96 dp keeps cards the same height when a subtitle is short.
        card.setMinimumHeight((int) dp(96));
        card.setOnClickListener(onClick);

        TextView iconBox = new TextView(this);
        iconBox.setText(emoji);
        iconBox.setTextSize(25f);
        iconBox.setGravity(Gravity.CENTER);
        // Diagonal gradient from top-left to bottom-right in the card's accent colors.
        GradientDrawable ic = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{topColor, bottomColor});
        ic.setCornerRadius(dp(17));
        iconBox.setBackground(ic);
        iconBox.setElevation(dp(2));
        LinearLayout.LayoutParams icLp = new LinearLayout.LayoutParams((int) dp(54), (int) dp(54));
        card.addView(iconBox, icLp);

        LinearLayout textCol = new LinearLayout(this);
        textCol.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams tcLp = new LinearLayout.LayoutParams(0, -2, 1);
        tcLp.leftMargin = (int) dp(14);

        TextView t1 = makeText(title, 18.5f, COL_INK, true);
        textCol.addView(t1);

        TextView t2 = makeText(subtitle, 12f, COL_SUB, false);
        LinearLayout.LayoutParams t2Lp = new LinearLayout.LayoutParams(-1, -2);
        t2Lp.topMargin = (int) dp(4);
        textCol.addView(t2, t2Lp);

        card.addView(textCol, tcLp);

        TextView arrow = makeText("›", 27f, 0x995B6478, false);
        arrow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams arrowLp = new LinearLayout.LayoutParams((int) dp(22), -2);
        card.addView(arrow, arrowLp);

        return card;
    }

    /**
     * Manual checks give feedback at each outcome; silent checks speak only when a newer
     * versionCode is found. A second call while one is pending is dropped, with a toast if it was
     * manual.
     */
    private void checkForUpdate(boolean manual) {
        if (updateCheckInFlight) {
            if (manual) toast("正在检查更新，请稍候…");
            return;
        }
        updateCheckInFlight = true;
        if (manual) toast("正在检查更新…");
        AppUpdater.checkAsync(new AppUpdater.CheckCallback() {
            @Override
            public void onSuccess(AppUpdater.UpdateInfo info) {
                // The flag is cleared before the lifecycle check, so a later check can still run
                // even if this result is discarded.
                updateCheckInFlight = false;
                if (isFinishing() || isDestroyed()) return;
                int current = AppUpdater.currentVersionCode(HomeActivity.this);
                // Compares integer version codes, not names, and only a strictly greater code
                // prompts.
                if (info.versionCode > current) showUpdateNotice(info);
                else if (manual) {
                    new AlertDialog.Builder(HomeActivity.this)
                            .setTitle("已是最新版本")
                            .setMessage("当前版本 v" + AppUpdater.currentVersionName(HomeActivity.this)
                                    + "，已经是最新版本。\n\n以后打开软件会自动检查，有新版本会主动提示。")
                            .setPositiveButton("好的", null).show();
                }
            }
            @Override
            public void onError(String msg) {
                // Cleared first, so the Retry button's new manual call is not rejected as in
                // flight.
                updateCheckInFlight = false;
                if (isFinishing() || isDestroyed()) return;
                if (manual) {
                    new AlertDialog.Builder(HomeActivity.this)
                            .setTitle("检查更新失败")
                            .setMessage(msg + "\n\n请检查网络后重试。")
                            .setPositiveButton("重试", (d, w) -> checkForUpdate(true))
                            .setNegativeButton("关闭", null).show();
                }
            }
        });
    }

    /**
     * Builds the message with optional trimmed notes first, then current and new version names.
     * Cancel and dismiss both clear the showing flag, so a later check can prompt again.
     */
    private void showUpdateNotice(AppUpdater.UpdateInfo info) {
        if (updateDialogShowing || isFinishing() || isDestroyed()) return;
        updateDialogShowing = true;
        StringBuilder msg = new StringBuilder();
        if (info.notes != null && !info.notes.trim().isEmpty()) {
            msg.append("更新内容：\n").append(info.notes.trim()).append("\n\n");
        }
        msg.append("当前 v").append(AppUpdater.currentVersionName(this))
                .append(" → 新版本 v").append(info.versionName)
                .append("\n\n不用卸载，点“立即更新”后按提示下载覆盖，数据全部保留。");
        new AlertDialog.Builder(this)
                .setTitle("发现新版本 v" + info.versionName)
                .setMessage(msg.toString())
                .setPositiveButton("立即更新（保留数据）", (d, w) -> {
                    // The update itself is handed to MainActivity through the auto_update extra;
                    // this screen stays in the back stack.
                    Intent it = new Intent(this, MainActivity.class);
                    it.putExtra("auto_update", true);
                    startActivity(it);
                })
                .setNegativeButton("稍后", null)
                .setOnCancelListener(d -> updateDialogShowing = false)
                .setOnDismissListener(d -> updateDialogShowing = false)
                .show();
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * A Drawable used as the root background, painting a diagonal three-stop pastel gradient plus
     * four soft radial blobs. Their positions and radii are fractions of the bounds, so the look
     * scales with screen size.
     */
    static class GlassBackdropDrawable extends Drawable {
        private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint blobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        GlassBackdropDrawable(Activity a) { }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            int w = b.width(), h = b.height();
            // Empty bounds would give zero-size shaders, so drawing is skipped.
            if (w <= 0 || h <= 0) return;
            canvas.save();
            // Translating to the bounds' origin lets the code below draw in local 0..w, 0..h
            // space.
            canvas.translate(b.left, b.top);

            Shader bgShader = new LinearGradient(0, 0, w, h,
                    new int[]{0xFFEAF2FF, 0xFFF5EEFF, 0xFFE8F7F4},
                    new float[]{0f, 0.55f, 1f},
                    Shader.TileMode.CLAMP);
            bgPaint.setShader(bgShader);
            canvas.drawRect(0, 0, w, h, bgPaint);

            // Blob centers may sit near or past an edge, such as 0.95 of the width, so only part
            // of each circle shows; radii scale with width only.
            drawBlob(canvas, w * 0.12f, h * 0.10f, w * 0.55f, 0x5579B6FF);
            drawBlob(canvas, w * 0.95f, h * 0.26f, w * 0.62f, 0x55C8A8FF);
            drawBlob(canvas, w * 0.08f, h * 0.62f, w * 0.58f, 0x447FE7DC);
            drawBlob(canvas, w * 0.92f, h * 0.92f, w * 0.52f, 0x44FFB8D9);

            // The shader is dropped after use; each draw creates a new one sized to the current
            // bounds.
            bgPaint.setShader(null);
            canvas.restore();
        }

        /** Soft radial blob fading from the color's alpha to fully transparent. */
        private void drawBlob(Canvas canvas, float cx, float cy, float r, int color) {
            // The middle stop keeps the RGB and scales the alpha to 45%, truncated: for
            // 0x5579B6FF, alpha 0x55 = 85, 85 × 0.45 = 38.25 → 38 = 0x26, giving 0x2679B6FF; the
            // outer stop 0x0079B6FF is fully transparent.
            int c1 = (color & 0x00FFFFFF) | ((int) (((color >>> 24) & 0xFF) * 0.45f) << 24);
            int c2 = color & 0x00FFFFFF;
            Shader s = new RadialGradient(cx, cy, r, new int[]{color, c1, c2},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP);
            blobPaint.setShader(s);
            canvas.drawCircle(cx, cy, r, blobPaint);
            blobPaint.setShader(null);
        }

        /**
         * Alpha and color filter requests do not change the drawing; getOpacity reports
         * translucent because the blob colors carry partial alpha.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter cf) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}

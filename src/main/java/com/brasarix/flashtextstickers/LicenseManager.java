/*
 * Manages a card-key license for the app. activate and check send the card key or the stored
 * device token, plus a SHA-256 device fingerprint, as JSON POSTs on a background pool, and hand a
 * Result to the main thread. Successful responses are saved to one SharedPreferences file. That
 * file holds a wall-clock deadline, a deadline on the since-boot clock and the boot count at the
 * time of saving. Offline, isExpiredLocal, isClockTampered and needsOnlineReverify read that
 * state. enforceLocal turns their verdict into a stored lock, and shouldBlock folds them into one
 * yes/no. A lock is lifted only by a later successful activate or check, or by clearActivation.
 */
package com.brasarix.flashtextstickers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LicenseManager {

    // ===== 云验证服务器 / 客服渠道 =====
    public static final String API_BASE = System.getProperty("flashtextstickers.api_base", "https://auth-service.example");
    /**
     * Sent as product_code in every activate and check request body.
     */
    public static final String PRODUCT_CODE = "flash_sticker";
    public static final String CUSTOMER_SERVICE_URL = "https://help-desk.example/chat";
    public static final String OFFICIAL_WECHAT = "🔍微信公众号：示例工作室";

    // ===== SharedPreferences =====
    private static final String PREFS = "brasarix_flash_license_v2";
    /**
     * Seed for hwid. clearActivation does not remove it, so the fingerprint stays the same after
     * the license data is wiped.
     */
    private static final String KEY_UUID = "device_uuid";
    /**
     * Token returned by activate. check cannot run without it and reports NO_TOKEN while it is
     * empty.
     */
    private static final String KEY_TOKEN = "device_token";
    private static final String KEY_CARD = "card_key";
    private static final String KEY_DEADLINE = "deadline_ms";       // 墙钟到期时间戳（兜底）
    private static final String KEY_EXP_TEXT = "expires_text";     // 展示用：北京时间
    private static final String KEY_LAST_CHECK = "last_check_ms";
    private static final String KEY_LOCK_CODE = "lock_code";
    private static final String KEY_LOCK_MSG = "lock_message";
    /**
     * Set to true only by saveActivation and saveSessionUpdate, and back to false only by
     * clearActivation. Every offline check returns early while it is false.
     */
    private static final String KEY_ACTIVATED = "activated";
    private static final String KEY_LOCKED = "locked";
    private static final String KEY_ELAPSED_DEADLINE = "elapsed_deadline_ms"; // 开机以来时长到期点
    private static final String KEY_BOOT_COUNT = "boot_count";                // 上次激活/续校时的开机计数
    private static final String KEY_LAST_SEEN_WALL = "last_seen_wall_ms";     // 最近记录的墙钟时间，用于检测时间回调

    /**
     * 5 * 60 * 1000 = 300,000 ms. The wall clock may sit this far behind the last recorded wall
     * time before it counts as tampering.
     */
    private static final long CLOCK_ROLLBACK_TOLERANCE_MS = 5 * 60 * 1000L;   // 墙钟回调容忍阈值
    /**
     * 60,000 ms. isExpiredLocal writes the last-seen wall time at most this often.
     */
    private static final long LAST_SEEN_WRITE_INTERVAL_MS = 60 * 1000L;   // last_seen 节流写入间隔（ms），避免频繁 apply
    private static final int CONNECT_TIMEOUT_MS = 7000;
    private static final int READ_TIMEOUT_MS = 10000;

    /**
     * Each activate or check runs its network call as one task here, so HTTP never happens on the
     * calling thread.
     */
    private static final ExecutorService EXEC = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper. deliver posts every callback through it, so callers may touch UI
     * in onResult.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // ====================================================================
    //  验证结果
    // ====================================================================
    public static class Result {
        /**
         * Only buildOk fills cardKey, expiresText and deadlineMs, copying them from prefs. Results
         * from buildError leave them empty or 0.
         */
        public boolean ok = false;            // 业务结果（ok 字段）
        public boolean networkError = false;  // 是否网络/服务错误
        public String code = "";              // 业务错误码
        public String message = "";           // 展示文案
        public String cardKey = "";
        public String expiresText = "";       // 北京时间字符串
        public long deadlineMs = 0;           // 墙钟毫秒兜底
    }

    /**
     * Always invoked on the main thread, and at most once per activate or check call.
     */
    public interface Callback {
        void onResult(Result result);
    }

    /**
     * Goes through the application context, so any Context works as an argument. Each getter reads
     * the current stored value rather than a cached copy.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isActivated(Context context) {
        return prefs(context).getBoolean(KEY_ACTIVATED, false);
    }

    /**
     * Set by markLocked. Stays true until a successful save or clearActivation resets it.
     */
    public static boolean isLocked(Context context) {
        return prefs(context).getBoolean(KEY_LOCKED, false);
    }

    public static String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, "");
    }

    public static String getCardKey(Context context) {
        return prefs(context).getString(KEY_CARD, "");
    }

    public static String getExpiresText(Context context) {
        return prefs(context).getString(KEY_EXP_TEXT, "");
    }

    public static long getDeadlineMs(Context context) {
        return prefs(context).getLong(KEY_DEADLINE, 0L);
    }

    public static long getLastCheckMs(Context context) {
        return prefs(context).getLong(KEY_LAST_CHECK, 0L);
    }

    public static String getLockCode(Context context) {
        return prefs(context).getString(KEY_LOCK_CODE, "");
    }

    public static String getLockMessage(Context context) {
        return prefs(context).getString(KEY_LOCK_MSG, "");
    }

    /** Global.BOOT_COUNT = 设备累计开机次数（重启时自增），拿不到返回 -1。 */
    private static int currentBootCount(Context context) {
        try {
            // -1 means the count is unknown. Callers then skip the boot comparison instead of
            // treating it as a reboot.
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        } catch (Exception e) {
            return -1;
        }
    }

    /** 防改时间回测：本机墙钟明显早于最近记录的墙钟时间，判定为调时钟。 */
    public static boolean isClockTampered(Context context) {
        // Only an activated license with a recorded last-seen time can be judged tampered. Fresh
        // installs and cleared data always pass.
        if (!isActivated(context)) return false;
        long lastSeen = prefs(context).getLong(KEY_LAST_SEEN_WALL, 0L);
        if (lastSeen <= 0L) return false;
        long now = System.currentTimeMillis();
        // Example: with lastSeen = 1,000,000,000, a now of 999,600,000 gives 999,900,000 <
        // lastSeen, so it counts as tampered. A now of 999,800,000 gives 1,000,100,000 and passes.
        return now + CLOCK_ROLLBACK_TOLERANCE_MS < lastSeen;
    }

    /**
     * 判定离线期是否需要强制联网重校：
     * 记录过开机计时（KEY_ELAPSED_DEADLINE>0）但本机 boot_count 已变化（重启过）→ 应联网重校一次。
     */
    public static boolean needsOnlineReverify(Context context) {
        if (!isActivated(context)) return false;
        SharedPreferences sp = prefs(context);
        long elapsedDeadline = sp.getLong(KEY_ELAPSED_DEADLINE, 0L);
        // The since-boot deadline is also missing when the server sent no parseable expiry, so
        // such a license keeps asking to go online.
        if (elapsedDeadline <= 0L) return true;  // 开机计时未建立（旧版本升级/数据丢失）→ 强制联网一次建立
        int lastBoot = sp.getInt(KEY_BOOT_COUNT, -1);
        int nowBoot = currentBootCount(context);
        // True only when both counts are known and differ. An unknown count on either side never
        // forces a reverify.
        return lastBoot >= 0 && nowBoot >= 0 && lastBoot != nowBoot;
    }

    /**
     * 本地判定是否已到期（纯离线，不联网）。
     * 优先用开机以来时长（SystemClock.elapsedRealtime，不受改时间/时区影响，重启会清零），
     * 若本次开机计时无效则降级墙钟。改时间一律判定已到期。
     */
    public static boolean isExpiredLocal(Context context) {
        if (!isActivated(context)) return false;
        // Tampering short-circuits to expired before any deadline is read.
        if (isClockTampered(context)) return true;
        SharedPreferences sp = prefs(context);
        long deadline = getDeadlineMs(context);
        // A zero deadline is stored when no expiry could be parsed, and counts as expired.
        if (deadline <= 0L) return true;
        long nowWall = System.currentTimeMillis();
        long nowElapsed = android.os.SystemClock.elapsedRealtime();
        long elapsedDeadline = sp.getLong(KEY_ELAPSED_DEADLINE, 0L);
        int lastBoot = sp.getInt(KEY_BOOT_COUNT, -1);
        int nowBoot = currentBootCount(context);
        // 本次开机计时有效：已记录开机计时，且 boot_count 未变化或无法获取。
        boolean bootTimeValid = elapsedDeadline > 0L
            && (lastBoot < 0 || nowBoot < 0 || lastBoot == nowBoot);
        // When the boot count changed, the since-boot deadline refers to an earlier boot and is
        // ignored; the wall-clock deadline decides instead.
        if (bootTimeValid) {
            // 开机以来到期点判定。elapsed 在本次开机内只增不减（改墙钟拨不动）；已超过到期点 → 当前开机期内已过期。
            if (nowElapsed >= elapsedDeadline) return true;
            // 更新最近记录的墙钟时间（节流写入，~每分钟最多一次 apply）：当墙钟走过下一个节流窗口才落盘，
            // 用于跨重启检测时间回调，又避免每次检查都 apply 造成卡顿。
            if (nowWall > sp.getLong(KEY_LAST_SEEN_WALL, 0L) + LAST_SEEN_WRITE_INTERVAL_MS) {
                // Side effect of a read-style call. shouldBlock and enforceLocal also move the
                // tamper baseline forward through this line.
                sp.edit().putLong(KEY_LAST_SEEN_WALL, nowWall).apply();
            }
            return false;
        }
        // 本次开机计时无效 → 降级墙钟判定。
        return nowWall >= deadline;
    }

    /**
     * 强制到期校验：
     * 时钟被拨回、已过期、或重启待联网重校 → 立即标记锁定。
     */
    public static void enforceLocal(Context context) {
        // Unactivated or already-locked states are left untouched, so an existing lock code and
        // message are never overwritten here.
        if (!isActivated(context)) {
            return;
        }
        if (isLocked(context)) {
            return;
        }
        // 改时间优先判定（给出更准确的提示）。
        if (isClockTampered(context)) {
            markLocked(context, "TIME_TAMPER", "检测到手机系统时间被往回拨，为防止卡密被延期已暂停使用。请把手机时间设为自动/联网校准，再点「重新验证授权」。");
            return;
        }
        if (isExpiredLocal(context)) {
            markExpiredLocal(context);
            return;
        }
        // 手机重启/升级后待联网重校 → 强制锁定。
        if (needsOnlineReverify(context)) {
            markLocked(context, "ONLINE_REQUIRED", "手机重启或刚升级新版后，需要联网核验一次授权（防止改时间）。请连接网络后点「重新验证授权」，核验通过即可继续离线使用。");
        }
    }

    /** 当前是否需要阻止使用。纯离线判定。 */
    public static boolean shouldBlock(Context context) {
        // Pure check that stores no lock, although isExpiredLocal may update the last-seen time.
        // The token and deadline tests also block an activated record with missing data.
        return !isActivated(context)
            || isLocked(context)
            || isExpiredLocal(context)
            || isClockTampered(context)
            || needsOnlineReverify(context)        // 手机重启/升级后未联网重校 → 拦（防改时间）
            || getToken(context).isEmpty()
            || getDeadlineMs(context) <= 0L;
    }

    /** 主界面顶部授权摘要（卡密 / 到期）。 */
    public static String mainSummary(Context context) {
        // Empty values show as a dash, so the summary always has both lines.
        String card = getCardKey(context);
        String exp = getExpiresText(context);
        return "卡密：" + (card.isEmpty() ? "—" : card) + "\n"
            + "到期：" + (exp.isEmpty() ? "—" : exp) + "（北京时间）";
    }

    // ====================================================================
    //  公共：标记锁定 / 解绑清理
    // ====================================================================
    public static void markLocked(Context context, String code, String message) {
        // Keeps the token and activation flag, so a later check can still reach the server and
        // clear the lock. A null code or message is stored as an empty string.
        prefs(context).edit()
            .putBoolean(KEY_LOCKED, true)
            .putString(KEY_LOCK_CODE, code == null ? "" : code)
            .putString(KEY_LOCK_MSG, message == null ? "" : message)
            .apply();
    }

    public static void markExpiredLocal(Context context) {
        // Uses the same code EXPIRED that getLockTitle maps to its expired title.
        markLocked(context, "EXPIRED", "卡密已到期，请续费后重新验证。");
    }

    public static void clearActivation(Context context) {
        // Removes every license and lock key but keeps the device UUID, so the next activation
        // reports the same hwid.
        prefs(context).edit()
            .remove(KEY_TOKEN).remove(KEY_CARD).remove(KEY_DEADLINE).remove(KEY_EXP_TEXT)
            .remove(KEY_LAST_CHECK).remove(KEY_ELAPSED_DEADLINE).remove(KEY_BOOT_COUNT).remove(KEY_LAST_SEEN_WALL)
            .putBoolean(KEY_ACTIVATED, false)
            .putBoolean(KEY_LOCKED, false)
            .remove(KEY_LOCK_CODE).remove(KEY_LOCK_MSG)
            .apply();
    }

    // ====================================================================
    //  错误码中文映射
    // ====================================================================
    public static String getLockTitle(String code) {
        // A null or unknown code falls through to the generic title because the equals calls are
        // made on the literals.
        if ("TIME_TAMPER".equals(code)) return "检测到手机时间被回调";
        if ("ONLINE_REQUIRED".equals(code)) return "需要联网核验一次授权";
        if ("REVOKED".equals(code)) return "卡密已被后台作废";
        if ("EXPIRED".equals(code)) return "卡密已到期";
        if ("INVALID_TOKEN".equals(code) || "NOT_BOUND".equals(code)) return "授权已失效，请重新输入卡密";
        if ("HW_MISMATCH".equals(code)) return "设备不匹配";
        if ("PRODUCT_MISMATCH".equals(code)) return "卡密类型不匹配";
        if ("PACKAGE_DISABLED".equals(code)) return "程序发行包已停用";
        return "授权已锁定";
    }

    /**
     * Used by check when the server sends no message. The TIME_TAMPER and ONLINE_REQUIRED texts
     * match what enforceLocal stores for those codes.
     */
    private static String defaultLockMessage(String code) {
        if ("TIME_TAMPER".equals(code)) return "检测到手机系统时间被往回拨，为防止卡密被延期已暂停使用。请把手机时间设为自动/联网校准，再点「重新验证授权」。";
        if ("ONLINE_REQUIRED".equals(code)) return "手机重启或刚升级新版后，需要联网核验一次授权（防止改时间）。请连接网络后点「重新验证授权」，核验通过即可继续离线使用。";
        if ("REVOKED".equals(code)) return "这张卡密已在后台被作废，请联系客服续费或购买新卡密。";
        if ("EXPIRED".equals(code)) return "卡密已到期，请联系客服续费后重新验证。";
        if ("INVALID_TOKEN".equals(code) || "NOT_BOUND".equals(code)) return "本机授权已失效（可能已在后台解绑），请重新输入卡密激活。";
        if ("HW_MISMATCH".equals(code)) return "这台设备与卡密绑定记录不一致，请联系客服处理。";
        if ("PRODUCT_MISMATCH".equals(code)) return "这张卡密不是示例闪字表情专用卡密，请使用 FLST- 开头的卡密。";
        if ("PACKAGE_DISABLED".equals(code)) return "该程序发行包已停用，请联系客服。";
        return "授权校验未通过，请联系客服。";
    }

    // ====================================================================
    //  设备指纹
    // ====================================================================
    /** 设备指纹 = SHA-256(固定前缀 | android_id | APP 生成的稳定 UUID)。 */
    public static synchronized String hwid(Context context) {
        // synchronized so two background tasks calling this at the same time cannot each create
        // and store a different UUID. apply updates the in-memory prefs at once, so the second
        // caller sees the first UUID.
        SharedPreferences sp = prefs(context);
        String uuid = sp.getString(KEY_UUID, null);
        if (uuid == null || uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString(KEY_UUID, uuid).apply();
        }
        String androidId = "";
        // A missing or unreadable ANDROID_ID becomes an empty string, leaving the stored UUID as
        // the only varying part.
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null) androidId = "";
        } catch (Exception ignored) {
        }
        String raw = "demo-flash|" + androidId + "|" + uuid;
        return sha256Hex(raw);
    }

    /**
     * Descriptive device data sent as hw_info. Any exception leaves the object with whatever
     * fields were put before it.
     */
    private static JSONObject hwInfo() {
        JSONObject o = new JSONObject();
        try {
            String brand = (Build.MANUFACTURER == null ? "" : Build.MANUFACTURER) + " "
                + (Build.MODEL == null ? "" : Build.MODEL);
            // Takes the first, preferred ABI, or an empty string when the array is missing or
            // empty.
            String abi = (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0)
                ? Build.SUPPORTED_ABIS[0] : "";
            o.put("board", brand.trim());
            o.put("cpu", "Android " + Build.VERSION.RELEASE + " / " + abi);
            o.put("disk", "");
            o.put("source", "android");
        } catch (Exception ignored) {
        }
        return o;
    }

    private static String sha256Hex(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            // Each digest byte becomes two lowercase hex digits, so 32 bytes give a 64-character
            // string. For example, byte -1 masks to 255 and becomes "ff".
            for (byte b : digest) {
                String h = String.format(Locale.ROOT, "%02x", b & 0xff);
                sb.append(h);
            }
            return sb.toString();
        } catch (Exception e) {
            // 极端情况下兜底（理论上不会发生）
            return sha256Fallback(text);
        }
    }

    /**
     * Keeps the same 64-character hex shape as sha256Hex. Each character comes from bits 4–7 of a
     * running value seeded by hashCode and stepped by h*31+i.
     */
    private static String sha256Fallback(String text) {
        // 极简兜底：由 hashCode 派生出 64 位十六进制的稳定串
        StringBuilder sb = new StringBuilder();
        int h = text.hashCode();
        for (int i = 0; i < 64; i++) {
            h = (h * 31) + i;
            sb.append(Integer.toHexString((h >>> 4) & 0xF));
        }
        return sb.toString();
    }

    // ====================================================================
    //  对外调用：激活 / 校验
    // ====================================================================
    public static void activate(Context context, String cardKey, String clientVersion, Callback callback) {
        Context app = context.getApplicationContext();
        // Trimmed and upper-cased, so " flst-ab12 " is sent as "FLST-AB12".
        final String key = cardKey == null ? "" : cardKey.trim().toUpperCase(Locale.ROOT);
        if (key.isEmpty()) {
            // Blank input is rejected before any network call, but is still delivered through the
            // main-thread post like every other result.
            deliver(callback, buildError("INVALID_INPUT", "请输入卡密。", false));
            return;
        }
        EXEC.execute(new Runnable() {
            @Override
            public void run() {
                Result result;
                try {
                    JSONObject body = new JSONObject();
                    body.put("card_key", key);
                    body.put("hwid", hwid(app));
                    body.put("product_code", PRODUCT_CODE);
                    body.put("hw_info", hwInfo());
                    body.put("client_version", clientVersion == null ? "" : clientVersion);
                    JSONObject resp = postJson("/api/license/activate", body);
                    int status = resp.optInt("_http_status", 0);
                    // Success needs both a 2xx status and ok=true. Only then are the response
                    // fields saved, before buildOk reads them back from prefs.
                    if (status >= 200 && status < 300 && resp.optBoolean("ok", false)) {
                        saveActivation(app, resp, key);
                        result = buildOk(app, resp);
                    } else {
                        String code = resp.optString("code", "HTTP_" + status);
                        String msg = resp.optString("message", "");
                        if (msg.isEmpty()) msg = "激活失败，请检查卡密后重试。";
                        // Server-side failures are flagged as network errors. Other rejections,
                        // such as a wrong key, are not.
                        boolean network = status >= 500 || "DB_UNAVAILABLE".equals(code) || "INTERNAL_ERROR".equals(code);
                        result = buildError(code, msg, network);
                    }
                } catch (Exception e) {
                    // Covers connection failures, timeouts and unparsable bodies. friendly turns
                    // them into the message shown to the user.
                    result = buildError("NETWORK_ERROR", friendly(e), true);
                }
                deliver(callback, result);
            }
        });
    }

    public static void check(Context context, String clientVersion, Callback callback) {
        Context app = context.getApplicationContext();
        // The token is read on the caller's thread. An empty token returns NO_TOKEN without a
        // request.
        final String token = getToken(app);
        if (token.isEmpty()) {
            deliver(callback, buildError("NO_TOKEN", "尚未激活卡密，请先输入卡密。", false));
            return;
        }
        EXEC.execute(new Runnable() {
            @Override
            public void run() {
                Result result;
                try {
                    JSONObject body = new JSONObject();
                    body.put("device_token", token);
                    body.put("hwid", hwid(app));
                    body.put("product_code", PRODUCT_CODE);
                    body.put("hw_info", hwInfo());
                    body.put("client_version", clientVersion == null ? "" : clientVersion);
                    JSONObject resp = postJson("/api/license/check", body);
                    int status = resp.optInt("_http_status", 0);
                    if (status >= 200 && status < 300 && resp.optBoolean("ok", false)) {
                        // Renews deadlines, boot count and last-seen time, and clears any lock.
                        // This is how a reboot or tamper lock is lifted online.
                        saveSessionUpdate(app, resp);
                        result = buildOk(app, resp);
                    } else {
                        String code = resp.optString("code", "HTTP_" + status);
                        String msg = resp.optString("message", "");
                        if (msg.isEmpty()) msg = defaultLockMessage(code);
                        // 业务拒绝（需锁定） vs 网络错误（不锁定）
                        boolean bizReject = status == 401 || status == 403 || status == 410
                            || "REVOKED".equals(code) || "EXPIRED".equals(code)
                            || "INVALID_TOKEN".equals(code) || "HW_MISMATCH".equals(code)
                            || "PRODUCT_MISMATCH".equals(code) || "PACKAGE_DISABLED".equals(code)
                            || "NOT_BOUND".equals(code);
                        if (bizReject) {
                            markLocked(app, code, msg);
                            result = buildError(code, msg, false);
                        } else {
                            result = buildError(code, msg, true);
                        }
                    }
                } catch (Exception e) {
                    result = buildError("NETWORK_ERROR", friendly(e), true);
                }
                deliver(callback, result);
            }
        });
    }

    /**
     * Always posts, even when called on the main thread. onResult therefore never runs inside the
     * activate or check call itself.
     */
    private static void deliver(final Callback callback, final Result result) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onResult(result);
            }
        });
    }

    /**
     * Values come from prefs after the save, so they are the stored ones and not raw response
     * fields.
     */
    private static Result buildOk(Context context, JSONObject resp) {
        Result r = new Result();
        r.ok = true;
        r.code = "OK";
        r.message = "授权有效";
        r.cardKey = getCardKey(context);
        r.expiresText = getExpiresText(context);
        r.deadlineMs = getDeadlineMs(context);
        return r;
    }

    private static Result buildError(String code, String message, boolean network) {
        Result r = new Result();
        r.ok = false;
        r.code = code == null ? "" : code;
        r.message = message == null ? "" : message;
        r.networkError = network;
        return r;
    }

    // ====================================================================
    //  响应持久化
    // ====================================================================
    private static void saveActivation(Context context, JSONObject resp, String fallbackCardKey) {
        // A JSON null device_token becomes "", which shouldBlock later treats as blocking.
        String token = "";
        try {
            token = resp.isNull("device_token") ? "" : resp.optString("device_token", "");
        } catch (Exception ignored) {
        }
        JSONObject lic = resp.optJSONObject("license");
        // Prefers the card key echoed by the server, falling back to the key the user typed.
        String card = (lic != null && lic.optString("card_key", "").length() > 0)
            ? lic.optString("card_key", fallbackCardKey) : fallbackCardKey;

        long nowWall = System.currentTimeMillis();
        long nowElapsed = android.os.SystemClock.elapsedRealtime();
        long remaining = computeRemaining(resp, nowWall);
        // 墙钟到期 = nowWall + remaining（服务器时间为准的展示/兜底）
        long deadline = remaining >= 0 ? nowWall + remaining : computeDeadline(resp);
        // 开机计时到期点 = elapsedNow + remaining（不受改时间影响；重启后 elapsed 归零、deadline 被忽略）
        long elapsedDeadline = remaining >= 0 ? nowElapsed + remaining : 0L;
        String expiresText = computeExpiryText(resp);

        SharedPreferences.Editor e = prefs(context).edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_CARD, card)
            .putLong(KEY_DEADLINE, deadline)
            .putString(KEY_EXP_TEXT, expiresText)
            .putBoolean(KEY_ACTIVATED, true)
            .putBoolean(KEY_LOCKED, false)
            .remove(KEY_LOCK_CODE).remove(KEY_LOCK_MSG)
            .putLong(KEY_LAST_CHECK, nowWall)
            .putLong(KEY_LAST_SEEN_WALL, nowWall);   // 激活时记录墙钟
        // The boot count is written only together with a since-boot deadline. needsOnlineReverify
        // compares the two as a pair.
        if (elapsedDeadline > 0) {
            // 激活时记录开机计时信号与当前开机计数，供每次检查判定到期
            e = e.putLong(KEY_ELAPSED_DEADLINE, elapsedDeadline)
                 .putInt(KEY_BOOT_COUNT, currentBootCount(context));
        }
        e.apply();
    }

    private static void saveSessionUpdate(Context context, JSONObject resp) {
        JSONObject lic = resp.optJSONObject("license");
        SharedPreferences.Editor e = prefs(context).edit();
        String tok = "";
        try {
            tok = resp.isNull("device_token") ? "" : resp.optString("device_token", "");
        } catch (Exception ignored) {
        }
        // The string "null" is also rejected. An absent token keeps the one already stored instead
        // of erasing it.
        if (tok != null && !tok.isEmpty() && !"null".equals(tok)) {
            e.putString(KEY_TOKEN, tok);
        }
        if (lic != null) {
            String card = lic.optString("card_key", "");
            if (!card.isEmpty()) e.putString(KEY_CARD, card);
        }

        long nowWall = System.currentTimeMillis();
        long nowElapsed = android.os.SystemClock.elapsedRealtime();
        long remaining = computeRemaining(resp, nowWall);
        long deadline = remaining >= 0 ? nowWall + remaining : computeDeadline(resp);
        // Each field is overwritten only when the response yields a value. A partial response
        // keeps the earlier deadline and expiry text.
        if (deadline > 0) {
            e.putLong(KEY_DEADLINE, deadline);
        }
        if (remaining >= 0) {
            // 每次在线续校都重写开机计时信号（刷新到期点 + 把 boot_count 更新为当前值）
            e.putLong(KEY_ELAPSED_DEADLINE, nowElapsed + remaining)
             .putInt(KEY_BOOT_COUNT, currentBootCount(context));
        }
        String expText = computeExpiryText(resp);
        if (!expText.isEmpty()) {
            e.putString(KEY_EXP_TEXT, expText);
        }
        // Unlike the fields above, these are written on every successful check.
        e.putBoolean(KEY_ACTIVATED, true)
            .putBoolean(KEY_LOCKED, false)
            .remove(KEY_LOCK_CODE).remove(KEY_LOCK_MSG)
            .putLong(KEY_LAST_CHECK, nowWall)
            .putLong(KEY_LAST_SEEN_WALL, nowWall)
            .apply();
    }

    /** 解析「服务器时间 server_time」→ 公式见下。返回剩余毫秒；解析不到返回 -1。 */
    private static long computeRemaining(JSONObject resp, long fallbackWall) {
        // -1 means no usable expiry. 0 means already expired. Callers tell the two apart with
        // remaining >= 0.
        JSONObject lic = resp.optJSONObject("license");
        if (lic == null) return -1;
        // 公式说明：
        //   remaining = expires_at - server_time
        // 优先用 expires_at，其次 expires_at_cst；无 server_time 时改用本机墙钟。
        long expiresMs = parseIsoMillis(lic.optString("expires_at", ""));
        // expires_at_cst is tried only when expires_at is missing or unparsable.
        if (expiresMs <= 0) {
            expiresMs = parseIsoMillis(lic.optString("expires_at_cst", ""));
        }
        if (expiresMs <= 0) {
            return -1;
        }
        long serverMs = parseIsoMillis(resp.optString("server_time", ""));
        // Using the server's own time makes the remaining span independent of the phone's clock.
        // Example: expires 10:00Z with server_time 09:00Z gives 3,600,000 ms. A past expiry is
        // clamped to 0.
        if (serverMs > 0) {
            return Math.max(0, expiresMs - serverMs);
        }
        // Without server_time, the span depends on the local wall clock passed in by the caller.
        return Math.max(0, expiresMs - fallbackWall);
    }

    /** 墙钟兜底：当前墙钟 + 剩余时长（即服务器到期时刻的本地等价点）。 */
    private static long computeDeadline(JSONObject resp) {
        // Both callers invoke this only after computeRemaining has already returned -1, so in
        // those paths it returns 0.
        long nowWall = System.currentTimeMillis();
        long remaining = computeRemaining(resp, nowWall);
        if (remaining < 0) return 0;
        return nowWall + remaining;
    }

    /** 展示用到期文本：优先 expires_at（转北京时间），其次 expires_at_cst 原值。 */
    private static String computeExpiryText(JSONObject resp) {
        JSONObject lic = resp.optJSONObject("license");
        if (lic == null) return "";
        String iso = lic.optString("expires_at", "");
        long ms = parseIsoMillis(iso);
        // Formats the instant in Asia/Shanghai (UTC+8). For example, 16:00 UTC shows as 00:00 on
        // the next day.
        if (ms > 0) {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            fmt.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            return fmt.format(new Date(ms));
        }
        String cst = lic.optString("expires_at_cst", "");
        if (!cst.isEmpty()) return cst;
        // When neither field parses, the raw expires_at text is returned, which may be empty.
        return iso;
    }

    /**
     * Returns 0 for null, blank or unparsable input. Callers test with > 0.
     */
    private static long parseIsoMillis(String iso) {
        if (iso == null) return 0;
        iso = iso.trim();
        if (iso.isEmpty()) return 0;
        try {
            // OffsetDateTime needs an explicit offset in the text. Strings without one fall
            // through to the patterns below.
            return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
        } catch (Exception ignored) {
        }
        String[] patterns = new String[] {
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd HH:mm:ss"
        };
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.ROOT);
                // Patterns with a literal Z are read as UTC. The XXX patterns take the offset from
                // the text.
                if (p.endsWith("'Z'")) {
                    f.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                // A plain date-time with no zone is read as Beijing time.
                if (p.equals("yyyy-MM-dd HH:mm:ss")) {
                    f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                }
                Date d = f.parse(iso);
                if (d != null) return d.getTime();
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    // ====================================================================
    //  HTTP POST JSON（HttpURLConnection）
    // ====================================================================
    private static JSONObject postJson(String path, JSONObject body) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(API_BASE + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");

            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // Sends the exact byte count of the UTF-8 body instead of chunked encoding.
            conn.setFixedLengthStreamingMode(payload.length);
            OutputStream os = conn.getOutputStream();
            try {
                os.write(payload);
                os.flush();
            } finally {
                try { os.close(); } catch (Exception ignored) {}
            }

            int status = conn.getResponseCode();
            InputStream stream;
            if (status >= 200 && status < 300) {
                stream = conn.getInputStream();
            } else {
                // Non-2xx bodies come from the error stream, which can be null. readAll then
                // yields "", JSON parsing fails, and an IOException naming the status is thrown.
                stream = conn.getErrorStream();
            }
            String text = readAll(stream);
            if (stream != null) {
                try { stream.close(); } catch (Exception ignored) {}
            }
            JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (Exception jsonErr) {
                throw new IOException("服务器响应异常（HTTP " + status + "）");
            }
            // Callers branch on this added field, since the connection is closed by the time they
            // see the result.
            json.put("_http_status", status);
            return json;
        } finally {
            if (conn != null) {
                // Runs on every path, including the IOException thrown on bad JSON.
                conn.disconnect();
            }
        }
    }

    private static String readAll(InputStream stream) throws IOException {
        if (stream == null) return "";
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = stream.read(chunk)) >= 0) {
            buffer.write(chunk, 0, read);
            // Stops once more than 262,144 bytes are buffered, possibly with up to one extra
            // 4096-byte chunk. A body cut here usually fails JSON parsing in postJson.
            if (buffer.size() > 256 * 1024) break; // 防御过大响应
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String friendly(Exception e) {
        // The host and timeout cases are subclasses of IOException, so they must be tested before
        // the general IOException branch.
        if (e instanceof UnknownHostException) {
            return "网络不可用，请检查网络连接后重试。";
        }
        if (e instanceof SocketTimeoutException) {
            return "连接超时，请检查网络后重试。";
        }
        if (e instanceof IOException) {
            String msg = e.getMessage();
            // Passes through the message thrown by postJson for an unparsable response, which
            // includes the HTTP status.
            if (msg != null && msg.contains("服务器响应异常")) return msg;
            return "网络连接失败，请检查网络后重试。";
        }
        // Non-IO exceptions, such as JSON errors while building the body, show their own message
        // or a generic one.
        String msg = e.getMessage();
        return (msg == null || msg.isEmpty()) ? "请求失败，请稍后重试。" : msg;
    }
}

/*
 * Reports the installed version and talks to the update endpoint under LicenseManager.API_BASE.
 * checkAsync fetches the newest version's JSON off the main thread; downloadAsync saves its APK
 * into the "updates" folder that LocalFileProvider serves. Both answer on the main thread.
 */
package com.brasarix.flashtextstickers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppUpdater {

    /**
     * One cached pool serves both checkAsync and downloadAsync. It starts threads as needed and
     * reuses idle ones, so a check and a download can run at the same time.
     */
    private static final ExecutorService EXEC = Executors.newCachedThreadPool();
    /**
     * Every callback is posted through this main-looper handler, so callers may touch views
     * directly in onSuccess and onError.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AppUpdater() { }

    /** One version offered by the server. */
    public static class UpdateInfo {
        /**
         * Stays 0 when the JSON has no versionCode. The caller compares it with
         * currentVersionCode, and 0 is never newer than an installed code of 0 or more.
         */
        public int versionCode;
        public String versionName = "";
        public String notes = "";
        public String apkUrl = "";
    }

    public interface CheckCallback {
        void onSuccess(UpdateInfo info);
        void onError(String msg);
    }

    public interface DownloadCallback {
        void onSuccess(File apk);
        void onError(String msg);
    }

    /**
     * Any lookup failure yields null. The two callers turn that into "" and 0 instead of throwing.
     */
    private static PackageInfo packageInfo(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String currentVersionName(Context c) {
        PackageInfo pi = packageInfo(c);
        return pi == null || pi.versionName == null ? "" : pi.versionName;
    }

    /**
     * PackageInfo.versionCode is deprecated on newer Android levels in favour of
     * getLongVersionCode. The int field is still read here, so the warning is suppressed.
     */
    @SuppressWarnings("deprecation")
    public static int currentVersionCode(Context c) {
        PackageInfo pi = packageInfo(c);
        return pi == null ? 0 : pi.versionCode;
    }

    /**
     * The query URL is API_BASE plus "/api/app/update?product_code=" plus PRODUCT_CODE. The body
     * is decoded as UTF-8 JSON. A network error, a non-2xx status from fetch or malformed JSON all
     * reach onError, with the exception message appended to a fixed prefix.
     */
    public static void checkAsync(CheckCallback callback) {
        EXEC.execute(() -> {
            try {
                JSONObject json = new JSONObject(new String(fetch(LicenseManager.API_BASE
                        + "/api/app/update?product_code=" + LicenseManager.PRODUCT_CODE),
                        StandardCharsets.UTF_8));
                UpdateInfo info = new UpdateInfo();
                // The opt* getters with defaults let missing keys fall back to 0 or "" instead of
                // throwing, so a partial reply still reaches onSuccess.
                info.versionCode = json.optInt("versionCode", 0);
                info.versionName = json.optString("versionName", "");
                info.notes = json.optString("notes", "");
                info.apkUrl = json.optString("apkUrl", "");
                MAIN.post(() -> callback.onSuccess(info));
            } catch (Exception e) {
                MAIN.post(() -> callback.onError("无法获取更新信息：" + e.getMessage()));
            }
        });
    }

    /** Saves the APK as updates/update-<versionCode>.apk, the name LocalFileProvider accepts. */
    public static void downloadAsync(Context context, UpdateInfo info, DownloadCallback callback) {
        // Only the application context is captured by the worker, so the passed-in Activity is not
        // held for the length of the download.
        Context app = context.getApplicationContext();
        EXEC.execute(() -> {
            try {
                // getExternalFilesDir returns null when external storage is unavailable. The
                // folder then goes under internal files instead.
                File base = app.getExternalFilesDir(null);
                File dir = new File(base != null ? base : app.getFilesDir(), "updates");
                // mkdirs is only tried when the folder is missing. If it fails, the IOException
                // goes to the catch below and is reported through onError.
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建更新目录");
                // The name depends only on versionCode. For example, versionCode 42 gives
                // update-42.apk, so downloading the same version again overwrites the earlier
                // file.
                File apk = new File(dir, "update-" + info.versionCode + ".apk");
                // fetch holds the whole APK in memory before anything is written to disk.
                byte[] bytes = fetch(info.apkUrl);
                // An empty body counts as a failure, so no zero-byte file is ever handed to
                // onSuccess.
                if (bytes.length == 0) throw new IOException("安装包为空");
                // FileOutputStream truncates any existing file of that name before writing.
                try (OutputStream os = new FileOutputStream(apk)) {
                    os.write(bytes);
                }
                MAIN.post(() -> callback.onSuccess(apk));
            } catch (Exception e) {
                MAIN.post(() -> callback.onError("下载更新失败：" + e.getMessage()));
            }
        });
    }

    /**
     * Does a plain GET with a 7 s connect timeout and a 20 s read timeout. Any status outside
     * 200–299 throws; for example, a 404 becomes IOException("HTTP 404") before the body is read.
     * A successful body is returned whole as bytes.
     */
    private static byte[] fetch(String address) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        try {
            conn.setConnectTimeout(7000);
            conn.setReadTimeout(20000);
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) throw new IOException("HTTP " + status);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                // Copies in 8 KB chunks. read returns -1 at end of stream, which ends the loop.
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) >= 0) buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        } finally {
            // Runs in finally, so the connection is released on success, on a bad status and on
            // read errors alike.
            conn.disconnect();
        }
    }
}

/*
 * The flash-text editor for photos and videos, built in code. A picked photo shows in a
 * PreviewImageView; a picked video plays in a VideoView under an OverlayView that reads the
 * playback time through MainActivityTimeProvider. Every control writes into one StickerParams that
 * goes to the previews and to the GIF, PNG and MP4 exporters, which run on a background thread and
 * write into the "outputs" folder LocalFileProvider serves. The static helpers for that folder,
 * the album, sharing and the plain controls are shared with StringMixActivity and
 * ImageHideActivity. With the auto_update extra the screen checks for, downloads and installs an
 * update.
 */
package com.brasarix.flashtextstickers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public class MainActivity extends Activity {

    /**
     * The text colour used by label, input and check, so every screen that builds controls through
     * them shares it.
     */
    static final int COL_INK = 0xFF182033;
    /**
     * The two request codes tell onActivityResult which picker answered.
     */
    private static final int REQ_PHOTO = 1;
    private static final int REQ_VIDEO = 2;
    /** Preset sticker colours: yellow, white, red, cyan, pink. */
    private static final int[] COLORS = {0xFFFFE600, 0xFFFFFFFF, 0xFFFF3B30, 0xFF00E5FF, 0xFFFF5FA2};

    /**
     * A single object that both previews read through apply() and that export hands to the
     * renderers.
     */
    private final StickerParams params = new StickerParams();
    private Bitmap photo;
    private PreviewImageView preview;
    private FrameLayout videoBox;
    private VideoView videoView;
    private OverlayView overlay;
    private TextView statusTv;
    private File lastExport;
    /**
     * Set by export and cleared in runExport's done callback, so only one export runs at a time.
     */
    private boolean exporting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildUi();
        // Runs after buildUi, because startAutoUpdate writes to statusTv.
        if (getIntent().getBooleanExtra("auto_update", false)) startAutoUpdate();
    }

    /** Bound by MainActivityTimeProvider: the video's current playback position in ms. */
    static long videoPositionMs(MainActivity a) {
        // Reads the VideoView directly, so it is only valid once buildUi has created it.
        return a.videoView.getCurrentPosition();
    }

    private void buildUi() {
        LinearLayout page = page(this);

        LinearLayout pickRow = row(this);
        pickRow.addView(button(this, "选择照片", v -> pick("image/*", REQ_PHOTO)), weight());
        pickRow.addView(button(this, "选择视频", v -> pick("video/*", REQ_VIDEO)), weight());
        page.addView(pickRow);

        // The photo preview and the video box are stacked in one FrameLayout. onActivityResult
        // keeps only one of them visible at a time.
        FrameLayout stage = new FrameLayout(this);
        stage.setBackgroundColor(0xFF101828);
        preview = new PreviewImageView(this);
        stage.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        videoBox = new FrameLayout(this);
        videoView = new VideoView(this);
        videoBox.addView(videoView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        overlay = new OverlayView(this);
        // The overlay takes its clock from the video's playback position rather than from wall
        // time.
        overlay.setTimeProvider(new MainActivityTimeProvider(this));
        videoBox.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        // The video box stays hidden until a video is picked.
        videoBox.setVisibility(View.GONE);
        stage.addView(videoBox, new FrameLayout.LayoutParams(-1, -1));
        page.addView(stage, new LinearLayout.LayoutParams(-1, (int) dp(this, 300)));

        LinearLayout playRow = row(this);
        playRow.addView(button(this, "播放 / 暂停", v -> togglePlay()), weight());
        playRow.addView(button(this, "重置位置", v -> {
            preview.resetPosition();
            overlay.resetPosition();
        }), weight());
        page.addView(playRow);

        page.addView(label(this, "文字"));
        // Starts with params.text. Each edit stores the full text and refreshes both previews.
        page.addView(input(this, params.text, s -> { params.text = s; apply(); }));

        LinearLayout colorRow = row(this);
        for (int c : COLORS) {
            Button b = button(this, "", v -> { params.color = c; apply(); });
            b.setBackground(swatch(c));
            colorRow.addView(b, weight());
        }
        page.addView(colorRow);

        // slider attaches its listener after setting the start value, so 14 is only shown in the
        // title. params keeps its own defaults until a slider moves. Once moved, v = 2 clamps to 4
        // and gives 0.04, and v = 40 gives 0.40.
        slider(page, "大小 %", 40, 14, v -> { params.sizeFactor = Math.max(4, v) / 100f; apply(); });
        // The opacity is at least 0.1, so the sticker never fully disappears.
        slider(page, "透明度 %", 100, 100, v -> { params.alphaMax = Math.max(10, v) / 100f; apply(); });
        // The value is divided by ten with a floor of 0.1. For example, v = 20 gives 2.0.
        slider(page, "闪烁速度 ×0.1", 60, 20, v -> { params.speed = Math.max(1, v) / 10f; apply(); });

        page.addView(check(this, "文字移动", b -> { params.moveEnabled = b; apply(); }));
        // The selected option's index (0, 1 or 2) becomes moveMode.
        RadioGroup moveGroup = radios(this, new String[]{"往返", "左→右", "右→左"},
                i -> { params.moveMode = i; apply(); });
        page.addView(moveGroup);
        slider(page, "移动速度 ×0.1", 30, 10, v -> { params.moveSpeed = Math.max(1, v) / 10f; apply(); });

        page.addView(check(this, "分段穿插", b -> { params.splitEnabled = b; apply(); }));
        CheckBox vertical = check(this, "竖向分段", b -> { params.splitVertical = b; apply(); });
        // check has already attached its listener, so this call fires it: splitVertical becomes
        // true and apply() runs. preview and overlay already exist at this point, so that is fine.
        vertical.setChecked(true);
        page.addView(vertical);
        // The number of parts is kept between 2 and the slider maximum of 4.
        slider(page, "分段数", 4, 2, v -> { params.splitParts = Math.max(2, v); apply(); });
        // Density is passed through raw, from 0 to 100.
        slider(page, "分段密度 %", 100, 60, v -> { params.splitDensity = v; apply(); });

        page.addView(label(this, "隐藏模式"));
        // The chosen option's index (0, 1 or 2) is stored as hiddenMode.
        page.addView(radios(this, new String[]{"不隐藏", "文件内隐藏", "底部水印"},
                i -> { params.hiddenMode = i; apply(); }));
        page.addView(input(this, "", s -> { params.hiddenText = s; apply(); }));
        slider(page, "隐藏强度", 100, 100, v -> { params.hiddenStrength = v; apply(); });
        // Whole seconds from 0 to 10 are passed through unchanged.
        slider(page, "GIF 时长（秒，0 为自动）", 10, 0, v -> { params.gifDurationSec = v; apply(); });

        page.addView(label(this, "视频显示时段（秒）：开始 / 结束"));
        LinearLayout rangeRow = row(this);
        // An empty or unparseable start means 0 ms. An empty end means Long.MAX_VALUE, which
        // leaves the range open-ended.
        rangeRow.addView(input(this, "", s -> { params.startMs = seconds(s, 0L); applyRange(); }), weight());
        rangeRow.addView(input(this, "", s -> { params.endMs = seconds(s, Long.MAX_VALUE); applyRange(); }), weight());
        page.addView(rangeRow);

        LinearLayout exportRow = row(this);
        exportRow.addView(button(this, "导出 GIF", v -> export("gif")), weight());
        exportRow.addView(button(this, "导出 PNG", v -> export("png")), weight());
        exportRow.addView(button(this, "导出 MP4", v -> export("mp4")), weight());
        page.addView(exportRow);

        statusTv = label(this, "请选择照片或视频");
        page.addView(statusTv);

        LinearLayout saveRow = row(this);
        saveRow.addView(button(this, "保存到相册", v -> saveToAlbum(this, lastExport)), weight());
        saveRow.addView(button(this, "分享", v -> share(this, lastExport)), weight());
        page.addView(saveRow);

        // Pushes params once, so both previews start from the same state.
        apply();
    }

    private void pick(String type, int request) {
        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.setType(type);
        it.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(it, request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty pick is ignored whichever picker was used.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (requestCode == REQ_PHOTO) {
            try {
                // If the read fails, the previous photo and the visible stage stay as they were.
                photo = StickerRenderer.loadBitmap(this, uri, StickerRenderer.PHOTO_MAX_DIM);
            } catch (IOException e) {
                toast(this, "照片读取失败：" + e.getMessage());
                return;
            }
            // Switches the stage to photo mode: the video box is hidden, and the preview is shown
            // and animating.
            videoBox.setVisibility(View.GONE);
            preview.setVisibility(View.VISIBLE);
            preview.setBitmap(photo);
            preview.setPlaying(true);
            statusTv.setText("已选择照片 " + photo.getWidth() + "×" + photo.getHeight());
        } else if (requestCode == REQ_VIDEO) {
            // Stops the photo animation before hiding it, then shows and starts the video with its
            // overlay.
            preview.setPlaying(false);
            preview.setVisibility(View.GONE);
            videoBox.setVisibility(View.VISIBLE);
            videoView.setVideoURI(uri);
            videoView.start();
            overlay.setPlaying(true);
            statusTv.setText("已选择视频");
        }
    }

    private void togglePlay() {
        // Decides which player to toggle by which part of the stage is visible.
        if (videoBox.getVisibility() == View.VISIBLE) {
            if (videoView.isPlaying()) videoView.pause();
            else videoView.start();
            // Mirrors the video's actual state after the toggle, so the overlay animates only
            // while the video plays.
            overlay.setPlaying(videoView.isPlaying());
        } else {
            preview.setPlaying(!preview.isPlaying());
        }
    }

    /** Sends the current params to both previews. */
    private void apply() {
        preview.setParams(params);
        overlay.setParams(params);
    }

    private void applyRange() {
        // The end time is never before the start. For example, start 5000 and end 3000 make end
        // 5000, a zero-length range.
        params.endMs = Math.max(params.startMs, params.endMs);
        overlay.setRange(params.startMs, params.endMs);
        apply();
    }

    /**
     * The input is in seconds and may be fractional: "1.5" gives 1500 ms. An empty string makes
     * parseDouble throw NumberFormatException, so the fallback is returned.
     */
    private static long seconds(String s, long fallback) {
        try {
            return Math.round(Double.parseDouble(s.trim()) * 1000);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void export(String ext) {
        // All three formats render from the photo, so export is refused when no photo is loaded,
        // even if a video is showing.
        if (photo == null) {
            toast(this, "请先选择照片");
            return;
        }
        if (exporting) return;
        exporting = true;
        // The dragged position on the preview is where the exported sticker goes.
        params.posX = preview.getPosX();
        params.posY = preview.getPosY();
        StickerParams p = params.copy();
        // The name is "flash_" plus the current epoch milliseconds plus the chosen extension.
        File out = new File(outputsDir(this), "flash_" + System.currentTimeMillis() + "." + ext);
        StickerRenderer.Progress progress = progress(this, statusTv);
        runExport(this, statusTv, out, () -> {
            // The extension picks the renderer. Any value other than "gif" or "png" goes to the
            // MP4 encoder.
            if ("gif".equals(ext)) StickerRenderer.exportGif(photo, p, out, progress);
            else if ("png".equals(ext)) StickerRenderer.exportPng(photo, p, out, progress);
            else ImageVideoEncoder.encode(photo, p, out, progress);
        }, saved -> {
            exporting = false;
            if (saved != null) lastExport = saved;
        });
    }

    private void startAutoUpdate() {
        statusTv.setText("正在检查更新…");
        AppUpdater.checkAsync(new AppUpdater.CheckCallback() {
            @Override
            public void onSuccess(AppUpdater.UpdateInfo info) {
                // The answer is posted to the main thread and may arrive after the screen has
                // closed, so it is dropped then.
                if (isFinishing() || isDestroyed()) return;
                // A reply without versionCode parses as 0, so it is treated as up to date.
                if (info.versionCode <= AppUpdater.currentVersionCode(MainActivity.this)) {
                    statusTv.setText("已是最新版本");
                    return;
                }
                statusTv.setText("正在下载 v" + info.versionName + "…");
                AppUpdater.downloadAsync(MainActivity.this, info, new AppUpdater.DownloadCallback() {
                    @Override
                    public void onSuccess(File apk) {
                        statusTv.setText("下载完成，正在安装");
                        Intent it = new Intent(Intent.ACTION_VIEW);
                        // The APK is passed as a LocalFileProvider content URI with the
                        // package-archive MIME type, so the installer can open it.
                        it.setDataAndType(LocalFileProvider.getUriForUpdate(MainActivity.this, apk),
                                "application/vnd.android.package-archive");
                        // The read grant lets the installer open the URI. NEW_TASK starts the
                        // installer in its own task.
                        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(it);
                    }

                    @Override
                    public void onError(String msg) {
                        statusTv.setText(msg);
                    }
                });
            }

            @Override
            public void onError(String msg) {
                statusTv.setText(msg);
            }
        });
    }

    // ===== Shared with StringMixActivity and ImageHideActivity =====

    /** The "outputs" folder LocalFileProvider serves. */
    static File outputsDir(Context c) {
        // If external storage is unavailable, the folder is created under internal files instead.
        File base = c.getExternalFilesDir(null);
        File dir = new File(base != null ? base : c.getFilesDir(), "outputs");
        // mkdirs does nothing when the folder already exists.
        dir.mkdirs();
        return dir;
    }

    static String mimeOf(File f) {
        String n = f.getName();
        // For example, "a.gif" gives image/gif. Any name not ending in .gif or .png is treated as
        // video/mp4.
        return n.endsWith(".gif") ? "image/gif" : n.endsWith(".png") ? "image/png" : "video/mp4";
    }

    /** Copies the file into the album through MediaStore, under Pictures or Movies. */
    static void saveToAlbum(Activity a, File f) {
        if (f == null || !f.exists()) {
            toast(a, "请先导出作品");
            return;
        }
        // Whether the file is a video decides both the MediaStore collection and the Movies or
        // Pictures folder.
        boolean video = mimeOf(f).startsWith("video");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeOf(f));
        // RELATIVE_PATH is only supported from API 29. There the file lands in, for example,
        // Pictures/FlashText. Below 29, no folder is set.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    (video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/FlashText");
        }
        ContentResolver cr = a.getContentResolver();
        // insert creates an empty album entry that the copy below fills. A null return means
        // nothing was created.
        Uri target = cr.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (target == null) {
            toast(a, "保存失败");
            return;
        }
        // try-with-resources accepts a null resource, so the explicit check is what turns a
        // missing stream into an error.
        try (InputStream in = new FileInputStream(f); OutputStream os = cr.openOutputStream(target)) {
            if (os == null) throw new IOException("无法写入相册");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) os.write(buf, 0, n);
            // The toast is shown only after the whole file has been copied.
            toast(a, "已保存到相册");
        } catch (IOException e) {
            toast(a, "保存失败：" + e.getMessage());
        }
    }

    static void share(Activity a, File f) {
        if (f == null || !f.exists()) {
            toast(a, "请先导出作品");
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mimeOf(f));
        // The file is shared as a LocalFileProvider URI rather than a file path. The read grant
        // lets the receiving app open it.
        send.putExtra(Intent.EXTRA_STREAM, LocalFileProvider.getUriForFile(a, f));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        a.startActivity(Intent.createChooser(send, "分享到"));
    }

    /** An export that writes its file off the main thread. */
    interface Export {
        void run() throws Exception;
    }

    /**
     * Runs the export on a background thread and reports it in status. done gets the file on the
     * main thread, or null once a failed export's file has been deleted and the error toasted.
     */
    static void runExport(Activity a, TextView status, File out, Export job, Consumer<File> done) {
        // Each export gets its own new thread, not a pooled one.
        new Thread(() -> {
            try {
                job.run();
                // done runs before the status text is set, so callers clear their exporting flag
                // first.
                a.runOnUiThread(() -> {
                    done.accept(out);
                    status.setText("已导出：" + out.getName());
                });
            } catch (Exception e) {
                // Removes any partly written output, so a failed export leaves no file behind.
                out.delete();
                a.runOnUiThread(() -> {
                    done.accept(null);
                    status.setText("导出失败：" + e.getMessage());
                    toast(a, "导出失败：" + e.getMessage());
                });
            }
        }).start();
    }

    /** Progress reported from the export thread, shown as "stage percent%". */
    static StickerRenderer.Progress progress(Activity a, TextView status) {
        // Each report posts one main-thread update. For example, stage "render" at 40 shows
        // "render 40%".
        return (percent, stage) -> a.runOnUiThread(() -> status.setText(stage + " " + percent + "%"));
    }

    static void toast(Context c, String s) {
        Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
    }

    static float dp(Context c, float v) {
        // Converts dp to pixels. For example, 16 dp at density 2.5 gives 40 px.
        return v * c.getResources().getDisplayMetrics().density;
    }

    /** Sets a scrolling column on the glass backdrop as the content view and returns it. */
    static LinearLayout page(Activity a) {
        ScrollView scroll = new ScrollView(a);
        // Every screen built with page shares the glass backdrop drawn by
        // HomeActivity.GlassBackdropDrawable.
        scroll.setBackground(new HomeActivity.GlassBackdropDrawable(a));
        LinearLayout page = new LinearLayout(a);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) dp(a, 16);
        page.setPadding(pad, pad, pad, pad);
        // The column is match_parent wide and wrap_content tall, so it can grow past the screen
        // and scroll.
        scroll.addView(page, new FrameLayout.LayoutParams(-1, -2));
        a.setContentView(scroll);
        return page;
    }

    static LinearLayout row(Context c) {
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        return r;
    }

    static LinearLayout.LayoutParams weight() {
        // With width 0 and weight 1, children added with this share the row's width equally.
        return new LinearLayout.LayoutParams(0, -2, 1);
    }

    static TextView label(Context c, String s) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(13);
        t.setTextColor(COL_INK);
        t.setPadding(0, (int) dp(c, 8), 0, (int) dp(c, 2));
        return t;
    }

    static Button button(Context c, String s, View.OnClickListener onClick) {
        Button b = new Button(c);
        b.setText(s);
        b.setAllCaps(false);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setOnClickListener(onClick);
        return b;
    }

    static GradientDrawable swatch(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        // Gives each swatch a 2-pixel grey outline.
        d.setStroke(2, 0xFF5B6478);
        return d;
    }

    static EditText input(Context c, String text, Consumer<String> onChange) {
        EditText e = new EditText(c);
        // The text is set before the watcher is attached, so the starting text is never reported
        // to onChange.
        e.setText(text);
        e.setTextColor(COL_INK);
        e.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int co, int af) { }
            @Override public void onTextChanged(CharSequence s, int st, int be, int co) { }
            // Fires after every change, including typing, pasting and deleting, and always passes
            // the whole current text.
            @Override public void afterTextChanged(Editable s) { onChange.accept(s.toString()); }
        });
        return e;
    }

    static CheckBox check(Context c, String s, Consumer<Boolean> onChange) {
        CheckBox b = new CheckBox(c);
        b.setText(s);
        b.setTextColor(COL_INK);
        b.setOnCheckedChangeListener((v, on) -> onChange.accept(on));
        return b;
    }

    static RadioGroup radios(Context c, String[] labels, IntConsumer onChange) {
        RadioGroup g = new RadioGroup(c);
        g.setOrientation(RadioGroup.HORIZONTAL);
        for (int i = 0; i < labels.length; i++) {
            RadioButton r = new RadioButton(c);
            r.setText(labels[i]);
            // Button ids start at 1, and the listener maps id back to an index with id - 1.
            r.setId(i + 1);
            g.addView(r);
        }
        // Selects the first option before the listener exists, so the starting choice is not
        // reported.
        g.check(1);
        g.setOnCheckedChangeListener((grp, id) -> onChange.accept(id - 1));
        return g;
    }

    /** Adds a titled slider from 0 to max; the title shows the current value. */
    static SeekBar slider(LinearLayout parent, String title, int max, int value, IntConsumer onChange) {
        Context c = parent.getContext();
        // The title reads "title：value" and is updated on every move.
        TextView t = label(c, title + "：" + value);
        SeekBar s = new SeekBar(c);
        s.setMax(max);
        // The progress is set before the listener is attached, so the starting value is not passed
        // to onChange.
        s.setProgress(value);
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int v, boolean user) {
                t.setText(title + "：" + v);
                onChange.accept(v);
            }
            @Override public void onStartTrackingTouch(SeekBar b) { }
            @Override public void onStopTrackingTouch(SeekBar b) { }
        });
        parent.addView(t);
        parent.addView(s);
        return s;
    }
}

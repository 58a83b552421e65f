/*
 * Serves files from the app's private "outputs" and "updates" folders to other apps as read-only
 * content Uris. The static builders turn a file into a two-segment Uri path. query, openFile and
 * openAssetFile all pass through resolveFile, which maps that path back to a file and rejects
 * other folders, names containing separators or "..", non-apk names under updates, canonical paths
 * that escape the folder, and missing files. insert, delete and update throw.
 */
package com.brasarix.flashtextstickers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * 本地私有文件的只读访问。认证：com.brasarix.flashtextstickers.files 路径：/outputs/<name> /updates/<name>
 */
public class LocalFileProvider extends ContentProvider {
	/**
	 * Both Uri builders use this authority, but resolveFile never checks it; it only looks at the
	 * path.
	 */
	public static final String AUTHORITY = "com.brasarix.flashtextstickers.files";

	private static File baseDir(Context c) {
		// getExternalFilesDir returns null when shared storage is unavailable, and the internal
		// files dir is used instead. The choice is made again on every call.
		File external = c.getExternalFilesDir(null);
		return external != null ? external : c.getFilesDir();
	}

	private static File outputsDir(Context c) {
		return new File(baseDir(c), "outputs");
	}

	private static File updatesDir(Context c) {
		return new File(baseDir(c), "updates");
	}

	/** 为输出文件构造可分享的 Uri */
	public static Uri getUriForFile(Context c, File f) {
		// Only the file's name goes into the Uri and its real parent is ignored, so the file must
		// sit in outputs to resolve later. For example, a.gif becomes path outputs/a.gif. The
		// context is unused.
		return new Uri.Builder()
				.scheme(ContentResolver.SCHEME_CONTENT)
				.authority(AUTHORITY).appendPath("outputs").appendPath(f.getName()).build();
	}

	/** 若你需要分享 updates 里的文件，可用这个 */
	public static Uri getUriForUpdate(Context c, File f) {
		return new Uri.Builder()
				.scheme(ContentResolver.SCHEME_CONTENT)
				.authority(AUTHORITY).appendPath("updates").appendPath(f.getName()).build();
	}

	private File resolveFile(Uri uri) throws FileNotFoundException {
		if (uri == null || getContext() == null)
			throw new FileNotFoundException("bad uri");
		List<String> segs = uri.getPathSegments();
		// Exactly two segments are accepted: outputs/a.gif passes, while outputs/sub/a.gif or a
		// bare outputs are rejected.
		if (segs == null || segs.size() != 2)
			throw new FileNotFoundException("unsupported path");

		String dirType = segs.get(0);
		File parent;
		if ("outputs".equals(dirType)) parent = outputsDir(getContext());
		else if ("updates".equals(dirType)) parent = updatesDir(getContext());
		else throw new FileNotFoundException("unsupported path");

		// getPathSegments returns decoded segments, so an encoded slash reaches this name as a
		// real "/" and is caught by the check below.
		String name = segs.get(1);
		// 防目录穿越
		if (name.contains("/") || name.contains("\\") || name.contains(".."))
			throw new FileNotFoundException("bad name");

		if ("updates".equals(dirType) && !name.toLowerCase().endsWith(".apk"))
			throw new FileNotFoundException("only apk allowed in updates");

		File f = new File(parent, name);
		try {
			// The trailing separator stops a sibling folder from passing the prefix test. With
			// parent /x/outputs and target /x/outputs2/a, the string "/x/outputs/" is not a prefix
			// of the target.
			String parentCanon = parent.getCanonicalPath() + File.separator;
			String target = f.getCanonicalPath();
			if (!target.startsWith(parentCanon))
				throw new FileNotFoundException("outside dir");
		} catch (IOException e) {
			// Callers see only FileNotFoundException, whether the canonical lookup fails or the
			// path escapes the folder.
			throw new FileNotFoundException(e.getMessage());
		}

		// Directories are rejected as well as absent paths.
		if (!f.exists() || !f.isFile())
			throw new FileNotFoundException("missing file");
		return f;
	}

	@Override
	public boolean onCreate() {
		// Nothing is prepared here; folders are resolved on each request.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		try {
			// Any rejection or error in this block makes query return null rather than throw.
			File f = resolveFile(uri);
			// With no projection, the cursor offers the display name and the size.
			if (projection == null)
				projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
			String[] cols = new String[projection.length];
			Object[] vals = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				String col = projection[i];
				cols[i] = col;
				// Requested columns other than name and size are returned with null values.
				if (OpenableColumns.DISPLAY_NAME.equals(col)) vals[i] = f.getName();
				else if (OpenableColumns.SIZE.equals(col)) vals[i] = f.length();
				else vals[i] = null;
			}
			// The cursor has one row, describing the single resolved file.
			MatrixCursor mc = new MatrixCursor(cols, 1);
			mc.addRow(vals);
			return mc;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getType(Uri uri) {
		String seg = uri != null ? uri.getLastPathSegment() : "";
		if (seg == null) return "*/*";
		String n = seg.toLowerCase();
		if (n.endsWith(".gif")) return "image/gif";
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".mp4")) return "video/mp4";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
		return "*/*";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File f = resolveFile(uri);
		// The requested mode is ignored, and the file is always opened read-only.
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		ParcelFileDescriptor pfd = openFile(uri, mode);
		// UNKNOWN_LENGTH with offset 0 exposes the whole file from its start.
		return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
	}

	// 只读：下面方法全部不支持
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Rejected, like delete and update, because the provider only reads.
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}
}

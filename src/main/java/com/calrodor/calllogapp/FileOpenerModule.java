package com.calrodor.calllogapp;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

@ReactModule(name = "FileOpener")
public class FileOpenerModule extends ReactContextBaseJavaModule {
    /**
     * One error code for every rejection, including plain I/O and parsing failures, so JavaScript
     * callers can tell failures apart only by the message text.
     */
    private static final String E_INTENT_FAILED = "INTENT_FAILED";
    private static final String EXTERNAL_STORAGE_DOC =
        DocumentsContract.EXTERNAL_STORAGE_PROVIDER_AUTHORITY;

    public FileOpenerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this name, so it has to match the name in the
        // ReactModule annotation.
        return "FileOpener";
    }

    /**
     * Returns the absolute path of the app-scoped external files directory
     * (`context.getExternalFilesDir(null)`), or null if it is not available.
     */
    @ReactMethod
    public void getAppExternalFilesDir(Promise promise) {
        try {
            Context context = getReactApplicationContext();
            File dir = context.getExternalFilesDir(null);
            // A missing directory is resolved as null rather than rejected, so callers must
            // null-check the result.
            promise.resolve(dir != null ? dir.getAbsolutePath() : null);
        } catch (Exception e) {
            // getMessage can be null for some exceptions, so toString is used then to keep the
            // rejection message non-empty.
            promise.reject(E_INTENT_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Launches ACTION_VIEW for a single file. `fileUri` accepts either a
     * content:// URI or a "file:///absolute/path"; we re-resolve through
     * FileProvider so we always hand the viewer a shareable URI.
     */
    @ReactMethod
    public void openFile(String fileUri, String mimeType, Promise promise) {
        try {
            if (fileUri == null || fileUri.isEmpty()) {
                promise.reject(E_INTENT_FAILED, "fileUri is null or empty");
                return;
            }

            Uri uri;
            // Content URIs are passed to the viewer unchanged; only file paths go through
            // FileProvider.
            if (fileUri.startsWith("content://")) {
                uri = Uri.parse(fileUri);
            } else {
                String path = fileUri;
                if (path.startsWith("file://")) {
                    path = Uri.parse(path).getPath();
                }
                Context ctx = getReactApplicationContext();
                // The authority must match a FileProvider declared for this package; if the file
                // lies outside that provider's configured paths, getUriForFile throws and the call
                // rejects.
                uri = FileProvider.getUriForFile(
                    ctx,
                    ctx.getPackageName() + ".fileprovider",
                    new File(path)
                );
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType != null && !mimeType.isEmpty() ? mimeType : "*/*");
            // The read grant lets the receiving app open the URI; NEW_TASK is needed when the
            // helper falls back to the application context.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // Resolves once the launch call returns; if no app handles the intent, startActivity
            // throws and the call rejects instead.
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(E_INTENT_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Launches ACTION_VIEW for a folder given as a Storage Access Framework
     * tree URI. The tree URI is turned into a document URI with
     * `buildDocumentUriUsingTree` and viewed with mime
     * `vnd.android.document/directory`.
     */
    @ReactMethod
    public void openFolder(String treeUri, Promise promise) {
        try {
            if (treeUri == null || treeUri.isEmpty()) {
                promise.reject(E_INTENT_FAILED, "treeUri is null or empty");
                return;
            }

            Uri tree = Uri.parse(treeUri);
            // Throws for URIs that are not tree URIs, which ends in a rejection.
            String docId = DocumentsContract.getTreeDocumentId(tree);
            // Builds a document URI for the tree's root document, the form a document viewer can
            // open.
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(tree, docId);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(docUri, "vnd.android.document/directory");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(E_INTENT_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Launches a viewer for an absolute filesystem path under /storage/.
     * The path is translated into an external-storage document URI
     * (`content://com.android.externalstorage.documents/document/<volume>:<rel>`)
     * and viewed with mime `vnd.android.document/directory`.
     */
    @ReactMethod
    public void openFolderPath(String absolutePath, Promise promise) {
        try {
            if (absolutePath == null || absolutePath.isEmpty()) {
                promise.reject(E_INTENT_FAILED, "absolutePath is null or empty");
                return;
            }

            // E.g. "/storage/emulated/0/Download/Logs" gives "primary:Download/Logs"; paths
            // outside /storage/ give null.
            String docId = pathToExternalStorageDocId(absolutePath);
            if (docId == null) {
                promise.reject(E_INTENT_FAILED, "not a shared-storage path: " + absolutePath);
                return;
            }

            Uri docUri = DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE_DOC, docId);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(docUri, "vnd.android.document/directory");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(E_INTENT_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Copies a file (content:// or file url/path with '/') into the system
     * Downloads directory so it shows up in the user's file manager.
     * Returns the resulting Uri as a string.
     */
    @ReactMethod
    public void saveToDownloads(String srcUri, String displayName, String mimeType, Promise promise) {
        try {
            if (srcUri == null || srcUri.isEmpty()) {
                promise.reject(E_INTENT_FAILED, "srcUri is null or empty");
                return;
            }
            Context ctx = getReactApplicationContext();
            // Fallback name and mime type are used when the caller passes null or an empty string.
            String name = displayName != null && !displayName.isEmpty() ? displayName : "bpk_file.bin";
            String mime = mimeType != null && !mimeType.isEmpty() ? mimeType : "application/octet-stream";

            Uri src;
            if (srcUri.startsWith("content://")) {
                src = Uri.parse(srcUri);
            } else {
                String path = srcUri;
                if (path.startsWith("file://")) {
                    path = Uri.parse(path).getPath();
                }
                src = Uri.fromFile(new File(path));
            }

            // From Android 10 the file goes through the MediaStore Downloads collection; older
            // versions write straight into the public Downloads directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = ctx.getContentResolver();
                // Remove any existing Downloads entries with the same name
                // before inserting the new one.
                Cursor existing = null;
                try {
                    // Every row in the Downloads collection whose display name equals the new name
                    // is deleted, so repeated saves replace earlier copies instead of
                    // accumulating.
                    existing = resolver.query(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.MediaColumns._ID },
                        MediaStore.MediaColumns.DISPLAY_NAME + " = ?",
                        new String[] { name },
                        null
                    );
                    if (existing != null) {
                        while (existing.moveToNext()) {
                            // Column 0 is _ID because the projection holds only that column.
                            long id = existing.getLong(0);
                            Uri stale = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                            resolver.delete(stale, null, null);
                        }
                    }
                } finally {
                    // Closed in finally so the cursor is released even if a delete throws.
                    if (existing != null) existing.close();
                }

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                // IS_PENDING=1 keeps the entry hidden from other apps while its bytes are being
                // written; it is cleared only after the copy succeeds.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                // insert can return null instead of throwing, so that case is rejected explicitly.
                Uri out = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (out == null) {
                    promise.reject(E_INTENT_FAILED, "MediaStore insert failed");
                    return;
                }

                try (InputStream in = resolver.openInputStream(src);
                     OutputStream os = resolver.openOutputStream(out)) {
                    copyStream(in, os);
                } catch (Exception e) {
                    // The pending entry would stay behind empty or partial.
                    resolver.delete(out, null, null);
                    // Rethrowing sends the failure to the outer catch, which rejects the promise.
                    throw e;
                }

                ContentValues update = new ContentValues();
                update.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Runs after try-with-resources has closed both streams, so the entry is published
                // only when fully written.
                resolver.update(out, update, null, null);

                promise.resolve(out.toString());
            } else {
                File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // The mkdirs result is ignored; if the directory cannot be made, opening the
                // FileOutputStream fails and the call rejects.
                if (!downloads.exists()) downloads.mkdirs();
                File out = new File(downloads, name);
                if (out.exists()) out.delete();

                try (InputStream in = ctx.getContentResolver().openInputStream(src);
                     OutputStream os = new FileOutputStream(out)) {
                    copyStream(in, os);
                }
                promise.resolve(Uri.fromFile(out).toString());
            }
        } catch (Exception e) {
            promise.reject(E_INTENT_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Ensures a directory exists at the given file path (creating parents if
     * needed). Resolves with whether the path is a directory.
     */
    @ReactMethod
    public void ensureDirectory(String directoryPath, Promise promise) {
        try {
            if (directoryPath == null || directoryPath.isEmpty()) {
                promise.reject(E_INTENT_FAILED, "path is null or empty");
                return;
            }
            String path = directoryPath;
            if (path.startsWith("file://")) path = Uri.parse(path).getPath();
            File dir = new File(path);
            // If the path exists as a regular file, mkdirs is skipped and the call resolves false
            // rather than rejecting.
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    promise.reject(E_INTENT_FAILED, "mkdirs failed: " + path);
                    return;
                }
            }
            promise.resolve(dir.isDirectory());
        } catch (Exception e) {
            promise.reject(E_INTENT_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Writes either raw text or a base64-encoded buffer to a target path.
     * Returns the final file:// URI string.
     */
    @ReactMethod
    public void writeFile(String targetPath, String data, String encoding, Promise promise) {
        try {
            if (targetPath == null || targetPath.isEmpty()) {
                promise.reject(E_INTENT_FAILED, "path is null or empty");
                return;
            }
            String path = targetPath;
            if (path.startsWith("file://")) path = Uri.parse(path).getPath();
            File out = new File(path);
            File parent = out.getParentFile();
            if (parent != null && !parent.exists()) {
                if (!parent.mkdirs()) {
                    promise.reject(E_INTENT_FAILED, "mkdirs failed: " + parent);
                    return;
                }
            }
            // FileOutputStream truncates on its own, so this delete only matters when the old file
            // cannot simply be overwritten.
            if (out.exists()) out.delete();

            try (OutputStream os = new FileOutputStream(out)) {
                // The comparison is case-sensitive: any other value, including null or "BASE64",
                // writes the data as UTF-8 text.
                if ("base64".equals(encoding)) {
                    byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                    os.write(bytes);
                } else {
                    // Null text data produces an empty file rather than a rejection.
                    String text = data == null ? "" : data;
                    os.write(text.getBytes("UTF-8"));
                }
            }

            promise.resolve("file://" + out.getAbsolutePath());
        } catch (Exception e) {
            promise.reject(E_INTENT_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Copies one file path to another. Both paths may be either absolute or
     * file:// URIs. The destination directory is created if needed.
     * Returns the final destination path with file:// prefix.
     */
    @ReactMethod
    public void copyFile(String srcPath, String destPath, Promise promise) {
        try {
            String src = srcPath;
            String dst = destPath;
            // A null srcPath or destPath throws here and is reported through the catch as a
            // rejection.
            if (src.startsWith("file://")) src = Uri.parse(src).getPath();
            if (dst.startsWith("file://")) dst = Uri.parse(dst).getPath();

            File inFile = new File(src);
            if (!inFile.exists()) {
                promise.reject(E_INTENT_FAILED, "source not found: " + src);
                return;
            }

            File outFile = new File(dst);
            File parent = outFile.getParentFile();
            if (parent != null && !parent.exists()) {
                if (!parent.mkdirs()) {
                    promise.reject(E_INTENT_FAILED, "mkdirs failed: " + parent);
                    return;
                }
            }
            // The same file as source and destination is already in place: deleting it first
            // would lose it.
            if (inFile.getCanonicalFile().equals(outFile.getCanonicalFile())) {
                // Resolves with the destination URI without copying, matching the result a real
                // copy would give.
                promise.resolve(Uri.fromFile(outFile).toString());
                return;
            }
            // Leftover destination content is removed before the new bytes are written.
            if (outFile.exists()) outFile.delete();

            try (FileInputStream in = new FileInputStream(inFile);
                 FileOutputStream os = new FileOutputStream(outFile)) {
                copyStream(in, os);
            }

            promise.resolve(Uri.fromFile(outFile).toString());
        } catch (Exception e) {
            promise.reject(E_INTENT_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Rejects null streams with an exception, because ContentResolver.openInputStream can return
     * null, which the callers do not check.
     */
    private static void copyStream(InputStream in, OutputStream out) throws Exception {
        if (in == null || out == null) throw new Exception("stream is null");
        // 64 KiB chunks, so large files are copied without loading them whole into memory.
        byte[] buffer = new byte[65536];
        int n;
        // read returns -1 at end of stream, which ends the loop; each chunk is written with its
        // actual length n.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        // Only flushes; the callers' try-with-resources blocks close both streams.
        out.flush();
    }

    /**
     * Maps an absolute filesystem path under /storage/ to an external-storage
     * document id (`<volume>:<relative-path>`, or just `<volume>` for the
     * volume root). The volume id is `primary` for `/storage/emulated/0`,
     * otherwise the first path segment after `/storage/`. Returns null for
     * paths outside /storage/ or without a volume segment.
     */
    private static String pathToExternalStorageDocId(String path) {
        String volume;
        String rel;
        // The primary emulated volume is mapped to the id "primary"; e.g.
        // "/storage/emulated/0/DCIM" gives "primary:DCIM" and "/storage/emulated/0" gives just
        // "primary".
        if (path.startsWith("/storage/emulated/0")) {
            volume = "primary";
            rel = path.substring("/storage/emulated/0".length());
        } else if (path.startsWith("/storage/")) {
            // E.g. "/storage/ABCD-1234/Music/a" leaves rest "ABCD-1234/Music/a", giving volume
            // "ABCD-1234" and rel "/Music/a".
            String rest = path.substring("/storage/".length());
            int slash = rest.indexOf('/');
            // With no slash after the volume (e.g. "/storage/ABCD-1234") or an empty first segment
            // ("/storage//x"), there is no volume to map, so null is returned.
            if (slash <= 0) return null;
            volume = rest.substring(0, slash);
            rel = rest.substring(slash);
        } else {
            return null;
        }
        while (rel.startsWith("/")) rel = rel.substring(1);
        // Leading slashes are stripped so the id never reads "volume:/path"; an empty remainder
        // yields the bare volume id for the volume root.
        return rel.isEmpty() ? volume : volume + ":" + rel;
    }

    /**
     * Launches through the current Activity when one is attached, otherwise through the
     * application context.
     */
    private void startActivity(Intent intent) {
        Context ctx = getReactApplicationContext();
        Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            // Starting from a non-Activity context requires NEW_TASK, so it is added here rather
            // than relying on the callers having set it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
    }
}

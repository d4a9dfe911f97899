/*
 * Drives the FileOpener, ApkInstaller and ConferenceMedia modules the way JavaScript would,
 * through the Js harness. setUp starts React and fetches FileOpener, and tearDown invalidates
 * every native module. DeviceMediaStore is a ContentProvider over an in-memory SQLite table, with
 * one file per row in a cache folder; the downloads test registers it under the MediaStore
 * authority, so the module's resolver calls land there. Two reflection helpers reach Robolectric's
 * SystemUi to give the window real status and navigation bar insets.
 */
package com.calrodor.calllogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** FileOpener, ApkInstaller and ConferenceMedia as JavaScript calls them. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

  /** The device's MediaStore: rows in SQLite, each entry's bytes in a file of its own. */
  public static class DeviceMediaStore extends ContentProvider {
    /**
     * SQLiteDatabase.create(null) opens an in-memory database, so rows last only as long as this
     * provider instance.
     */
    private SQLiteDatabase db;
    private File dir;

    @Override
    public boolean onCreate() {
      db = SQLiteDatabase.create(null);
      // These columns are the ones the downloads test reads back.
      db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, relative_path TEXT, is_pending INTEGER)");
      // The bytes for row id N live in the file named N inside this folder.
      dir = new File(getContext().getCacheDir(), "media");
      dir.mkdirs();
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      // The URI is ignored: every query reads the one table, whatever collection it names.
      return db.query("files", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      // The new row id is appended to the collection URI. For example, the first insert into the
      // downloads URI returns that URI followed by "/1".
      return Uri.withAppendedPath(uri, String.valueOf(db.insert("files", null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      // The selection is ignored; the row is always the id in the URI's last segment, so only item
      // URIs update anything.
      return db.update("files", values, "_id = ?", new String[] {uri.getLastPathSegment()});
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      // Both the row and its byte file are removed, chosen by the id in the last segment.
      new File(dir, uri.getLastPathSegment()).delete();
      return db.delete("files", "_id = ?", new String[] {uri.getLastPathSegment()});
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // parseMode turns the mode string into flags, so a write mode such as "w" creates the file
      // for a freshly inserted row.
      return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return null; }
  }

  private Application app;
  private FileOpenerModule files;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    Js.start();
    files = Js.module("FileOpener");
  }

  @After
  public void tearDown() {
    Js.stop();
  }

  /**
   * This consumes the next intent started by the current activity, so each call returns a
   * different one.
   */
  private Intent lastViewed() {
    return shadowOf(Js.activity.get()).getNextStartedActivity();
  }

  @Test
  public void writesCopiesAndMakesFilesAndFolders() throws Exception {
    assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), Js.call(p -> files.getAppExternalFilesDir(p)).value);

    File text = new File(app.getFilesDir(), "a/b/note.txt");
    assertEquals("file://" + text.getAbsolutePath(),
        Js.call(p -> files.writeFile("file://" + text.getAbsolutePath(), "Привет", "utf8", p)).value);
    assertEquals("Привет", Files.readString(text.toPath()));
    File bin = new File(app.getCacheDir(), "c/data.bin");
    String encoded = Base64.encodeToString(new byte[] {0, 1, 2, (byte) 255}, Base64.DEFAULT);
    // Given a bare path and base64 encoding, writeFile decodes the text to the four original
    // bytes.
    Js.call(p -> files.writeFile(bin.getAbsolutePath(), encoded, "base64", p));
    assertEquals(4, bin.length());

    File copy = new File(app.getFilesDir(), "d/copy.txt");
    assertEquals(Uri.fromFile(copy).toString(),
        Js.call(p -> files.copyFile("file://" + text.getAbsolutePath(), copy.getAbsolutePath(), p)).value);
    assertEquals("Привет", Files.readString(copy.toPath()));
    // Copying a file onto itself must leave its contents intact rather than truncating them.
    assertEquals(Uri.fromFile(copy).toString(), Js.call(p -> files.copyFile(copy.getAbsolutePath(), copy.getAbsolutePath(), p)).value);
    assertEquals("Привет", Files.readString(copy.toPath()));
    Js.Result missing = Js.call(p -> files.copyFile("/no/such.txt", copy.getAbsolutePath(), p));
    assertEquals("INTENT_FAILED", missing.code);
    assertEquals("source not found: /no/such.txt", missing.message);

    File folder = new File(app.getFilesDir(), "e/f");
    assertEquals(true, Js.call(p -> files.ensureDirectory("file://" + folder.getAbsolutePath(), p)).value);
    assertTrue(folder.isDirectory());
    // A path that is an existing regular file resolves false instead of rejecting.
    assertEquals(false, Js.call(p -> files.ensureDirectory(text.getAbsolutePath(), p)).value);
  }

  @Test
  public void savesIntoDownloadsReplacingTheSameName() throws Exception {
    Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    File first = new File(app.getCacheDir(), "report-1.pdf");
    Files.writeString(first.toPath(), "first");
    File second = new File(app.getCacheDir(), "report-2.pdf");
    Files.writeString(second.toPath(), "second");

    String one = (String) Js.call(p -> files.saveToDownloads(first.getAbsolutePath(), "report.pdf", "application/pdf", p)).value;
    String two = (String) Js.call(p -> files.saveToDownloads("file://" + second.getAbsolutePath(), "report.pdf", null, p)).value;
    try (Cursor c = app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
        new String[] {"_id", "mime_type", "relative_path", "is_pending"}, "_display_name = ?", new String[] {"report.pdf"}, null)) {
      // Only one row is left, and it is the second save's id, so the earlier entry with the same
      // name was replaced.
      assertEquals(1, c.getCount());
      c.moveToFirst();
      assertEquals(Uri.parse(two).getLastPathSegment(), c.getString(0));
      // A null MIME type is stored as application/octet-stream.
      assertEquals("application/octet-stream", c.getString(1));
      assertEquals("Download", c.getString(2));
      // is_pending is back to 0 once the bytes are written.
      assertEquals(0, c.getInt(3));
    }
    assertEquals("second", new String(app.getContentResolver().openInputStream(Uri.parse(two)).readAllBytes(), StandardCharsets.UTF_8));
  }

  @Test
  public void opensFilesAndFoldersInViewers() throws Exception {
    File pdf = new File(app.getFilesDir(), "docs/report.pdf");
    pdf.getParentFile().mkdirs();
    Files.writeString(pdf.toPath(), "%PDF");
    // A file under the files dir is shared as a FileProvider content URI with a read grant, its
    // path mapped under the "files" segment.
    assertEquals(true, Js.call(p -> files.openFile("file://" + pdf.getAbsolutePath(), "application/pdf", p)).value);
    Intent view = lastViewed();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("content://com.calrodor.calllogapp.fileprovider/files/docs/report.pdf", view.getDataString());
    assertEquals("application/pdf", view.getType());
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    assertEquals(true, Js.call(p -> files.openFile("content://media/external/downloads/7", "", p)).value);
    view = lastViewed();
    assertEquals("content://media/external/downloads/7", view.getDataString());
    assertEquals("*/*", view.getType());
    // An empty path rejects with INTENT_FAILED.
    assertEquals("INTENT_FAILED", Js.call(p -> files.openFile("", null, p)).code);

    String tree = "content://com.android.externalstorage.documents/tree/primary%3ADocuments";
    assertEquals(true, Js.call(p -> files.openFolder(tree, p)).value);
    view = lastViewed();
    // A tree URI is opened as its root document: the tree's own document id is appended after
    // "/document/".
    assertEquals(tree + "/document/primary%3ADocuments", view.getDataString());
    assertEquals("vnd.android.document/directory", view.getType());

    assertEquals(true, Js.call(p -> files.openFolderPath("/storage/emulated/0/Download", p)).value);
    // The primary shared-storage path maps to an external storage document whose id is
    // "primary:Download", with the colon encoded as %3A.
    assertEquals("content://com.android.externalstorage.documents/document/primary%3ADownload", lastViewed().getDataString());
    // A path outside /storage/emulated/0 rejects with this message.
    Js.Result outside = Js.call(p -> files.openFolderPath("/data/local/tmp", p));
    assertEquals("not a shared-storage path: /data/local/tmp", outside.message);
  }

  @Test
  public void installsApksThroughTheViewerOrAnInstallSession() throws Exception {
    ApkInstallerModule installer = Js.module("ApkInstaller");
    // update.apk holds four bytes and update.zip only two; installApk turns the zip down as
    // NOT_APK.
    File apk = new File(app.getCacheDir(), "update.apk");
    Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
    File zip = new File(app.getCacheDir(), "update.zip");
    Files.write(zip.toPath(), new byte[] {'P', 'K'});

    assertEquals("FILE_NOT_FOUND", Js.call(p -> installer.installApk("/no/such.apk", p)).code);
    assertEquals("NOT_APK", Js.call(p -> installer.installApk(zip.getAbsolutePath(), p)).code);
    assertEquals(true, Js.call(p -> installer.installApk(apk.getAbsolutePath(), p)).value);
    Intent view = lastViewed();
    // A cache file is shared through FileProvider under the "cache" segment.
    assertEquals("content://com.calrodor.calllogapp.fileprovider/cache/update.apk", view.getDataString());
    assertEquals("application/vnd.android.package-archive", view.getType());

    // The silent path opens exactly one PackageInstaller session, owned by this app.
    assertEquals(true, Js.call(p -> installer.installApkSilent(apk.getAbsolutePath(), p)).value);
    PackageInstaller packageInstaller = app.getPackageManager().getPackageInstaller();
    List<PackageInstaller.SessionInfo> sessions = packageInstaller.getAllSessions();
    assertEquals(1, sessions.size());
    assertEquals(app.getPackageName(), sessions.get(0).getAppPackageName());
    // The system reports the committed session to ApkInstallResultReceiver.
    shadowOf(packageInstaller).setSessionSucceeds(sessions.get(0).getSessionId());
    // The session's success is only broadcast once the main looper runs.
    Js.idle();
    Intent result = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
    assertEquals(ApkInstallResultReceiver.class.getName(), result.getComponent().getClassName());
    assertEquals("com.calrodor.calllogapp.APK_INSTALL_RESULT", result.getAction());

    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // STATUS_PENDING_USER_ACTION makes the receiver start the confirmation intent carried in
    // EXTRA_INTENT.
    new ApkInstallResultReceiver().onReceive(app, new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirm));
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
    // FLAG_ACTIVITY_NEW_TASK is required because a receiver starts the intent from a non-activity
    // context.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    // canInstallApk follows the REQUEST_INSTALL_PACKAGES grant: false before it, true after.
    assertEquals(false, Js.call(p -> installer.canInstallApk(p)).value);
    shadowOf(app).grantPermissions(Manifest.permission.REQUEST_INSTALL_PACKAGES);
    assertEquals(true, Js.call(p -> installer.canInstallApk(p)).value);
  }

  @Test
  public void safeAreaInsetsOfTheCurrentActivity() throws Exception {
    // A device with a status bar and three-button navigation (Robolectric's SystemUi, not public).
    Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
    Object display = call(systemUi, null, "systemUiForDefaultDisplay");
    call(systemUi, display, "setBehavior", constant(systemUi, "STANDARD_STATUS_BAR"),
        constant(systemUi, "THREE_BUTTON_NAVIGATION"));
    // The old activity is paused and stopped, and a new one is built so its window is laid out
    // under the new bars. Js.activity is replaced so the module sees the new activity.
    Js.activity.pause().stop();
    Js.activity = Robolectric.buildActivity(MainActivity.class).setup();
    ConferenceMediaModule media = Js.module("ConferenceMedia");
    android.view.WindowInsets insets = Js.activity.get().getWindow().getDecorView().getRootWindowInsets();
    int top = insets.getInsets(android.view.WindowInsets.Type.statusBars()).top;
    int bottom = insets.getInsets(android.view.WindowInsets.Type.navigationBars()).bottom;
    // Both insets must be nonzero, or the equality checks below would also pass on a module that
    // always answers 0.
    assertTrue(top > 0 && bottom > 0);
    assertEquals(top, Js.call(p -> media.getTopSafeInset(p)).value);
    assertEquals(bottom, Js.call(p -> media.getBottomSafeInset(p)).value);
    Js.activity.pause();
    // With the activity paused, the top inset is reported as 0.
    assertEquals(0, Js.call(p -> media.getTopSafeInset(p)).value);
  }

  /**
   * Reads a public static field of the given class, such as a SystemUi behavior constant.
   */
  private static Object constant(Class<?> type, String name) throws Exception {
    java.lang.reflect.Field f = type.getField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  /**
   * Invokes the first public method with this name and argument count. Overloads with the same
   * count are not told apart, and getMethods has no fixed order.
   */
  private static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
    for (java.lang.reflect.Method m : type.getMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }
}

/*
 * Tests CallLogModule's loadAll, loadByNumber and loadByType against a fake call log provider
 * registered under CallLog.AUTHORITY. setUp pins the default time zone to UTC, seeds five calls of
 * different types at fixed offsets from one reference instant, then starts the app and takes the
 * module; tearDown stops the app and restores the previous zone. The static unavailable flag makes
 * the provider answer queries with a null cursor, which each loader must reject as CURSOR_NULL.
 */
package com.calrodor.calllogapp;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** The CallLog module over the device's call log. */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {
  /** The device's call log provider: a SQLite table queried as the system does. */
  public static class DeviceCallLog extends ContentProvider {
    /**
     * Static so a test can flip it without a provider reference; setUp resets it to false so one
     * test's setting does not carry over.
     */
    static volatile boolean unavailable;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
      // A null path gives an in-memory database, so each provider instance starts with an empty
      // table.
      db = SQLiteDatabase.create(null);
      // Holds only the columns the tests insert.
      db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER, duration INTEGER)");
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      // Projection, selection, arguments and sort order pass through unchanged, so filtering and
      // order come from the module's own query.
      return unavailable ? null : db.query("calls", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      // Answers with the content URI plus the new row id, as a real provider does.
      return Uri.withAppendedPath(uri, String.valueOf(db.insert("calls", null, values)));
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  private static final long DAY = 86_400_000L;
  private static final long DEC_16_10_00 = 1797415200000L; // 2026-12-16 10:00 UTC
  private TimeZone zone;
  private CallLogModule log;

  @Before
  public void setUp() {
    zone = TimeZone.getDefault();
    // Pinned to UTC so the formatted dates and times in the expected rows do not depend on the
    // machine's zone.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    DeviceCallLog.unavailable = false;
    Robolectric.setupContentProvider(DeviceCallLog.class, CallLog.AUTHORITY);
    // Seeded out of date order: by date the newest is the 45 s incoming call at 10:00, then the
    // outgoing call one day and 30 minutes earlier at 09:30, then missed, rejected and
    // answered-externally two, three and four days back.
    call("+375291111111", CallLog.Calls.MISSED_TYPE, DEC_16_10_00 - 2 * DAY, 0);
    call("+375291111111", CallLog.Calls.INCOMING_TYPE, DEC_16_10_00, 45);
    call("+375292222222", CallLog.Calls.OUTGOING_TYPE, DEC_16_10_00 - DAY - 30 * 60_000, 125);
    call("+375293333333", CallLog.Calls.REJECTED_TYPE, DEC_16_10_00 - 3 * DAY, 0);
    call("+375294444444", CallLog.Calls.ANSWERED_EXTERNALLY_TYPE, DEC_16_10_00 - 4 * DAY, 7);
    Js.start();
    log = Js.module("CallLog");
  }

  @After
  public void tearDown() {
    Js.stop();
    TimeZone.setDefault(zone);
  }

  private static void call(String number, int type, long date, long duration) {
    ContentValues v = new ContentValues();
    v.put(CallLog.Calls.NUMBER, number);
    v.put(CallLog.Calls.TYPE, type);
    v.put(CallLog.Calls.DATE, date);
    v.put(CallLog.Calls.DURATION, duration);
    RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
  }

  private static String row(Object record) {
    Map<?, ?> m = (Map<?, ?>) record;
    // Flattens one formatted record into one string so each row is checked in a single assertion.
    return m.get("id") + " " + m.get("phoneNumber") + " " + m.get("date") + " " + m.get("startTime") + "-"
        + m.get("endTime") + " " + m.get("duration") + " " + m.get("type") + " " + m.get("initiator");
  }

  @Test
  public void loadAllFormatsRecordsNewestFirst() {
    List<?> all = (List<?>) Js.call(p -> log.loadAll(p)).value;
    assertEquals(5, all.size());
    // Ids follow the returned newest-first order, not insertion order, and arrive as doubles; a 45
    // s call starting at 10:00 still ends at 10:00.
    assertEquals("1.0 +375291111111 16.12.26 10:00-10:00 45 сек incoming Контрагент", row(all.get(0)));
    // 125 s becomes 2 мин 5 сек and moves the end from 09:30 to 09:32; outgoing calls name Вы as
    // initiator, received ones Контрагент.
    assertEquals("2.0 +375292222222 15.12.26 09:30-09:32 2 мин 5 сек outgoing Вы", row(all.get(1)));
    assertEquals("3.0 +375291111111 14.12.26 10:00-10:00 0 сек missed Контрагент", row(all.get(2)));
    assertEquals("4.0 +375293333333 13.12.26 10:00-10:00 0 сек rejected Контрагент", row(all.get(3)));
    // ANSWERED_EXTERNALLY_TYPE has no label of its own, so it shows type unknown and initiator
    // Неизвестный.
    assertEquals("5.0 +375294444444 12.12.26 10:00-10:00 7 сек unknown Неизвестный", row(all.get(4)));
    // rawTimestamp keeps the provider's millisecond date, converted to a double.
    assertEquals((double) DEC_16_10_00, ((Map<?, ?>) all.get(0)).get("rawTimestamp"));
  }

  @Test
  public void loadByNumberGivesRawRecordsAndLoadByTypeLabelsThem() {
    List<?> byNumber = (List<?>) Js.call(p -> log.loadByNumber("+375291111111", p)).value;
    assertEquals(2, byNumber.size());
    // loadByNumber returns unformatted fields: the type as the int constant, timestamp and
    // duration as doubles, both calls of the number newest first.
    assertEquals(Map.of("phoneNumber", "+375291111111", "type", CallLog.Calls.INCOMING_TYPE,
        "timestamp", (double) DEC_16_10_00, "duration", 45.0), byNumber.get(0));
    assertEquals(CallLog.Calls.MISSED_TYPE, ((Map<?, ?>) byNumber.get(1)).get("type"));

    List<?> outgoing = (List<?>) Js.call(p -> log.loadByType(CallLog.Calls.OUTGOING_TYPE, p)).value;
    assertEquals(1, outgoing.size());
    // loadByType numbers its own result from 1.0, so the outgoing call is 1.0 here but 2.0 in
    // loadAll.
    assertEquals("1.0 +375292222222 15.12.26 09:30-09:32 2 мин 5 сек outgoing Вы", row(outgoing.get(0)));
    List<?> unknown = (List<?>) Js.call(p -> log.loadByType(CallLog.Calls.ANSWERED_EXTERNALLY_TYPE, p)).value;
    assertEquals("1.0 +375294444444 12.12.26 10:00-10:00 7 сек unknown Неизвестный", row(unknown.get(0)));
  }

  @Test
  public void unavailableCallLogRejectsWithCursorNull() {
    // Set after setUp seeded the rows, so the data exists but every loader now gets a null cursor.
    DeviceCallLog.unavailable = true;
    assertEquals("CURSOR_NULL", Js.call(p -> log.loadAll(p)).code);
    assertEquals("CURSOR_NULL", Js.call(p -> log.loadByNumber("+375291111111", p)).code);
    assertEquals("CURSOR_NULL", Js.call(p -> log.loadByType(1, p)).code);
  }
}

/*
 * Reads the device call log through the ContentResolver and returns rows to JavaScript as arrays
 * of maps, resolved or rejected through React Native promises, under the module name "CallLog".
 * loadAll and loadByType build display-ready records: the type code is mapped to a type label and
 * an initiator label, and each record gets a formatted date, start and end times, a
 * minutes/seconds duration text, a 1-based sequence id, a random uuid, and the raw timestamp and
 * duration. loadAll builds each record through processCallRecord and its helpers, while loadByType
 * repeats the same steps inline. loadByNumber returns only the raw number, type code, timestamp
 * and duration. All three sort newest first and reject with CURSOR_NULL for a null cursor or
 * CALL_LOG_ERROR for a thrown exception.
 */
package com.calrodor.calllogapp;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CallLog;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * The registered name matches the string returned by getName, and JavaScript reaches the module by
 * this name.
 */
@ReactModule(name = "CallLog")
public class CallLogModule extends ReactContextBaseJavaModule {
    private static final String TAG = "CallLogModule";
    
    /**
     * The context goes to the superclass, and each load method later reads it back through
     * getReactApplicationContext to obtain the ContentResolver.
     */
    public CallLogModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }
    
    /**
     * This value is the name the bridge exposes to JavaScript, so it must stay equal to the
     * annotation above.
     */
    @Override
    public String getName() {
        return "CallLog";
    }
    
    /**
     * Общие константы для обработки типов звонков
     */
    private static final class CallTypeConstants {
        /**
         * The direction labels go into the "initiator" field. Incoming, missed and rejected calls
         * all get the incoming label, and only outgoing calls get the outgoing one.
         */
        public static final String DIRECTION_INCOMING = "Контрагент";
        public static final String DIRECTION_OUTGOING = "Вы";
        public static final String DIRECTION_UNKNOWN = "Неизвестный";
        
        /**
         * The type labels go into the "type" field of each record built by loadAll and loadByType.
         */
        public static final String TYPE_INCOMING = "incoming";
        public static final String TYPE_OUTGOING = "outgoing";
        public static final String TYPE_MISSED = "missed";
        public static final String TYPE_REJECTED = "rejected";
        public static final String TYPE_UNKNOWN = "unknown";
    }
    
    /**
     * Генерирует уникальный идентификатор
     */
    private String generateUniqueId() {
        // Each call returns a fresh random UUID, so the same call-log row gets a different uuid on
        // every load. Only "id" reflects the row's position in the sorted result.
        return UUID.randomUUID().toString();
    }
    
    /**
     * Тип и направление звонка
     */
    private static class CallTypeInfo {
        /**
         * The direction becomes the "initiator" value of a record, and typeText becomes its "type"
         * value.
         */
        public final String direction;
        public final String typeText;
        
        public CallTypeInfo(String direction, String typeText) {
            this.direction = direction;
            this.typeText = typeText;
        }
    }
    
    /**
     * Определяет тип и направление звонка на основе кода типа
     */
    private CallTypeInfo getCallTypeInfo(int type) {
        // The mapping works from the CallLog type code. For example, MISSED_TYPE gives the
        // incoming direction with "missed". Any code not listed here, such as other
        // platform-defined types, falls to the unknown pair for both fields.
        switch (type) {
            case CallLog.Calls.INCOMING_TYPE:
                return new CallTypeInfo(CallTypeConstants.DIRECTION_INCOMING, CallTypeConstants.TYPE_INCOMING);
            case CallLog.Calls.OUTGOING_TYPE:
                return new CallTypeInfo(CallTypeConstants.DIRECTION_OUTGOING, CallTypeConstants.TYPE_OUTGOING);
            case CallLog.Calls.MISSED_TYPE:
                return new CallTypeInfo(CallTypeConstants.DIRECTION_INCOMING, CallTypeConstants.TYPE_MISSED);
            case CallLog.Calls.REJECTED_TYPE:
                return new CallTypeInfo(CallTypeConstants.DIRECTION_INCOMING, CallTypeConstants.TYPE_REJECTED);
            default:
                return new CallTypeInfo(CallTypeConstants.DIRECTION_UNKNOWN, CallTypeConstants.TYPE_UNKNOWN);
        }
    }
    
    /**
     * Отформатированные дата и время звонка
     */
    private static class FormattedDateTime {
        public final String date;
        public final String startTime;
        public final String endTime;
        
        public FormattedDateTime(String date, String startTime, String endTime) {
            this.date = date;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }
    
    /**
     * Форматирует время и дату звонка
     */
    private FormattedDateTime formatCallDateTime(long timestamp, long duration) {
        // The timestamp is epoch milliseconds. The formatters are created without a locale or time
        // zone, so they use the device defaults, and the same instant can format differently on
        // devices set to different zones.
        Date callDate = new Date(timestamp);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        
        String date = dateFormat.format(callDate);
        String startTime = timeFormat.format(callDate);
        
        // Рассчитываем время окончания звонка
        Date endDate = new Date(timestamp + (duration * 1000));
        // The end time adds the duration in seconds times 1000 to the start. For example, a call
        // starting at 23:58:30 that lasts 125 s ends at 00:00:35, giving startTime "23:58" and
        // endTime "00:00". The date field still shows the start day, and seconds are truncated in
        // both times.
        String endTime = timeFormat.format(endDate);
        
        return new FormattedDateTime(date, startTime, endTime);
    }
    
    /**
     * Форматирует длительность звонка
     */
    private String formatDuration(long durationInSeconds) {
        // Integer division splits the seconds. 125 gives 2 minutes and 5 seconds, producing "2 мин
        // 5 сек", while 45 gives "45 сек" and 0 gives "0 сек". The minutes part appears only when
        // at least one full minute exists.
        long minutes = durationInSeconds / 60;
        long seconds = durationInSeconds % 60;
        if (minutes > 0) {
            return minutes + " мин " + seconds + " сек";
        } else {
            return seconds + " сек";
        }
    }
    
    /**
     * Обрабатывает данные текущего звонка из курсора
     * @param cursor Курсор с данными звонков
     * @param numberColumn Индекс колонки с номером
     * @param typeColumn Индекс колонки с типом
     * @param dateColumn Индекс колонки с датой
     * @param durationColumn Индекс колонки с длительностью
     * @param recordNumber Номер записи
     * @return WritableMap с данными звонка
     */
    private WritableMap processCallRecord(
            Cursor cursor, 
            int numberColumn, 
            int typeColumn, 
            int dateColumn, 
            int durationColumn,
            int recordNumber) {
        
        // The values are read from the row the cursor currently points at, so the caller must
        // already have advanced the cursor onto a row. The column indexes come from the caller,
        // which looks them up once per query.
        String phoneNumber = cursor.getString(numberColumn);
        int type = cursor.getInt(typeColumn);
        long timestamp = cursor.getLong(dateColumn);
        long durationInSeconds = cursor.getLong(durationColumn);
        
        // Определяем тип и направление звонка
        CallTypeInfo typeInfo = getCallTypeInfo(type);
        
        // Форматируем дату и время
        FormattedDateTime dateTime = formatCallDateTime(timestamp, durationInSeconds);
        
        // Форматируем длительность
        String formattedDuration = formatDuration(durationInSeconds);
        
        // Создаем объект данных звонка
        WritableMap callData = Arguments.createMap();
        // The id is the caller's 1-based counter, stored as a double like the other numeric fields
        // sent across the bridge.
        callData.putDouble("id", recordNumber);
        callData.putString("uuid", generateUniqueId());
        callData.putString("phoneNumber", phoneNumber);
        callData.putString("date", dateTime.date);
        callData.putString("startTime", dateTime.startTime);
        callData.putString("endTime", dateTime.endTime);
        callData.putString("duration", formattedDuration);
        callData.putString("type", typeInfo.typeText);
        callData.putString("initiator", typeInfo.direction);
        
        // Добавляем исходные данные
        callData.putDouble("rawTimestamp", timestamp);
        // The raw epoch milliseconds and seconds are kept alongside the formatted text so
        // JavaScript can sort or recompute without parsing strings.
        callData.putDouble("rawDuration", durationInSeconds);
        
        return callData;
    }
    
    @ReactMethod
    public void loadAll(Promise promise) {
        // The try block covers the query, the column lookups and the iteration. Any exception
        // thrown there, including one from the platform when call-log access is denied, becomes a
        // CALL_LOG_ERROR rejection carrying the exception message.
        try {
            // Получаем ContentResolver
            ContentResolver contentResolver = getReactApplicationContext().getContentResolver();
            
            // Запрос к базе данных звонков
            Cursor cursor = contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                null,
                null,
                null,
                CallLog.Calls.DATE + " DESC"
            );
            
            // A null cursor means the provider could not be queried, and the promise is rejected
            // before any row processing.
            if (cursor == null) {
                promise.reject("CURSOR_NULL", "Failed to access call log");
                return;
            }
            
            // Создаем массив для результатов
            WritableArray resultArray = Arguments.createArray();
            
            // Получаем индексы колонок
            int numberColumn = cursor.getColumnIndex(CallLog.Calls.NUMBER);
            // The indexes are resolved once from the full-column projection (null projection) and
            // reused for every row.
            int typeColumn = cursor.getColumnIndex(CallLog.Calls.TYPE);
            int dateColumn = cursor.getColumnIndex(CallLog.Calls.DATE);
            int durationColumn = cursor.getColumnIndex(CallLog.Calls.DURATION);
            
            // Ограничиваем количество загружаемых записей
            int MAX_RECORDS = 10000;
            // The counter serves both as the cap check and as the id passed to processCallRecord.
            int count = 0;
            
            // Проходим по всем записям
            while (cursor.moveToNext() && count < MAX_RECORDS) {
                // Incrementing before the call makes ids start at 1, so the newest call has id 1.
                count++;
                WritableMap callData = processCallRecord(
                    cursor, 
                    numberColumn, 
                    typeColumn, 
                    dateColumn, 
                    durationColumn,
                    count
                );
                resultArray.pushMap(callData);
            }
            
            // The cursor is closed on the normal path before the array is handed to JavaScript.
            cursor.close();
            promise.resolve(resultArray);
            
        } catch (Exception e) {
            // The promise is settled exactly once: either by the null-cursor rejection, by
            // resolve, or here.
            promise.reject("CALL_LOG_ERROR", e.getMessage());
        }
    }
    
    @ReactMethod
    public void loadByNumber(String phoneNumber, Promise promise) {
        try {
            // The same ContentResolver access path is used as in loadAll, but this method returns
            // a simpler record shape.
            ContentResolver contentResolver = getReactApplicationContext().getContentResolver();
            
            // Условия для поиска по номеру телефона
            String selection = CallLog.Calls.NUMBER + " = ?";
            // The number is bound as a query argument rather than concatenated into the selection.
            // The "=" comparison is exact, so a number stored in a different format, such as with
            // a country prefix, does not match.
            String[] selectionArgs = new String[]{phoneNumber};
            
            // Запрос к базе данных звонков с фильтрацией по номеру
            Cursor cursor = contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                null,
                selection,
                selectionArgs,
                CallLog.Calls.DATE + " DESC"
            );
            
            // Same null-cursor rejection as in loadAll.
            if (cursor == null) {
                promise.reject("CURSOR_NULL", "Failed to access call log");
                return;
            }
            
            // Создаем массив для результатов
            WritableArray resultArray = Arguments.createArray();
            
            // Получаем индексы колонок
            int numberColumn = cursor.getColumnIndex(CallLog.Calls.NUMBER);
            // The indexes are looked up once for the whole loop.
            int typeColumn = cursor.getColumnIndex(CallLog.Calls.TYPE);
            int dateColumn = cursor.getColumnIndex(CallLog.Calls.DATE);
            int durationColumn = cursor.getColumnIndex(CallLog.Calls.DURATION);
            
            // Проходим по всем записям
            while (cursor.moveToNext()) {
                // Unlike loadAll, this loop has no record cap and adds no id, uuid or formatted
                // fields. Each map holds only four raw values.
                WritableMap callData = Arguments.createMap();
                
                // Получаем данные из каждой записи
                String number = cursor.getString(numberColumn);
                int type = cursor.getInt(typeColumn);
                long date = cursor.getLong(dateColumn);
                long duration = cursor.getLong(durationColumn);
                
                // Добавляем данные в WritableMap
                callData.putString("phoneNumber", number);
                // The type is the raw CallLog integer code, not the text label that the other two
                // methods produce.
                callData.putInt("type", type);
                callData.putDouble("timestamp", date);
                // The timestamp is epoch milliseconds and the duration is seconds, both sent as
                // doubles.
                callData.putDouble("duration", duration);
                
                resultArray.pushMap(callData);
            }
            
            cursor.close();
            promise.resolve(resultArray);
            
        } catch (Exception e) {
            promise.reject("CALL_LOG_ERROR", e.getMessage());
        }
    }

    /**
     * The numeric code selects rows with that CallLog type. For example, passing
     * CallLog.Calls.MISSED_TYPE returns only missed calls.
     */
    @ReactMethod
    public void loadByType(Integer callType, Promise promise) {
        try {
            ContentResolver contentResolver = getReactApplicationContext().getContentResolver();
            
            // Условия для поиска по типу звонка
            String selection = CallLog.Calls.TYPE + " = ?";
            // The code is turned into its decimal string for the bound argument. For example, 3
            // becomes "3".
            String[] selectionArgs = new String[]{String.valueOf(callType)};
            
            // Запрос к базе данных звонков с фильтрацией по типу
            Cursor cursor = contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                null,
                selection,
                selectionArgs,
                CallLog.Calls.DATE + " DESC"
            );
            
            // Same null-cursor rejection as in the other load methods.
            if (cursor == null) {
                promise.reject("CURSOR_NULL", "Failed to access call log");
                return;
            }
            
            // Создаем массив для результатов
            WritableArray resultArray = Arguments.createArray();
            
            // Получаем индексы колонок
            int numberColumn = cursor.getColumnIndex(CallLog.Calls.NUMBER);
            // The indexes are resolved once per query.
            int typeColumn = cursor.getColumnIndex(CallLog.Calls.TYPE);
            int dateColumn = cursor.getColumnIndex(CallLog.Calls.DATE);
            int durationColumn = cursor.getColumnIndex(CallLog.Calls.DURATION);
            
            // Ограничиваем количество загружаемых записей
            int MAX_RECORDS = 500;
            int count = 0;
            
            // Проходим по всем записям
            while (cursor.moveToNext() && count < MAX_RECORDS) {
                // Incrementing before building the map gives 1-based ids, matching loadAll.
                count++;
                
                // Получаем данные из каждой записи
                String phoneNumber = cursor.getString(numberColumn);
                int type = cursor.getInt(typeColumn);
                long timestamp = cursor.getLong(dateColumn);
                long durationInSeconds = cursor.getLong(durationColumn);
                
                // Определяем тип и направление звонка
                String typeText = "";
                String direction = "";
                
                // The mapping repeats getCallTypeInfo case for case, so any change to labels or
                // cases has to be made in both places to keep the two methods' output identical.
                switch (type) {
                    case CallLog.Calls.INCOMING_TYPE:
                        typeText = CallTypeConstants.TYPE_INCOMING;
                        direction = CallTypeConstants.DIRECTION_INCOMING;
                        break;
                    case CallLog.Calls.OUTGOING_TYPE:
                        typeText = CallTypeConstants.TYPE_OUTGOING;
                        direction = CallTypeConstants.DIRECTION_OUTGOING;
                        break;
                    case CallLog.Calls.MISSED_TYPE:
                        typeText = CallTypeConstants.TYPE_MISSED;
                        direction = CallTypeConstants.DIRECTION_INCOMING;
                        break;
                    case CallLog.Calls.REJECTED_TYPE:
                        typeText = CallTypeConstants.TYPE_REJECTED;
                        direction = CallTypeConstants.DIRECTION_INCOMING;
                        break;
                    default:
                        typeText = CallTypeConstants.TYPE_UNKNOWN;
                        direction = CallTypeConstants.DIRECTION_UNKNOWN;
                }
                
                // Форматируем дату и время
                Date callDate = new Date(timestamp);
                // Formatting repeats formatCallDateTime, using the device default zone and
                // truncating start and end times to minutes.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                
                String formattedDate = dateFormat.format(callDate);
                String startTime = timeFormat.format(callDate);
                
                // Рассчитываем время окончания звонка
                Date endDate = new Date(timestamp + (durationInSeconds * 1000));
                String endTime = timeFormat.format(endDate);
                
                // Форматируем длительность для отображения
                String formattedDuration = "";
                // This branch gives the same text as formatDuration. For example, 0 gives "0 сек",
                // 59 gives "59 сек" and 60 gives "1 мин 0 сек".
                if (durationInSeconds == 0) {
                    formattedDuration = "0 сек";
                } else if (durationInSeconds < 60) {
                    formattedDuration = durationInSeconds + " сек";
                } else {
                    long minutes = durationInSeconds / 60;
                    long seconds = durationInSeconds % 60;
                    formattedDuration = minutes + " мин " + seconds + " сек";
                }
                
                // Создаем объект данных звонка
                WritableMap callData = Arguments.createMap();
                // The map keys and value kinds match processCallRecord, so JavaScript can treat
                // results from loadAll and loadByType the same way.
                callData.putDouble("id", count);
                callData.putString("uuid", generateUniqueId()); 
                callData.putString("phoneNumber", phoneNumber);
                callData.putString("date", formattedDate);
                callData.putString("startTime", startTime);
                callData.putString("endTime", endTime);
                callData.putString("duration", formattedDuration);
                callData.putString("type", typeText);
                callData.putString("initiator", direction);
                
                // Добавляем исходные данные
                callData.putDouble("rawTimestamp", timestamp);
                callData.putDouble("rawDuration", durationInSeconds);
                
                resultArray.pushMap(callData);
            }
            
            // The cursor is closed before resolving, as in the other methods.
            cursor.close();
            promise.resolve(resultArray);
            
        } catch (Exception e) {
            // Exceptions during the query or the loop reject with the exception's message.
            promise.reject("CALL_LOG_ERROR", e.getMessage());
        }
    }
}

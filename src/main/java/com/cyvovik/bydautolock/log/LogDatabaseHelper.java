/*
 * Stores tagged log lines in one SQLite table and reads them back newest first, through a single
 * process-wide helper obtained from getInstance. Each insert stamps the current time, then trims
 * the table back to 4000 rows once it holds more than 5000. The public data methods are
 * synchronized on the helper, so inserts with their trim, reads and clears from different threads
 * run one at a time. Readers get LogEntry objects built from each row.
 */
package com.cyvovik.bydautolock.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class LogDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "byd_autolock_logs.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_LOGS = "logs";

    private static final String KEY_ID = "id";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_TAG = "tag";
    private static final String KEY_MESSAGE = "message";

    /**
     * The one shared helper, created lazily by getInstance and then kept in this static field for
     * every later call.
     */
    private static LogDatabaseHelper instance;

    public static synchronized LogDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, so the static instance does
            // not hold on to an Activity or Service.
            instance = new LogDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private LogDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_LOGS_TABLE = "CREATE TABLE " + TABLE_LOGS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_TIMESTAMP + " INTEGER,"
                + KEY_TAG + " TEXT,"
                + KEY_MESSAGE + " TEXT"
                + ")";
        db.execSQL(CREATE_LOGS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and rebuilds it, so stored logs do not survive an
        // upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGS);
        onCreate(db);
    }

    public synchronized void insertLog(String tag, String message) {
        // Opens or creates the database file on first use, which runs onCreate if the table does
        // not exist yet.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TIMESTAMP, System.currentTimeMillis());
        values.put(KEY_TAG, tag);
        values.put(KEY_MESSAGE, message);

        db.insert(TABLE_LOGS, null, values);

        // 控制表容量，每次查询总数，若超过 5000 条，删除最旧的记录直至剩余 4000 条
        String countQuery = "SELECT COUNT(*) FROM " + TABLE_LOGS;
        // The count runs after every insert on the same connection, so it includes the row just
        // added.
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }

        if (count > 5000) {
            // Example: at 5001 rows deleteCount is (5001 - 5000) + 1000 = 1001, leaving 4000; any
            // count above 5000 is brought back to 4000.
            int deleteCount = (count - 5000) + 1000;
            // AUTOINCREMENT ids only grow, so the lowest ids are the oldest rows and ascending
            // order picks them first.
            String deleteQuery = "DELETE FROM " + TABLE_LOGS + " WHERE " + KEY_ID + " IN (SELECT " + KEY_ID + " FROM " + TABLE_LOGS + " ORDER BY " + KEY_ID + " ASC LIMIT " + deleteCount + ")";
            db.execSQL(deleteQuery);
        }
    }

    public synchronized List<LogEntry> getAllLogs() {
        // -1 falls into the no-limit branch below and returns every row.
        return getAllLogs(-1);
    }

    public synchronized List<LogEntry> getAllLogs(int limit) {
        List<LogEntry> logList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Zero or a negative limit becomes a null LIMIT and returns all rows; a limit of 50
        // becomes the clause value "50".
        String limitStr = (limit > 0) ? String.valueOf(limit) : null;
        // 按时间降序排列（最新的在前）
        Cursor cursor = db.query(TABLE_LOGS, null, null, null, null, null, KEY_TIMESTAMP + " DESC", limitStr);

        if (cursor != null) {
            // Column positions are looked up once before the loop rather than for every row.
            int idIndex = cursor.getColumnIndex(KEY_ID);
            int timestampIndex = cursor.getColumnIndex(KEY_TIMESTAMP);
            int tagIndex = cursor.getColumnIndex(KEY_TAG);
            int messageIndex = cursor.getColumnIndex(KEY_MESSAGE);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIndex);
                long timestamp = cursor.getLong(timestampIndex);
                String tag = cursor.getString(tagIndex);
                String message = cursor.getString(messageIndex);

                logList.add(new LogEntry(id, timestamp, tag, message));
            }
            cursor.close();
        }
        return logList;
    }

    public synchronized void clearLogs() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row but keeps the table, so later inserts need no re-creation.
        db.delete(TABLE_LOGS, null, null);
    }
}

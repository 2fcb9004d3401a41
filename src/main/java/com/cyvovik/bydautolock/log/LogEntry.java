/*
 * One stored log line as read back from the log table: its row id, the time it was written in
 * epoch milliseconds, its tag and its message. Immutable; built by LogDatabaseHelper and read by
 * the log viewer and the diagnostic report.
 */
package com.cyvovik.bydautolock.log;

public class LogEntry {

    private final long id;
    private final long timestamp;
    private final String tag;
    private final String message;

    public LogEntry(long id, long timestamp, String tag, String message) {
        this.id = id;
        this.timestamp = timestamp;
        this.tag = tag;
        this.message = message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTag() {
        return tag;
    }

    public String getMessage() {
        return message;
    }
}

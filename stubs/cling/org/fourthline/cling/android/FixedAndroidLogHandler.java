/*
 * Stand-in for the UPnP library's log bridge (the library is served by no registry here): a
 * java.util.logging handler that writes each record to android.util.Log.
 */
package org.fourthline.cling.android;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class FixedAndroidLogHandler extends Handler {

    @Override
    public void publish(LogRecord record) {
        String name = record.getLoggerName() == null ? "upnp" : record.getLoggerName();
        String tag = name.substring(name.lastIndexOf('.') + 1);
        int level = record.getLevel().intValue();
        int priority = level >= Level.SEVERE.intValue() ? Log.ERROR
                : level >= Level.WARNING.intValue() ? Log.WARN
                : level >= Level.INFO.intValue() ? Log.INFO
                : Log.DEBUG;
        String message = record.getMessage();
        if (record.getThrown() != null) {
            message += "\n" + Log.getStackTraceString(record.getThrown());
        }
        Log.println(priority, tag, message);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}

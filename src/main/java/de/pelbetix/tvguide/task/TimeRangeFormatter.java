/*
 * Formats a programme's start as a German weekday, day, month and time, and appends only the
 * stop's time. A programme running past midnight therefore shows no second day. Both formatters
 * use the default time zone.
 */
package de.pelbetix.tvguide.task;

import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a programme's day with its start and stop times, as in "Montag, 14.12. 20:15 - 21:45".
 * SimpleDateFormat is not thread-safe; this is only called on the main thread.
 */
public final class TimeRangeFormatter {

    /**
     * Locale.GERMANY gives German day names whatever the device language is.
     */
    private static final SimpleDateFormat START_FORMAT = new SimpleDateFormat("EEEE, dd.MM. HH:mm", Locale.GERMANY);
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.GERMANY);

    private TimeRangeFormatter() {
    }

    public static void setTimeRange(TextView view, Date start, Date stop) {
        view.setText(START_FORMAT.format(start) + " - " + TIME_FORMAT.format(stop));
    }
}

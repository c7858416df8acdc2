/*
 * Converts Dates to epoch milliseconds and back; null becomes 0.
 */
package de.pelbetix.tvguide.api.persistance;

import java.util.Date;

public class DateConverter {

    public long toMillis(Date date) {
        return date == null ? 0 : date.getTime();
    }

    public Date toDate(long millis) {
        return new Date(millis);
    }
}

/*
 * Time helpers counting whole seconds since the epoch as int: the current time, and the start of
 * today in the default time zone plus a number of hours.
 */
package game.notification;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LocalNotificationUtils {

    private static final int ONE_HOUR_SECONDS = 60 * 60;

    /**
     * Builds today's date as a day-month-year string at 00:00:00 and parses it back; if parsing
     * fails, the result is 0.
     */
    private static int getCurrentDate0TimeStamp() {
        DateFormat f = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
        Calendar c = Calendar.getInstance();
        String date_str = String.format("%02d-%02d-%04d 00:00:00", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
        long timestamp = 0;
        try {
            timestamp = f.parse(date_str).getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return (int) timestamp;
    }

    /**
     * Counts negative hours as 0 and keeps fractions down to the second; 43 hours adds 154800
     * seconds to the start of today.
     */
    static int getCurrentDateDeltaTime(float hours) {
        float hours_delta = hours;
        if (hours_delta < 0) {
            hours_delta = 0;
        }
        int hours_delta_seconds = (int) Math.floor(hours_delta * ONE_HOUR_SECONDS);
        int timestamp = getCurrentDate0TimeStamp();
        timestamp += hours_delta_seconds;
        return timestamp;
    }

    public static int getCurentTimestamp() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}

/*
 * Opens the platform calendar editor pre-filled from a slash-separated string holding a title, a
 * location, start and end times, a time format and an optional repeat rule. Times are read either
 * as unix seconds or with a SimpleDateFormat pattern, and are passed to the editor as
 * milliseconds. The repeat end is turned into a UTC stamp for the RRULE UNTIL field. A separate
 * helper turns calendar fields into whole seconds since the epoch.
 */
package com.evrorex.service.util;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

import com.evrorex.ui.framework.BaseActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CalendarHelper {

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean addCalendarEvent(BaseActivity baseActivity, String data) {
        boolean finished = false;

        try {
            finished = addEvent(baseActivity, data);
        } catch (Exception ex) {
            Log.e("addCalendarEvent", ex.getMessage(), ex);
        }

        return finished;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static boolean addEvent(BaseActivity baseActivity, String data) {
        boolean success;
        // Fewer than five parts returns false without opening anything. For example,
        // "Meeting/Hall/1700000000/1700003600/unix" gives a start of 1700000000000 ms and an end
        // of 1700003600000 ms, one hour later.
        String[] split = data.split("/");
        if (split.length < 5) {
            success = false;
        } else {

            // title/location/start/end/format[/?/frequency/interval/repeatUntil]
            String title = ABUrlEncoder.decode(split[0]);
            String location = ABUrlEncoder.decode(split[1]);
            String startTime = ABUrlEncoder.decode(split[2]);
            String endTime = ABUrlEncoder.decode(split[3]);
            String format = ABUrlEncoder.decode(split[4]);

            long startMillis = parseTime(startTime, format);
            long endMillis = parseTime(endTime, format);

            String frequency = "";
            String endDate = "";
            String repeatEvery = "";


            // A repeat rule needs at least nine parts: the sixth part is not read, the seventh is
            // the frequency letter, the eighth the interval and the ninth the end. These three are
            // used without ABUrlEncoder.decode.
            if (split.length > 8) {

                long repeatUntil = parseTime(split[8], format);
                Calendar repeatCal = Calendar.getInstance();
                repeatCal.setTimeInMillis(repeatUntil);
                SimpleDateFormat cdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                cdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                endDate = cdf.format(repeatCal.getTime());

                frequency = split[6];
                repeatEvery = split[7];
                frequency = frequency.toLowerCase();

                // The letters d, m, h, y and w map to the RRULE frequency names; any other value
                // is passed on in lower case.
                if ("d".equalsIgnoreCase(frequency)) {
                    frequency = "DAILY";
                } else if ("m".equalsIgnoreCase(frequency)) {
                    frequency = "MONTHLY";
                } else if ("h".equalsIgnoreCase(frequency)) {
                    frequency = "HOURLY";
                } else if ("y".equalsIgnoreCase(frequency)) {
                    frequency = "YEARLY";
                } else if ("w".equalsIgnoreCase(frequency)) {
                    frequency = "WEEKLY";
                }
            }


            Intent calIntent = new Intent(Intent.ACTION_EDIT);
            calIntent.setType("vnd.android.cursor.item/event");
            calIntent.putExtra(CalendarContract.Events.TITLE, title);
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis);
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis);
            calIntent.putExtra(CalendarContract.Events.DESCRIPTION, title);

            calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
            // The rule is added only when a frequency was given. For example, "w", "2" and an end
            // give FREQ=WEEKLY;INTERVAL=2;UNTIL=<UTC stamp>.
            if (frequency != null && frequency.trim().length() > 0) {
                calIntent.putExtra("rrule", "FREQ=" + frequency + ";INTERVAL=" + repeatEvery + ";UNTIL=" + endDate);

            }
            baseActivity.startActivity(calIntent);
            AnalyticsHelper.logEvent(baseActivity, "Calendar", "Completed", title);
            // True means the editor was started; whether the user saves the event is not known
            // here.
            success = true;
        }
        return success;
    }

    /**
     * Fills in a Calendar in the default time zone, with month counted from zero, and returns the
     * whole seconds since the epoch narrowed to an int.
     */
    public static int getTimeStamp(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month); //jan is 0
        c.set(Calendar.DATE, day);
        c.set(Calendar.HOUR_OF_DAY, hour); //hour in 24 hours format, 0 to 23
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return (int) (c.getTimeInMillis() / 1000);
    }

    /**
     * Returns 0 when a pattern fails to parse, so a bad time falls back to the epoch instead of
     * throwing.
     */
    private static long parseTime(String dateValue, String format) {
        long x = 0;
        // For "unix" the value is seconds since the epoch and is scaled by 1000; 0 is passed to
        // stringToLong as the fallback.
        if ("unix".equalsIgnoreCase(format)) {
            long y = ConvertHelper.stringToLong(dateValue, 0l);
            x = y * 1000;
        } else {
            SimpleDateFormat df = new SimpleDateFormat(format);
            Date d = null;
            try {
                d = df.parse(dateValue);
                Calendar datecal = Calendar.getInstance();
                datecal.setTime(d);
                x = datecal.getTimeInMillis();
            } catch (ParseException e) {

            }
        }

        return x;
    }


}

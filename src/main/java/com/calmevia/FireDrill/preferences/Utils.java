/*
 * Formats a past time, given in seconds since the epoch, as text relative to now. Short spans use
 * plural and string resources, and older times use SimpleDateFormat patterns from resources. The
 * precise variant combines two units, such as minutes and seconds, while the loose variant keeps
 * one unit and adds a weekday form for the past few days. Future times count as zero seconds ago.
 */
package com.calmevia.FireDrill.preferences;

import android.content.Context;
import android.content.res.Resources;

import com.calmevia.FireDrill.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    /**
     * Bands: under 60 s gives seconds; under an hour, minutes plus leftover seconds; under 12 h,
     * hours plus leftover minutes; under 24 h, the yesterday string; under 330 days, a date
     * without a year; otherwise, a date with the year.
     */
    public static String dateDeltaPresentationPrecise(Context context,
                                                      long timeInSeconds) {
        Resources res = context.getResources();

        // Dividing the milliseconds by 1000 truncates to whole seconds, matching the unit of the
        // argument.
        long nowInSeconds = (new Date().getTime() / 1000);
        long delta = nowInSeconds - timeInSeconds;
        if (delta < 0) {
            delta = 0;
        }

        String ret;

        if (delta < 60) {
            // The count is passed twice: as an int to choose the plural form and as the format
            // argument.
            String secondsString = res.getQuantityString(R.plurals.time_seconds,
                                                         (int)delta,
                                                         delta);
            ret = res.getString(R.string.time_delta_one_unit, secondsString);

        } else if (delta < 60 * 60) {

            long m = delta / 60;
            // For example, 125 s gives m 2 and s 5; 120 s gives s 0, so only minutes are shown.
            long s = delta % 60;

            String minutesString = res.getQuantityString(R.plurals.time_minutes,
                                                         (int)m,
                                                         m);

            if (s != 0) {
                String secondsString = res.getQuantityString(R.plurals.time_seconds,
                                                             (int)s,
                                                             s);
                ret = res.getString(R.string.time_delta_two_units,
                                    minutesString, secondsString);
            } else {
                ret = res.getString(R.string.time_delta_one_unit,
                                    minutesString);
            }

        } else if (delta < 60 * 60 * 12)  {

            long h = delta / (60 * 60);
            // For example, 3725 s gives h 1 and m (3725 − 3600) / 60 = 2; the leftover 5 s are
            // dropped.
            long m = (delta - (h * 60 * 60)) / 60;

            String hoursString = res.getQuantityString(R.plurals.time_hours,
                                                        (int)h,
                                                        h);

            if (m != 0) {
                String minuteString = res.getQuantityString(R.plurals.time_minutes,
                                                            (int)m,
                                                            m);
                ret = res.getString(R.string.time_delta_two_units,
                                    hoursString, minuteString);
            } else {
                ret = res.getString(R.string.time_delta_one_unit, hoursString);
            }

        } else if (delta < 60 * 60 * 24)  {
            // Any delta from 12 to 24 hours gives this string, whatever the calendar day.
            ret = res.getString(R.string.time_yesterday);

        } else if (delta < 60 * 60 * 24 * 330)  {
            DateFormat formatter =
                    new SimpleDateFormat(res.getString(R.string.time_date_pattern));
            // Converted back to milliseconds for Date. The formatter uses the default locale and
            // time zone.
            Date d = new Date(timeInSeconds * 1000);
            ret = formatter.format(d);

        } else {
            DateFormat formatter =
                    new SimpleDateFormat(res.getString(R.string.time_date_with_year_pattern));
            Date d = new Date(timeInSeconds * 1000);
            ret = formatter.format(d);
        }

        return ret;
    }


    /**
     * Same bands as the precise variant but with one truncated unit: 3599 s reads as 59 minutes
     * and 7199 s as 1 hour. Under a minute gives the moments-ago string, and from one day to under
     * six days gives the weekday pattern.
     */
    public static String dateDeltaPresentationLoose(Context context,
                                                    long timeInSeconds) {
        Resources res = context.getResources();

        long nowInSeconds = (new Date().getTime() / 1000);
        long delta = nowInSeconds - timeInSeconds;
        if (delta < 0) {
            delta = 0;
        }

        String ret;

        if (delta < 60) { // less than a minute

            ret = res.getString(R.string.time_moments_ago);

        } else if (delta < 60 * 60) {

            long m = delta / 60;

            String minutesString = res.getQuantityString(R.plurals.time_minutes,
                                                         (int)m,
                                                         m);
            ret = res.getString(R.string.time_delta_one_unit, minutesString);

        } else if (delta < 60 * 60 * 12)  {

            long h = delta / (60 * 60);

            String hoursString = res.getQuantityString(R.plurals.time_hours,
                                                       (int)h,
                                                       h);
            ret = res.getString(R.string.time_delta_one_unit, hoursString);

        } else if (delta < 60 * 60 * 24)  {
            ret = res.getString(R.string.time_yesterday);
        } else if (delta < 60 * 60 * 24 * 6)  {
            DateFormat formatter =
                    new SimpleDateFormat(res.getString(R.string.time_weekday_pattern));

            Date d = new Date(timeInSeconds * 1000);
            ret = formatter.format(d);

        } else if (delta < 60 * 60 * 24 * 330)  {
            DateFormat formatter =
                    new SimpleDateFormat(res.getString(R.string.time_date_pattern));
            Date d = new Date(timeInSeconds * 1000);
            ret = formatter.format(d);
        } else {
            DateFormat formatter =
                    new SimpleDateFormat(res.getString(R.string.time_date_with_year_pattern));
            Date d = new Date(timeInSeconds * 1000);
            ret = formatter.format(d);
        }

        return ret;
    }

}

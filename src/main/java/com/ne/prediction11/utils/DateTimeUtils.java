package com.ne.prediction11.utils;

import android.util.Log;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Date-time helpers. The backend sends ISO-8601 date-times with an offset, e.g.
 * 2026-12-17T14:00:00+05:30. Dates and times are shown as written (the wall-clock of that offset,
 * e.g. 17 Dec 2026, 02:00 PM), not converted to the device's time zone.
 */
public class DateTimeUtils {

    private static final String TAG = "DateTimeUtils";
    private static final DateTimeFormatter TRANSACTION_DATE = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter TRANSACTION_TIME = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH);

    /**
     * Milliseconds from now until the start time; zero or less once started. An unreadable time
     * counts as started.
     */
    public static long duration(String startTime) {
        OffsetDateTime start = parse(startTime);
        if (start == null) {
            return 0;
        }
        return start.toInstant().toEpochMilli() - System.currentTimeMillis();
    }

    /**
     * Countdown text ending with a space, e.g. "2d 03h 10m " or, under a day, "03h 10m 05s ".
     * Empty when no time is left.
     */
    public static String builtTimerText(long millisUntilFinished) {
        if (millisUntilFinished <= 0) {
            return "";
        }
        long days = TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
        long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60;
        if (days > 0) {
            return String.format(Locale.ENGLISH, "%dd %02dh %02dm ", days, hours, minutes);
        }
        return String.format(Locale.ENGLISH, "%02dh %02dm %02ds ", hours, minutes, seconds);
    }

    /**
     * Today's local date as yyyy-MM-dd.
     */
    public static String getTodayDate() {
        return LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    /**
     * Whether the date written in the date-time is today's local date.
     */
    public static boolean isToday(String messageDate) {
        OffsetDateTime dateTime = parse(messageDate);
        return dateTime != null && dateTime.toLocalDate().equals(LocalDate.now());
    }

    /**
     * The date, e.g. "17 Dec 2026". An unreadable value is returned as it is.
     */
    public static String builtTransactionDateText(String updatedTime) {
        OffsetDateTime dateTime = parse(updatedTime);
        return dateTime == null ? updatedTime : dateTime.format(TRANSACTION_DATE);
    }

    /**
     * The time, e.g. "02:05 PM". An unreadable value is returned as it is.
     */
    public static String builtTransactionTimeText(String updatedTime) {
        OffsetDateTime dateTime = parse(updatedTime);
        return dateTime == null ? updatedTime : dateTime.format(TRANSACTION_TIME);
    }

    private static OffsetDateTime parse(String dateTime) {
        if (dateTime == null) {
            return null;
        }
        try {
            return OffsetDateTime.parse(dateTime, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        } catch (DateTimeParseException e) {
            Log.e(TAG, "Can't parse date-time " + dateTime);
            return null;
        }
    }
}

/*
 * Holds the shared sample calendar and one runnable walk-through that prints each channel answer.
 * fill is also used by CalendarChannelTest, so changing its rows changes the counts and fields
 * asserted there. The constants are UTC epoch milliseconds, and every occurrence is written as its
 * own instance row.
 */
package app.calendar;

import static app.calendar.DartSide.insert;
import static app.calendar.DartSide.send;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;

import cn.yuejuzhineng.yueju_calendar.MainActivity;

import host.CalendarProvider;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: launches the app, fills the calendar stand-in and sends what the Dart
 * side sends, printing each answer. Run with mvn -q test -Dtest=CalendarExample.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarExample {
    static final long HOUR = 3600000L;
    /**
     * 7 × 24 × 3,600,000 = 604,800,000 ms.
     */
    static final long WEEK = 7 * 24 * HOUR;
    // 2024-03-04T09:00:00Z, the earliest start in the example's rows
    static final long DENTIST = 1709542800000L;
    // 2024-06-03T07:00:00Z, the first of three weekly occurrences
    static final long STANDUP = 1717398000000L;
    // 2025-01-01T00:00:00Z
    static final long NEW_YEAR = 1735689600000L;

    /** Two calendars; a plain, an all-day, a deleted event, and a recurring one with three instances. */
    static void fill() {
        // Work is the primary, owner-level calendar (access level 700); Holidays is read-only at
        // level 200 with an empty account name.
        long work = insert(Calendars.CONTENT_URI, "calendar_displayName", "Work", "account_name", "me@example.com",
                "account_type", "com.google", "ownerAccount", "me@example.com", "calendar_access_level", 700,
                "isPrimary", 1);
        long holidays = insert(Calendars.CONTENT_URI, "calendar_displayName", "Holidays", "account_name", "",
                "account_type", "LOCAL", "ownerAccount", "holidays@local", "calendar_access_level", 200);
        // Dentist has both a uid2445 and a description, which the tests check as icalUID dentist-1
        // and notesLength 10.
        long dentist = insert(Events.CONTENT_URI, "calendar_id", work, "title", "Dentist", "eventLocation", "Main St 5",
                "description", "bring card", "dtstart", DENTIST, "eventTimezone", "Europe/Berlin", "uid2445", "dentist-1");
        insert(Instances.CONTENT_URI, "event_id", dentist, "begin", DENTIST, "end", DENTIST + HOUR);
        // A single-space location and a zone other than UTC let the blank-location and all-day
        // date rules show.
        long newYear = insert(Events.CONTENT_URI, "calendar_id", holidays, "title", "New Year", "eventLocation", " ",
                "dtstart", NEW_YEAR, "allDay", 1, "eventTimezone", "America/New_York");
        insert(Instances.CONTENT_URI, "event_id", newYear, "begin", NEW_YEAR, "end", NEW_YEAR + 24 * HOUR);
        // The rrule alone adds no occurrences; only the instance rows below do. The identifier
        // comes from _sync_id, not uid2445.
        long standup = insert(Events.CONTENT_URI, "calendar_id", work, "title", "Standup", "dtstart", STANDUP,
                "eventTimezone", "Asia/Shanghai", "rrule", "FREQ=WEEKLY;COUNT=3", "_sync_id", "standup-sync");
        for (int i = 0; i < 3; i++) {
            // Occurrence i starts i weeks after STANDUP and lasts HOUR / 4 = 900,000 ms; for i = 2
            // it begins at 1717398000000 + 1209600000 = 1718607600000.
            insert(Instances.CONTENT_URI, "event_id", standup, "begin", STANDUP + i * WEEK,
                    "end", STANDUP + i * WEEK + HOUR / 4);
        }
        // The deleted event keeps an instance that overlaps every range used, so its absence from
        // the export can only come from the deleted flag.
        long cancelled = insert(Events.CONTENT_URI, "calendar_id", work, "title", "Cancelled", "dtstart",
                DENTIST + WEEK, "deleted", 1);
        insert(Instances.CONTENT_URI, "event_id", cancelled, "begin", DENTIST + WEEK, "end", DENTIST + WEEK + HOUR);
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        fill();
        // Granted before requestReadCalendar, so that call answers at once and leaves no dialog
        // open.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        System.out.println("info: " + send(activity, "info", null));
        System.out.println("storageDir: " + send(activity, "storageDir", null));
        System.out.println("requestReadCalendar: " + send(activity, "requestReadCalendar", null));
        System.out.println("earliestStart: " + send(activity, "earliestStart", null));
        // From a week before the first standup to STANDUP + 3 weeks, a week after the last one
        // starts: the three standups and nothing else.
        Map<String, Long> june = Map.of("fromMs", STANDUP - WEEK, "toMs", STANDUP + 3 * WEEK);
        System.out.println("readEvents " + june + ": " + send(activity, "readEvents", june));
        // Without arguments the export holds every instance, five with these rows.
        System.out.println("readEvents: " + send(activity, "readEvents", null));
    }
}

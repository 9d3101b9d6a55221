/*
 * Robolectric tests that drive the app.calendar channel as the Dart side would, through
 * DartSide.send, against a freshly launched MainActivity and the in-memory calendar provider. Each
 * test starts without READ_CALENDAR and grants it through the shadow application only where it is
 * needed. CalendarExample.fill supplies the rows for the export and earliest-start checks, and
 * single inserts after it add edge cases.
 */
package app.calendar;

import static app.calendar.DartSide.insert;
import static app.calendar.DartSide.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;

import cn.yuejuzhineng.yueju_calendar.MainActivity;

import host.CalendarProvider;

import io.flutter.embedding.engine.systemchannels.KeyEventChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class CalendarChannelTest {
    /**
     * 2000-01-01T00:00:00Z in epoch milliseconds: the value earliestStart answers with for an
     * empty calendar and for starts before it.
     */
    private static final long FLOOR = 946684800000L;
    private MainActivity activity;

    @Before
    public void launch() {
        // The registry holds its handler map statically across tests, so this launch's onCreate is
        // what points calls at the new activity; the provider setup that follows gives each test a
        // new, empty database.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    private void grant() {
        // Granting on the shadow application makes permission checks pass without any dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
    }

    @Test
    public void infoReportsTenKeysAndTheGrant() throws Exception {
        Map<?, ?> info = (Map<?, ?>) send(activity, "info", null).value;
        assertEquals(10, info.size());
        assertEquals("android", info.get("platform"));
        assertEquals(35, info.get("sdkInt"));
        assertEquals(false, info.get("readCalendarGranted"));
        assertEquals(false, info.get("shouldShowRationale"));
        // Granting between two calls shows that readCalendarGranted is read on each call, not
        // fixed at launch.
        grant();
        assertEquals(true, ((Map<?, ?>) send(activity, "info", null).value).get("readCalendarGranted"));
    }

    @Test
    public void storageDirIsTheFilesFolder() throws Exception {
        assertEquals(activity.getFilesDir().getAbsolutePath(), send(activity, "storageDir", null).value);
    }

    /** The system's part: the permission dialog returns with the user's choice. */
    private void answerDialog(int grantResult) {
        // Replaying the dialog's intent with the names and results extras routes the answer back
        // through the activity's permission callback, with the request code recorded when it was
        // asked.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.READ_CALENDAR})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grantResult}));
    }

    @Test
    public void requestReadCalendarAnswersWhenTheDialogReturns() throws Exception {
        DartSide.Answer first = send(activity, "requestReadCalendar", null);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(39425, request.requestCode);
        assertEquals(Manifest.permission.READ_CALENDAR, request.requestedPermissions[0]);
        // While the first request is open, a second is refused with IN_FLIGHT and the first answer
        // stays null until the dialog returns.
        assertEquals("IN_FLIGHT", send(activity, "requestReadCalendar", null).code);
        assertNull(first.value);
        answerDialog(PackageManager.PERMISSION_DENIED);
        assertEquals(false, first.value);

        // The first answer cleared the open request, so this one opens a new dialog.
        DartSide.Answer second = send(activity, "requestReadCalendar", null);
        answerDialog(PackageManager.PERMISSION_GRANTED);
        assertEquals(true, second.value);
        grant();
        // With the permission already held, the request answers true at once, with no dialog to
        // answer.
        assertEquals(true, send(activity, "requestReadCalendar", null).value);
    }

    @Test
    public void unknownOrMissingMethodIsNotImplemented() throws Exception {
        assertTrue(send(activity, "deleteEvents", null).notImplemented);
        // A null method name also ends in notImplemented rather than an exception.
        assertTrue(send(activity, null, null).notImplemented);
    }

    @Test
    public void keyEventReplyReachesTheResponseHandler() throws Exception {
        List<Boolean> handled = new ArrayList<>();
        KeyEventChannel.EventResponseHandler responseHandler = handled::add;
        CalendarChannelHandler reply = new CalendarChannelHandler(new CalendarChannelHandler(responseHandler));
        // reply passes true only for an object whose handled field is true; null and an object
        // without that field both give false.
        reply.reply(new JSONObject("{\"handled\":true}"));
        reply.reply(null);
        reply.reply(new JSONObject("{\"type\":\"keydown\"}"));
        assertEquals(List.of(true, false, false), handled);
    }

    @Test
    public void calendarReadsNeedTheGrant() throws Exception {
        assertEquals("NO_PERMISSION", send(activity, "readEvents", null).code);
        assertEquals("NO_PERMISSION", send(activity, "earliestStart", null).code);
    }

    @Test
    public void readEventsExportsOneObjectPerInstance() throws Exception {
        CalendarExample.fill();
        grant();
        JSONObject export = new JSONObject((String) send(activity, "readEvents", null).value);
        assertEquals(2, export.getJSONArray("calendars").length());
        JSONArray events = export.getJSONArray("events");
        // Five instances: the dentist, three standups and New Year; the deleted event's instance
        // is not among them.
        assertEquals(5, events.length());

        JSONObject dentist = events.getJSONObject(0);
        assertEquals("Dentist", dentist.getString("title"));
        assertEquals("dentist-1", dentist.getString("icalUID"));
        assertEquals("Main St 5", dentist.getString("location"));
        assertTrue(dentist.getBoolean("hasNotes"));
        // 10 is the length of the description "bring card": 5 + 1 + 4 characters.
        assertEquals(10, dentist.getInt("notesLength"));

        // The expected order follows ascending start: dentist in March, standups in June, New Year
        // last.
        for (int i = 1; i <= 3; i++) {
            JSONObject standup = events.getJSONObject(i);
            assertEquals("Standup", standup.getString("title"));
            // Every occurrence shares the first one's itemId, while its id differs, as checked
            // after the loop.
            assertEquals(events.getJSONObject(1).getString("itemId"), standup.getString("itemId"));
            assertTrue(standup.getBoolean("hasRecurrence"));
            // The standup row has no uid2445, so icalUID comes from its _sync_id; the dentist's
            // came from uid2445.
            assertEquals("standup-sync", standup.getString("icalUID"));
            assertFalse(standup.has("location"));
            assertFalse(standup.getBoolean("hasNotes"));
        }
        assertNotEquals(events.getJSONObject(1).getString("id"), events.getJSONObject(2).getString("id"));

        JSONObject newYear = events.getJSONObject(4);
        assertTrue(newYear.getBoolean("isAllDay"));
        assertEquals("UTC", newYear.getString("tz"));
        // An all-day date is taken in UTC even though the event's eventTimezone is
        // America/New_York: NEW_YEAR at midnight UTC gives 2025-01-01.
        assertEquals("2025-01-01", newYear.getString("localDate"));
        // A location of a single space is left out, like a missing one.
        assertFalse(newYear.has("location"));
        assertFalse(export.toString().contains("Cancelled"));

        // From the first standup to 1 ms before New Year: the dentist ended in March and New Year
        // begins at toMs + 1, which leaves the three standups.
        Map<String, Long> june = Map.of("fromMs", CalendarExample.STANDUP, "toMs", CalendarExample.NEW_YEAR - 1);
        assertEquals(3, new JSONObject((String) send(activity, "readEvents", june).value).getInt("eventCount"));

        // An instance across a UTC new year overlaps both yearly chunks and is still exported once.
        long eve = insert(CalendarContract.Events.CONTENT_URI, "calendar_id", 1,
                "dtstart", CalendarExample.NEW_YEAR - 1);
        insert(CalendarContract.Instances.CONTENT_URI, "event_id", eve, "begin", CalendarExample.NEW_YEAR - 1,
                "end", CalendarExample.NEW_YEAR + 1);
        // 6 is the 5 instances from fill plus this one; counting it once per chunk would give 7.
        assertEquals(6, new JSONObject((String) send(activity, "readEvents", null).value).getInt("eventCount"));
    }

    @Test
    public void earliestStartIsNeverBefore2000() throws Exception {
        grant();
        // With no events at all the answer is the floor.
        assertEquals(FLOOR, send(activity, "earliestStart", null).value);
        CalendarExample.fill();
        // After fill the earliest dtstart is the dentist's, March 2024, which lies above the
        // floor.
        assertEquals(CalendarExample.DENTIST, send(activity, "earliestStart", null).value);
        // 1999-06-01T00:00:00Z
        insert(CalendarContract.Events.CONTENT_URI, "calendar_id", 1, "dtstart", 928195200000L);
        // A June 1999 start is below the floor, so the answer is raised to the floor rather than
        // going back to 1999.
        assertEquals(FLOOR, send(activity, "earliestStart", null).value);
    }
}

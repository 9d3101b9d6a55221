/*
 * Reads the Android calendar provider and builds a single JSON export object. buildExport reads
 * the calendars table into a JSON array and a map keyed by calendar id. It then loads every event
 * row into a map of EventInfo, retrying with fewer columns if the wider projection fails. Next it
 * walks the requested range one UTC year at a time, and readInstances appends instance objects for
 * each year. Every chunk call shares the calendar map, the event map, the output array and the set
 * of exported ids, so an instance seen in two chunks is written once. A failed chunk is counted
 * and recorded as a warning, and the remaining chunks still run.
 */
package app.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, and being abstract it cannot be instantiated directly.
 */
public abstract class CalendarExporter {
    /**
     * loadEvents reads these by position: 0 is the event id, 1 the calendar id, 3 the rule and 4
     * the deleted flag, so their order must not change.
     */
    public static final String[] BASE_EVENT_COLUMNS = {"_id", "calendar_id", "title", "rrule", "deleted"};
    public static final String[] EXTENDED_EVENT_COLUMNS;
    public static final String[] INSTANCE_COLUMNS;
    // 2000-01-01T00:00:00Z, the earliest date that is ever exported
    private static final long EARLIEST_EXPORT_MS = 946684800000L;

    static {
        // base columns followed by uid2445 (index 5) and _sync_id (index 6)
        String[] extraColumns = {"uid2445", "_sync_id"};
        // copyOf pads the array to seven slots with nulls, and the arraycopy below fills slots 5
        // and 6.
        String[] columns = Arrays.copyOf(BASE_EVENT_COLUMNS, 7);
        System.arraycopy(extraColumns, 0, columns, 5, 2);
        EXTENDED_EVENT_COLUMNS = columns;
        // readInstances looks these columns up by name, so their order here does not matter to it.
        INSTANCE_COLUMNS = new String[]{"event_id", "calendar_id", "begin", "end", "title", "eventLocation", "allDay",
                "eventTimezone", "rrule", "eventStatus", "calendar_displayName", "ownerAccount", "description"};
    }

    /**
     * buildExport does not check this itself.
     */
    public static boolean hasReadCalendar(Context context) {
        return context.checkSelfPermission("android.permission.READ_CALENDAR") == PackageManager.PERMISSION_GRANTED;
    }

    public static JSONObject buildExport(Context context, long sinceMs, long untilMs) throws IOException, JSONException {
        // Start time, used only for elapsedMs at the end.
        long currentTimeMillis = System.currentTimeMillis();
        ContentResolver contentResolver = context.getContentResolver();
        JSONArray calendarArray = new JSONArray();
        // These are read by position 0 to 7 below. isPrimary is kept last so the fallback query
        // can drop it by copying the first seven.
        String[] calendarColumns = {"_id", "calendar_displayName", "account_name", "account_type", "ownerAccount",
                "visible", "calendar_access_level", "isPrimary"};
        Cursor query;
        try {
            query = contentResolver.query(CalendarContract.Calendars.CONTENT_URI, calendarColumns, null, null, null);
        } catch (Exception e) {
            Log.w("YuejuCalReader", "日历表完整投影不可用，降级：" + e.getMessage());
            // retry without the trailing isPrimary column
            query = contentResolver.query(CalendarContract.Calendars.CONTENT_URI,
                    Arrays.copyOfRange(calendarColumns, 0, 7), null, null, null);
        }
        // Closing happens through try-with-resources. A null cursor leaves the calendar array
        // empty.
        try (Cursor cursor = query) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    JSONObject calendarObject = new JSONObject();
                    // Null values become empty strings, so each of these JSON fields is always a
                    // string.
                    String id = cursor.getString(0);
                    if (id == null) {
                        id = "";
                    }
                    calendarObject.put("id", id);
                    String title = cursor.getString(1);
                    if (title == null) {
                        title = "";
                    }
                    calendarObject.put("title", title);
                    String accountName = cursor.getString(2);
                    if (accountName == null) {
                        accountName = "";
                    }
                    calendarObject.put("accountName", accountName);
                    String accountType = cursor.getString(3);
                    if (accountType == null) {
                        accountType = "";
                    }
                    calendarObject.put("accountType", accountType);
                    String ownerAccount = cursor.getString(4);
                    if (ownerAccount == null) {
                        ownerAccount = "";
                    }
                    calendarObject.put("ownerAccount", ownerAccount);
                    // Visible is true only when the stored value is exactly 1.
                    calendarObject.put("visible", cursor.getInt(5) == 1);
                    calendarObject.put("accessLevel", cursor.getInt(6));
                    // This is false when the fallback projection returned only seven columns, when
                    // the value is null, or when it is not 1.
                    calendarObject.put("isPrimary", cursor.getColumnCount() > 7 && !cursor.isNull(7) && cursor.getInt(7) == 1);
                    calendarArray.put(calendarObject);
                }
            }
        }
        // The map is rebuilt from the JSON. An id that does not parse, such as the empty string
        // written for a null id, is stored under -1, and a later duplicate replaces an earlier
        // one.
        HashMap<Long, CalendarInfo> calendars = new HashMap<>(calendarArray.length());
        for (int i = 0; i < calendarArray.length(); i++) {
            JSONObject calendarObject = calendarArray.getJSONObject(i);
            String idText = calendarObject.optString("id");
            Long calendarId = StringsKt.toLongOrNull(idText);
            calendars.put(calendarId != null ? calendarId.longValue() : -1L, new CalendarInfo(calendarObject.optString("title"),
                    calendarObject.optString("accountName"), calendarObject.optString("accountType")));
        }
        // The capacity is only an initial size. eventsById aliases this map so it can be swapped
        // for an empty map if both loads fail.
        HashMap<Long, EventInfo> loadedEvents = new HashMap<>(4096);
        Map<Long, EventInfo> eventsById = loadedEvents;
        try {
            // With withUid true, loadEvents reads positions 5 and 6, which exist only in the
            // extended projection.
            loadEvents(contentResolver, EXTENDED_EVENT_COLUMNS, loadedEvents, true);
        } catch (Exception e) {
            Log.w("YuejuCalReader", "uid2445 列不可用，降级重试：" + e.getMessage());
            // Rows loaded before the exception are dropped, so the fallback starts from an empty
            // map.
            loadedEvents.clear();
            try {
                loadEvents(contentResolver, BASE_EVENT_COLUMNS, loadedEvents, false);
            } catch (Exception e1) {
                Log.w("YuejuCalReader", "主事件表读取失败：" + e1.getMessage());
                // With no events, readInstances takes the calendar id and rule from the instance
                // cursor alone, and leaves uids empty.
                eventsById = Collections.emptyMap();
            }
        }
        long oneDayMs = 86400000L;
        // For example, sinceMs 0 becomes EARLIEST_EXPORT_MS, and untilMs 0 becomes since plus one
        // day, so the range is never reversed or shorter than a day.
        long since = Math.max(sinceMs, EARLIEST_EXPORT_MS);
        long until = Math.max(untilMs, since + oneDayMs);
        JSONArray eventArray = new JSONArray();
        JSONArray warnings = new JSONArray();
        // For example, a range from mid-2023 to early 2025 gives three chunks: the rest of 2023,
        // all of 2024, and the start of 2025 up to until.
        int year = yearOf(since);
        int lastYear = yearOf(until);
        int chunkFailures = 0;
        // An instance that spans a year boundary overlaps both chunks; its id is exported once.
        HashSet<String> exportedIds = new HashSet<>();
        // instances are read one calendar year at a time
        while (year <= lastYear) {
            Calendar yearStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
            // Without clear, fields such as milliseconds would carry over from the current time
            // and shift the year boundary.
            yearStart.clear();
            yearStart.set(year, 0, 1, 0, 0, 0);
            long chunkStart = Math.max(since, yearStart.getTimeInMillis());
            Calendar nextYearStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
            nextYearStart.clear();
            nextYearStart.set(year + 1, 0, 1, 0, 0, 0);
            // Subtracting one millisecond ends the chunk on the last instant of the year, so the
            // next chunk's start is not also covered by this one.
            long chunkEnd = Math.min(until, nextYearStart.getTimeInMillis() - 1);
            if (chunkStart <= chunkEnd) {
                try {
                    readInstances(contentResolver, chunkStart, chunkEnd, eventsById, calendars, eventArray,
                            exportedIds);
                } catch (Exception e) {
                    // Instances that readInstances appended before it failed stay in eventArray.
                    chunkFailures++;
                    warnings.put(year + " 年这一块读取失败：" + e.getClass().getSimpleName() + " " + e.getMessage());
                    Log.w("YuejuCalReader", "chunk " + year + " failed", e);
                }
            }
            year++;
        }
        JSONObject export = new JSONObject();
        // These are fixed identifiers of the export format.
        export.put("schema", "yueju-calendar/export@1");
        export.put("platform", "android");
        export.put("sourceKind", "calendar-contract");
        // This takes a fresh timestamp at the end rather than the start time.
        export.put("exportedAt", formatUtcDateTime(System.currentTimeMillis()));
        // Only the UTC date is written, so the time of day of since and until is dropped.
        export.put("since", formatUtcDate(since));
        export.put("until", formatUtcDate(until));
        // Trimming removes the joining space when either part is empty.
        export.put("deviceModel", StringsKt.trim(Build.MANUFACTURER + ' ' + Build.MODEL).toString());
        export.put("androidSdk", Build.VERSION.SDK_INT);
        export.put("note", "安卓系统日历（CalendarContract）只读导出；备注仅取长度，不读参与人");
        export.put("calendars", calendarArray);
        export.put("calendarCount", calendarArray.length());
        // This counts instances after duplicates across chunks were skipped.
        export.put("eventCount", eventArray.length());
        export.put("events", eventArray);
        export.put("chunkFailures", chunkFailures);
        export.put("warnings", warnings);
        export.put("elapsedMs", System.currentTimeMillis() - currentTimeMillis);
        return export;
    }

    /**
     * Appends one object per instance in the inclusive range, ordered by begin, unless its id is
     * already in exportedIds. Missing columns get defaults instead of failing. The events map
     * supplies the deleted flag, uid, rule fallback and calendar id.
     */
    public static void readInstances(ContentResolver contentResolver, long startMs, long endMs,
            Map<Long, EventInfo> events, HashMap<Long, CalendarInfo> calendars, JSONArray out,
            HashSet<String> exportedIds) throws IOException, JSONException {
        // The range bounds are appended as two path segments, begin then end, in milliseconds.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, startMs);
        ContentUris.appendId(builder, endMs);
        Uri uri = builder.build();
        try (Cursor cursor = contentResolver.query(uri, INSTANCE_COLUMNS, null, null, "begin ASC")) {
            if (cursor == null) {
                return;
            }
            // getColumnIndex returns -1 for a column the cursor lacks, and every read below is
            // guarded against that.
            int eventIdIndex = cursor.getColumnIndex("event_id");
            int calendarIdIndex = cursor.getColumnIndex("calendar_id");
            int beginIndex = cursor.getColumnIndex("begin");
            int endIndex = cursor.getColumnIndex("end");
            int titleIndex = cursor.getColumnIndex("title");
            int locationIndex = cursor.getColumnIndex("eventLocation");
            int allDayIndex = cursor.getColumnIndex("allDay");
            int timezoneIndex = cursor.getColumnIndex("eventTimezone");
            int rruleIndex = cursor.getColumnIndex("rrule");
            int statusIndex = cursor.getColumnIndex("eventStatus");
            int displayNameIndex = cursor.getColumnIndex("calendar_displayName");
            int ownerAccountIndex = cursor.getColumnIndex("ownerAccount");
            int descriptionIndex = cursor.getColumnIndex("description");
            while (cursor.moveToNext()) {
                // Without an event_id column, every row is skipped.
                if (eventIdIndex < 0) {
                    continue;
                }
                long eventId = cursor.getLong(eventIdIndex);
                EventInfo eventInfo = events.get(eventId);
                // Only events known to be deleted are dropped, so instances whose event is missing
                // from the map are still exported. Rows without a begin column are skipped.
                if ((eventInfo != null && eventInfo.deleted) || beginIndex < 0) {
                    continue;
                }
                long begin = cursor.getLong(beginIndex);
                // A missing end column gives a zero-length instance.
                long end = endIndex >= 0 ? cursor.getLong(endIndex) : begin;
                boolean allDay = allDayIndex >= 0 && cursor.getInt(allDayIndex) == 1;
                String title = (titleIndex < 0 || cursor.isNull(titleIndex)) ? null : cursor.getString(titleIndex);
                if (title == null) {
                    title = "";
                }
                String location = (locationIndex < 0 || cursor.isNull(locationIndex)) ? null : cursor.getString(locationIndex);
                if (location == null) {
                    location = "";
                }
                String timezone = (timezoneIndex < 0 || cursor.isNull(timezoneIndex)) ? null : cursor.getString(timezoneIndex);
                if (timezone == null) {
                    timezone = "";
                }
                String rrule = (rruleIndex < 0 || cursor.isNull(rruleIndex)) ? null : cursor.getString(rruleIndex);
                if (rrule == null) {
                    rrule = "";
                }
                // instances may lack the rule; fall back to the one of the event
                if (rrule.length() == 0) {
                    rrule = eventInfo != null ? eventInfo.rrule : null;
                    if (rrule == null) {
                        rrule = "";
                    }
                }
                // Status defaults to 0 when the column is missing or null.
                int status = (statusIndex < 0 || cursor.isNull(statusIndex)) ? 0 : cursor.getInt(statusIndex);
                long calendarId;
                // The calendar id from the events table wins over the instance column. The id is
                // -1 when neither is available.
                if (eventInfo != null) {
                    calendarId = eventInfo.calendarId;
                } else {
                    calendarId = calendarIdIndex >= 0 ? cursor.getLong(calendarIdIndex) : -1L;
                }
                CalendarInfo calendarInfo = calendars.get(calendarId);
                // The title comes from the calendars map unless it is missing or blank, then from
                // the instance's display name, and otherwise is empty.
                String calendarTitle = calendarInfo != null ? calendarInfo.title : null;
                if (calendarTitle != null && StringsKt.isBlank(calendarTitle)) {
                    calendarTitle = null;
                }
                if (calendarTitle == null && displayNameIndex >= 0 && !cursor.isNull(displayNameIndex)) {
                    calendarTitle = cursor.getString(displayNameIndex);
                }
                if (calendarTitle == null) {
                    calendarTitle = "";
                }
                String accountType = calendarInfo != null ? calendarInfo.accountType : null;
                if (accountType == null) {
                    accountType = "";
                }
                // The same precedence applies as for the title: the account name, then the
                // instance's ownerAccount, then empty.
                String sourceTitle = calendarInfo != null ? calendarInfo.accountName : null;
                if (sourceTitle != null && StringsKt.isBlank(sourceTitle)) {
                    sourceTitle = null;
                }
                if (sourceTitle == null && ownerAccountIndex >= 0 && !cursor.isNull(ownerAccountIndex)) {
                    sourceTitle = cursor.getString(ownerAccountIndex);
                }
                if (sourceTitle == null) {
                    sourceTitle = "";
                }
                // only the length of the description is exported
                int notesLength = 0;
                boolean hasNotes = false;
                if (descriptionIndex >= 0 && !cursor.isNull(descriptionIndex)) {
                    String description = cursor.getString(descriptionIndex);
                    notesLength = description != null ? description.length() : 0;
                    hasNotes = notesLength > 0;
                }
                String zoneId;
                // All-day instances use UTC, a blank stored zone uses the device default, and any
                // other stored zone is used as is.
                if (allDay) {
                    zoneId = "UTC";
                } else if (StringsKt.isBlank(timezone)) {
                    zoneId = TimeZone.getDefault().getID();
                } else {
                    zoneId = timezone;
                }
                // For example, calendar 3, event 42 and begin 1700000000000 give
                // "android:3:42@1700000000000".
                String id = "android:" + calendarId + ":" + eventId + "@" + begin;
                // add returns false when another chunk already wrote this id, so the copy is
                // skipped.
                if (!exportedIds.add(id)) {
                    continue;
                }
                JSONObject eventObject = new JSONObject();
                eventObject.put("id", id);
                eventObject.put("itemId", String.valueOf(eventId));
                String uid = eventInfo != null ? eventInfo.uid : null;
                eventObject.put("icalUID", uid == null ? "" : uid);
                eventObject.put("calendarId", String.valueOf(calendarId));
                eventObject.put("calendarTitle", calendarTitle);
                eventObject.put("sourceTitle", sourceTitle);
                eventObject.put("accountType", accountType);
                eventObject.put("title", title);
                eventObject.put("start", formatUtcDateTime(begin));
                eventObject.put("end", formatUtcDateTime(end));
                eventObject.put("tz", zoneId);
                TimeZone timeZone;
                // For an ID it does not recognise, getTimeZone returns GMT rather than throwing,
                // so localDate is then computed in GMT.
                try {
                    timeZone = TimeZone.getTimeZone(zoneId);
                } catch (Exception e) {
                    timeZone = TimeZone.getDefault();
                }
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                simpleDateFormat.setTimeZone(timeZone);
                // This is the calendar date of begin in the chosen zone, and it may differ from
                // the UTC date in start.
                String localDate = simpleDateFormat.format(new Date(begin));
                eventObject.put("localDate", localDate);
                eventObject.put("isAllDay", allDay);
                eventObject.put("hasRecurrence", !StringsKt.isBlank(rrule));
                eventObject.put("recurrence", rrule);
                eventObject.put("hasNotes", hasNotes);
                eventObject.put("notesLength", notesLength);
                eventObject.put("status", status);
                eventObject.put("withLocation", !StringsKt.isBlank(location));
                // The location key is written only when non-blank, which matches withLocation.
                if (!StringsKt.isBlank(location)) {
                    eventObject.put("location", location);
                }
                out.put(eventObject);
            }
        }
    }

    /**
     * Smallest dtstart in the events table, deleted rows included, never below
     * EARLIEST_EXPORT_MS. A null cursor, an empty table or any exception also return that floor.
     */
    public static long earliestStartMs(ContentResolver contentResolver) {
        try (Cursor cursor = contentResolver.query(CalendarContract.Events.CONTENT_URI, new String[]{"dtstart"}, null, null,
                "dtstart ASC")) {
            if (cursor == null) {
                return EARLIEST_EXPORT_MS;
            }
            // Only the first row is checked. When its dtstart is null, the floor is returned.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                long start = cursor.getLong(0);
                // A start equal to the floor also falls through to returning the floor.
                if (start > EARLIEST_EXPORT_MS) {
                    return start;
                }
            }
            return EARLIEST_EXPORT_MS;
        } catch (Exception e) {
            Log.w("YuejuCalReader", "earliestStartMs failed", e);
            return EARLIEST_EXPORT_MS;
        }
    }

    /**
     * Reads every events row into map, keyed by event id, with a later row replacing an earlier
     * one. Columns are read by position, so the projection must follow BASE_EVENT_COLUMNS order,
     * and withUid needs positions 5 and 6. Query errors propagate to buildExport, which handles
     * the fallback.
     */
    public static void loadEvents(ContentResolver contentResolver, String[] columns, HashMap<Long, EventInfo> map,
            boolean withUid) throws IOException {
        try (Cursor cursor = contentResolver.query(CalendarContract.Events.CONTENT_URI, columns, null, null, null)) {
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                long eventId = cursor.getLong(0);
                String uid;
                if (withUid) {
                    // prefer uid2445, fall back to _sync_id
                    uid = cursor.isNull(5) ? null : cursor.getString(5);
                    if (uid == null) {
                        uid = "";
                    }
                    String syncId = cursor.isNull(6) ? null : cursor.getString(6);
                    if (syncId == null) {
                        syncId = "";
                    }
                    // For example, a uid of "  " is blank, so the sync id is used instead.
                    if (StringsKt.isBlank(uid)) {
                        uid = syncId;
                    }
                } else {
                    uid = "";
                }
                long calendarId = cursor.getLong(1);
                // The trimmed value is stored, so a uid padded with spaces is exported without
                // them.
                String trimmedUid = StringsKt.trim(uid).toString();
                String rrule = cursor.isNull(3) ? null : cursor.getString(3);
                if (rrule == null) {
                    rrule = "";
                }
                // Deleted is true only when the value is present and equal to 1.
                map.put(eventId, new EventInfo(calendarId, trimmedUid, rrule, !cursor.isNull(4) && cursor.getInt(4) == 1));
            }
        }
    }

    /**
     * A new formatter is built on each call, so no SimpleDateFormat instance, which is not
     * thread-safe, is shared. For example, EARLIEST_EXPORT_MS gives "2000-01-01T00:00:00Z".
     */
    public static String formatUtcDateTime(long timeMs) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(new Date(timeMs));
    }

    /**
     * For example, EARLIEST_EXPORT_MS gives "2000-01-01".
     */
    public static String formatUtcDate(long timeMs) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(new Date(timeMs));
    }

    /**
     * Year of the instant in UTC; for example, EARLIEST_EXPORT_MS gives 2000. Locale.US keeps the
     * digits parseable.
     */
    public static int yearOf(long timeMs) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String year = simpleDateFormat.format(new Date(timeMs));
        return Integer.parseInt(year);
    }
}

// Stand-in for the phone's system calendar provider (CalendarContract, authority
// com.android.calendar), which no registry serves and Robolectric lacks: three tables in an
// in-memory SQLite database with the columns that CalendarExporter reads. Register it with
// Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY) and fill it
// through insert; an occurrence of a recurring event is one instances row (no expansion).
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class CalendarProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, account_name TEXT,"
                + " account_type TEXT, ownerAccount TEXT, visible INTEGER DEFAULT 1,"
                + " calendar_access_level INTEGER DEFAULT 0, isPrimary INTEGER)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, eventLocation TEXT,"
                + " description TEXT, dtstart INTEGER, allDay INTEGER DEFAULT 0, eventTimezone TEXT, rrule TEXT,"
                + " eventStatus INTEGER, deleted INTEGER DEFAULT 0, uid2445 TEXT, _sync_id TEXT)");
        db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY, event_id INTEGER, begin INTEGER, end INTEGER)");
        return true;
    }

    /** calendars, events, or instances/when/{begin}/{end}: the instances overlapping that range. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table = path.get(0);
        if (table.equals("instances")) {
            table = "instances JOIN events ON events._id = instances.event_id"
                    + " JOIN calendars ON calendars._id = events.calendar_id";
            // The caller's selection and arguments are replaced here, so in this stub a filter
            // passed with an instances query is ignored, while the system calendar provider
            // applies it on top of the time range.
            selection = "begin <= ? AND end >= ?";
            selectionArgs = new String[]{path.get(3), path.get(2)};
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates and deletes throw in this stub, while the system calendar provider lets callers
        // with write access change and remove rows.
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }
}

/*
 * Holds immutable per-event data from the events table: the calendar id, trimmed uid, rule and
 * deleted flag, keyed by event id.
 */
package app.calendar;

public final class EventInfo {
    public final long calendarId;
    public final boolean deleted;
    public final String rrule;
    public final String uid;

    public EventInfo(long calendarId, String uid, String rrule, boolean deleted) {
        this.calendarId = calendarId;
        this.uid = uid;
        this.rrule = rrule;
        this.deleted = deleted;
    }
}

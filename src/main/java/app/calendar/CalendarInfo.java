/*
 * Holds the immutable title and account details of one calendar, looked up by calendar id when
 * instance objects are built.
 */
package app.calendar;

public final class CalendarInfo {
    public final String title;
    public final String accountName;
    public final String accountType;

    public CalendarInfo(String title, String accountName, String accountType) {
        this.title = title;
        this.accountName = accountName;
        this.accountType = accountType;
    }
}

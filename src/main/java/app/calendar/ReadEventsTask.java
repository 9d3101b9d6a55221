/*
 * Reads an export over a time range and always posts exactly one CalendarTask reply: kind 1 with
 * the JSON, or kind 2 with the exception.
 */
package app.calendar;

import cn.yuejuzhineng.yueju_calendar.MainActivity;

import io.flutter.plugin.common.MethodChannel.Result;

import org.json.JSONObject;

/**
 * 在线程池里读 Calendar Provider，结果或失败信息都回拍到主线程交回。
 */
public final class ReadEventsTask implements Runnable {
    public final Result result;
    public final MainActivity activity;
    public final Long toMs;
    public final Long fromMs;

    public ReadEventsTask(Long fromMs, MainActivity activity, Long toMs, Result result) {
        this.fromMs = fromMs;
        this.activity = activity;
        this.toMs = toMs;
        this.result = result;
    }

    @Override
    public final void run() {
        long fromMillis;
        long toMillis;
        try {
            // A missing fromMs falls back to the earliest event start, and a missing toMs falls
            // back to the current time, so calling with no arguments exports everything up to now.
            fromMillis =
                    fromMs != null
                            ? fromMs
                            : CalendarExporter.earliestStartMs(activity.getContentResolver());
            toMillis = toMs != null ? toMs : System.currentTimeMillis();
            JSONObject json =
                    CalendarExporter.buildExport(
                            activity.getApplicationContext(), fromMillis, toMillis);
            activity.handler.post(new CalendarTask(result, json, 1));
        } catch (Exception e) {
            // Any exception is caught here, including one from the earliest-start fallback, and is
            // passed on as a READ_FAILED reply.
            activity.handler.post(new CalendarTask(result, e, 2));
        }
    }
}

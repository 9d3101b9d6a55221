/*
 * Runs one of three jobs chosen by kind, so one class serves both background work and main-thread
 * replies. Kind 0 comes only from the activity constructor: it reads the earliest start and posts
 * an EarliestStartReply. Kinds 1 and 2 are built by ReadEventsTask to deliver its JSON export or
 * its exception.
 */
package app.calendar;

import cn.yuejuzhineng.yueju_calendar.MainActivity;

import io.flutter.plugin.common.MethodChannel.Result;

import org.json.JSONObject;

/**
 * 按 kind 执行：0 在后台读最早的开始时间并回拍到主线程；
 * 1 把读取出来的 export 交回；其它情况把读取失败信息交回。
 */
public final class CalendarTask implements Runnable {
    public final int kind;
    public final Result result;
    public final Object payload;

    public CalendarTask(Result result, Object payload, int kind) {
        this.kind = kind;
        this.result = result;
        this.payload = payload;
    }

    public CalendarTask(MainActivity activity, Result result) {
        this.kind = 0;
        this.payload = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    // The payload type depends on kind: an activity for 0, a JSONObject for 1, and
                    // an Exception for any other value.
                    MainActivity activity = (MainActivity) payload;
                    long earliestStartMs = CalendarExporter.earliestStartMs(activity.getContentResolver());
                    activity.handler.post(new EarliestStartReply(result, earliestStartMs));
                    return;
                }
            case 1:
                {
                    JSONObject json = (JSONObject) payload;
                    // The export is sent as a JSON string, not as a map.
                    result.success(json.toString());
                    return;
                }
            default:
                {
                    Exception e = (Exception) payload;
                    // When the exception has no message, its class name is used, so a bare
                    // NullPointerException reports "java.lang.NullPointerException".
                    String message = e.getMessage();
                    result.error(
                            "READ_FAILED",
                            message != null ? message : e.getClass().getName(),
                            null);
                    return;
                }
        }
    }
}

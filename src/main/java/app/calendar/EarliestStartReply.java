/*
 * Holds a Result and a start time that has already been read, so that the reply can be sent later
 * from the thread that runs it.
 */
package app.calendar;

import io.flutter.plugin.common.MethodChannel.Result;

/**
 * 在主线程把最早的事件开始时间交回调用方。
 */
public final class EarliestStartReply implements Runnable {
    public final Result result;
    public final long earliestStartMs;

    public EarliestStartReply(Result result, long earliestStartMs) {
        this.result = result;
        this.earliestStartMs = earliestStartMs;
    }

    @Override
    public final void run() {
        result.success(earliestStartMs);
    }
}

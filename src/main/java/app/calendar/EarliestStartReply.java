package app.calendar;

import N.l_2;

/**
 * 在主线程把最早的事件开始时间交回调用方。
 */
public final class EarliestStartReply implements Runnable {
    public final l_2 result;
    public final long earliestStartMs;

    public EarliestStartReply(l_2 result, long earliestStartMs) {
        this.result = result;
        this.earliestStartMs = earliestStartMs;
    }

    @Override
    public final void run() {
        // The primitive value is boxed so it is returned as a Long.
        Long value = earliestStartMs;
        result.d(value);
    }
}

/*
 * Plays the Dart caller for the tests and the example. send goes through the channel registry,
 * then lets queued background work and main-thread posts run so an answer has arrived before it
 * returns. insert writes provider rows through the application's content resolver and hands back
 * their ids.
 */
package app.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import cn.yuejuzhineng.yueju_calendar.MainActivity;

import host.MethodChannels;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for the example and the tests: what the Dart side sends on the app.calendar
 * channel, and rows for the calendar stand-in.
 */
final class DartSide {
    private DartSide() {
    }

    /** One answer, as the Dart side would receive it. */
    static final class Answer implements Result {
        /**
         * Only the latest value of each kind is kept; error keeps the code and drops the message
         * and details.
         */
        Object value;
        String code;
        boolean notImplemented;

        @Override
        public void success(Object value) {
            this.value = value;
        }

        @Override
        public void error(String code, String message, Object details) {
            this.code = code;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }

        @Override
        public String toString() {
            // notImplemented is shown ahead of an error code, and an error code ahead of a value;
            // a null value prints as null.
            return notImplemented ? "not implemented" : code != null ? "error " + code : String.valueOf(value);
        }
    }

    /** Sends one call, then waits for the executor and runs the main looper, as the host would. */
    static Answer send(MainActivity activity, String method, Map<String, ?> arguments) throws Exception {
        Answer answer = new Answer();
        MethodChannels.send("app.calendar", new MethodCall(method, arguments), answer);
        // Waiting on an empty task works because the executor has a single thread: the empty task
        // runs only after every task queued before it.
        activity.executor.submit(() -> { }).get();
        // Answers are posted to the main looper, so they reach the Answer only once it has been
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    /** Inserts one row from key, value pairs, and gives back its id. */
    static long insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            // Arguments alternate key and value; every key must be a String and the count must be
            // even.
            values.putObject((String) pairs[i], pairs[i + 1]);
        }
        // The id is the last path segment of the returned uri, which the provider builds from the
        // new row's id.
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values));
    }
}

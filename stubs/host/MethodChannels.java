// Stand-in for the Flutter engine's method channels: the app registers a handler under a channel
// name, and the Dart side (here the README's example and the tests) sends calls by that name. No
// codec and no threads: a call runs on the caller's thread.
package host;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Map;

public final class MethodChannels {
    private static final Map<String, MethodCallHandler> HANDLERS = new HashMap<>();

    private MethodChannels() {
    }

    public static void register(String channel, MethodCallHandler handler) {
        HANDLERS.put(channel, handler);
    }

    /** A channel without a handler answers as not implemented, as the engine does. */
    public static void send(String channel, MethodCall call, Result result) {
        MethodCallHandler handler = HANDLERS.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // An exception from the handler reaches the sender in this stub, while Flutter's
            // MethodChannel catches it and answers with an error.
            handler.onMethodCall(call, result);
        }
    }
}

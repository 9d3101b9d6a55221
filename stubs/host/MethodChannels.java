// Stand-in for the Flutter engine's method channels: the app registers a handler under a channel
// name, and the Dart side (here the README's example and the tests) sends calls by that name. No
// codec and no threads: a call runs on the caller's thread.
package host;

import D.a_2;

import N.l_2;

import O.i_2;

import java.util.HashMap;
import java.util.Map;

public final class MethodChannels {
    private static final Map<String, i_2> HANDLERS = new HashMap<>();

    private MethodChannels() {
    }

    public static void register(String channel, i_2 handler) {
        HANDLERS.put(channel, handler);
    }

    /** A channel without a handler answers as not implemented, as the engine does. */
    public static void send(String channel, a_2 call, l_2 result) {
        i_2 handler = HANDLERS.get(channel);
        if (handler == null) {
            result.b();
        } else {
            handler.q(call, result);
        }
    }
}

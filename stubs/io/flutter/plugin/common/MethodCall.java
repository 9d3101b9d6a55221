// Stand-in for the Flutter embedding's MethodCall: one method call from the Dart side.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    /** The method name. */
    public final String method;
    /** The arguments, a map of named values or null. */
    public final Map<String, ?> arguments;

    public MethodCall(String method, Map<String, ?> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument, or null when it or the map of arguments is absent. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) arguments.get(key);
    }
}

// Stand-in for the Flutter embedding's MethodCall: one method call from the Dart side.
package D;

import java.util.Map;

public final class a_2 {
    /** The method name. */
    public final String c;
    /** The arguments, a map of named values or null. */
    public final Map<String, ?> arguments;

    public a_2(String method, Map<String, ?> arguments) {
        this.c = method;
        this.arguments = arguments;
    }

    /** The named argument, or null when it or the map of arguments is absent. */
    public Object v(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}

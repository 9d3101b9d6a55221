// Stand-in for the Flutter embedding's MethodChannel, for the two types it holds that the code
// names: the answer to one method call, and the handler of method calls.
package io.flutter.plugin.common;

public final class MethodChannel {
    private MethodChannel() {
    }

    public interface Result {
        /** Success, with the value handed back to the Dart side. */
        void success(Object value);

        /** Error, with a code, a message and optional details. */
        void error(String code, String message, Object details);

        /** The method is not implemented. */
        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}

// Stand-in for the Flutter embedding's MethodChannel.Result: the answer to one method call.
package N;

public interface l_2 {
    /** Success, with the value handed back to the Dart side. */
    void d(Object value);

    /** Error, with a code, a message and optional details. */
    void a(String code, String message, Object details);

    /** The method is not implemented. */
    void b();
}

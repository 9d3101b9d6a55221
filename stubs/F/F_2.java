// Stand-in for the Flutter embedding's KeyEventChannel.EventResponseHandler.
package F;

public interface F_2 {
    void a(boolean handled);
}

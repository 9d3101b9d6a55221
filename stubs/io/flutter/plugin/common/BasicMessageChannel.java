// Stand-in for the Flutter embedding's BasicMessageChannel, for its Reply: the reply to a message
// sent to the framework.
package io.flutter.plugin.common;

public final class BasicMessageChannel {
    private BasicMessageChannel() {
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}

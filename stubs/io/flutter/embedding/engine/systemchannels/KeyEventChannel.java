// Stand-in for the Flutter embedding's KeyEventChannel, for its EventResponseHandler.
package io.flutter.embedding.engine.systemchannels;

public final class KeyEventChannel {
    private KeyEventChannel() {
    }

    public interface EventResponseHandler {
        void onFrameworkResponse(boolean isEventHandled);
    }
}

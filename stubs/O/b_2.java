// Stand-in for the Flutter embedding's BasicMessageChannel.Reply: the reply to a message sent to
// the framework.
package O;

public interface b_2 {
    void n(Object reply);
}

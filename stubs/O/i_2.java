// Stand-in for the Flutter embedding's MethodChannel.MethodCallHandler.
package O;

import D.a_2;

import N.l_2;

public interface i_2 {
    void q(a_2 call, l_2 result);
}

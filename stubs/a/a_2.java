// Stand-in for the short name under which the code calls kotlin-stdlib's map helpers.
package a;

import kotlin.collections.MapsKt;

public final class a_2 {
    private a_2() {
    }

    /** The capacity of a hash map that is to hold expectedSize entries. */
    public static int r(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }
}

// Stand-in for outside code that can't be had here (com.TryRoom_2).
// AdManager calls DianePie where an ad would load or show; this stand-in does nothing.
package com;

public final class TryRoom_2 {
    private TryRoom_2() {}

    public static void DianePie() {
    }
}

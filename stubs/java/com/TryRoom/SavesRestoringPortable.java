// Stand-in for outside code that can't be had here (com.TryRoom.SavesRestoringPortable).
// MainActivity calls DoSmth before super.onCreate; this stand-in does nothing.
package com.TryRoom;

import android.app.Activity;

public final class SavesRestoringPortable {
    private SavesRestoringPortable() {}

    public static void DoSmth(Activity activity) {
    }
}

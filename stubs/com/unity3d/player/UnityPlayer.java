// Stand-in for Unity's UnityPlayer, the engine that loads this plug-in. UnitySendMessage is how the plug-in answers the
// game; here each message is logged and kept in order for the host (the example or a test) to read.
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + " " + method + " " + message);
        messages.add(new String[]{gameObject, method, message});
    }
}

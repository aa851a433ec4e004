// Plain stand-in for Unity's UnityPlayer, which the game's engine provides: it prints each message
// and keeps it for the tests and the example.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    /** Every message sent, as {gameObject, method, message}. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    /**
     * Only prints and keeps it; Unity calls the GameObject's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + " " + method + " " + message);
        messages.add(new String[]{gameObject, method, message});
    }
}

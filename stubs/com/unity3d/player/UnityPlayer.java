/*
 * Stand-in for the Unity engine's player class, which a Unity game brings and this library looks
 * up by name. It keeps every message sent to the game, in order, and prints it.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /**
     * Each message as {gameObject, methodName, message}.
     */
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        messages.add(new String[]{gameObject, methodName, message});
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + " " + message);
    }
}

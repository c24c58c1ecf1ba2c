// Stand-in for Unity's UnityPlayer: keeps each message sent to the Unity scripts instead of delivering it.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

	/** One message sent to a Unity GameObject's method. */
	public static final class SentMessage {
		public final String gameObject;
		public final String method;
		public final String message;

		SentMessage(String gameObject, String method, String message) {
			this.gameObject = gameObject;
			this.method = method;
			this.message = message;
		}

		@Override
		public String toString() {
			return gameObject + "." + method + "(" + message + ")";
		}
	}

	/** Every message sent so far, oldest first; safe to read and clear from any thread. */
	public static final List<SentMessage> sentMessages = new CopyOnWriteArrayList<SentMessage>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		sentMessages.add(new SentMessage(gameObject, method, message));
	}
}

package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvevex.lpp.CLibad;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.draviria.android.sdk.Kiwi;
import jp.draviria.webviewkiwi.MainActivity;
import jp.valdelix.sdk.reward.core.RewardNetwork;
import jp.valdelix.sdk.reward.core.RewardNetworkHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, as Unity's player does it: starts MainActivity, then makes the calls listed in
 * the file named by -Dexample.calls (see README), printing each result and each message sent back
 * to Unity, and running the main looper between calls. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	private MainActivity activity;
	private final Map<String, Object> targets = new HashMap<>();
	private int printed;

	@Test
	public void run() throws Exception {
		String file = System.getProperty("example.calls", "");
		if (file.isEmpty() || file.startsWith("$")) {
			System.out.println("HostExample: name a calls file with -Dexample.calls=FILE");
			return;
		}
		stubserver.StubServer.start();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Context app = activity.getApplicationContext();
		targets.put("Kiwi", new Kiwi(app));
		targets.put("RewardNetwork", RewardNetwork.class);
		targets.put("CLibad", new CLibad());
		printed = UnityPlayer.sentMessages.size();
		for (String line : Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8)) {
			List<String> words = split(line.trim());
			if (words.isEmpty() || words.get(0).startsWith("#")) continue;
			System.out.println("> " + line.trim());
			if (words.get(0).equals("sleep")) {
				loop(Long.parseLong(words.get(1)));
				continue;
			}
			try {
				System.out.println("= " + show(call(words.get(0), words.subList(1, words.size()))));
			} catch (java.lang.reflect.InvocationTargetException e) {
				System.out.println("! " + e.getCause());
			} catch (Exception e) {
				System.out.println("! " + e);
			}
			loop(300);
		}
	}

	/** "name args" calls the activity; "Kiwi.name", "RewardNetwork.name", "CLibad.name" the libraries. */
	private Object call(String name, List<String> args) throws Exception {
		Object target = activity;
		int dot = name.indexOf('.');
		if (dot > 0) {
			target = targets.get(name.substring(0, dot));
			if (target == null) throw new IllegalArgumentException("no target " + name.substring(0, dot));
			name = name.substring(dot + 1);
		}
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		Exception last = new NoSuchMethodException(name + " taking " + args.size() + " arguments");
		for (Method m : type.getMethods()) {
			if (!m.getName().equals(name)) continue;
			Object[] values = new Object[m.getParameterCount()];
			int next = 0;
			try {
				for (int i = 0; i < values.length; i++) {
					Type t = m.getGenericParameterTypes()[i];
					Object given = given(m.getParameterTypes()[i]);
					if (given != null) {
						values[i] = given;
					} else if (next < args.size()) {
						values[i] = convert(args.get(next++), t);
					} else {
						throw new IllegalArgumentException("too few arguments");
					}
				}
				if (next != args.size()) throw new IllegalArgumentException("too many arguments");
			} catch (IllegalArgumentException e) {
				last = e;
				continue;
			}
			Object result = m.invoke(target instanceof Class ? null : target, values);
			return m.getReturnType() == void.class ? "(void)" : result;
		}
		throw last;
	}

	/** What the host hands in itself: the context, the activity, handlers that print. */
	private Object given(Class<?> c) {
		if (c == Handler.class) {
			return new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					System.out.println("  handler: what=" + msg.what + " arg1=" + msg.arg1 + " obj=" + msg.obj);
				}
			};
		}
		if (c == RewardNetworkHandler.class) {
			return new RewardNetworkHandler() {
				public void onSuccess(Object response) {
					System.out.println("  onSuccess: " + response);
				}
				public void onFailure(Throwable e) {
					System.out.println("  onFailure: " + e);
				}
			};
		}
		if (c == Activity.class) return activity;
		if (c == Context.class) return activity.getApplicationContext();
		return null;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object convert(String word, Type t) {
		Class<?> c = t instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) t).getRawType() : (Class<?>) t;
		if (word.equals("null") && !c.isPrimitive()) return null;
		if (c == String.class) return word;
		if (c == int.class || c == Integer.class) return Integer.valueOf(word);
		if (c == long.class || c == Long.class) return Long.valueOf(word);
		if (c == float.class || c == Float.class) return Float.valueOf(word);
		if (c == boolean.class || c == Boolean.class) {
			if (!word.equals("true") && !word.equals("false")) throw new IllegalArgumentException(word);
			return Boolean.valueOf(word);
		}
		if (c == String[].class) return word.isEmpty() || word.equals("-") ? new String[0] : word.split(",", -1);
		if (c == byte[].class) return word.getBytes(StandardCharsets.UTF_8);
		if (c == File.class) return new File(word);
		if (c == JSONObject.class) {
			try {
				return new JSONObject(word);
			} catch (org.json.JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
		if (c.isEnum()) return Enum.valueOf((Class) c, word);
		if (c == List.class || c == Map.class) {
			// "k=v,k=v": name/value pairs (RewardNetwork.setSessionParameters) or a map
			Map<String, String> map = new java.util.LinkedHashMap<>();
			List<Object> pairs = new ArrayList<>();
			for (String kv : word.isEmpty() || word.equals("-") ? new String[0] : word.split(",")) {
				String[] p = kv.split("=", 2);
				map.put(p[0], p.length > 1 ? p[1] : "");
				pairs.add(new org.apache.http.message.BasicNameValuePair(p[0], p.length > 1 ? p[1] : ""));
			}
			return c == Map.class ? map : pairs;
		}
		throw new IllegalArgumentException("can't make a " + c.getSimpleName());
	}

	/** Runs the main looper for the given time, printing what was sent to Unity meanwhile. */
	private void loop(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			for (; printed < UnityPlayer.sentMessages.size(); printed++) {
				System.out.println("  UnitySendMessage: " + UnityPlayer.sentMessages.get(printed));
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	private static String show(Object result) {
		if (result instanceof Object[]) return Arrays.toString((Object[]) result);
		return String.valueOf(result);
	}

	/** Words split on spaces; "double quotes" keep spaces, and "" is the empty word. */
	private static List<String> split(String line) {
		List<String> words = new ArrayList<>();
		StringBuilder w = null;
		boolean quoted = false;
		for (char ch : line.toCharArray()) {
			if (ch == '"') {
				quoted = !quoted;
				if (w == null) w = new StringBuilder();
			} else if (ch == ' ' && !quoted) {
				if (w != null) words.add(w.toString());
				w = null;
			} else {
				if (w == null) w = new StringBuilder();
				w.append(ch);
			}
		}
		if (w != null) words.add(w.toString());
		return words;
	}
}

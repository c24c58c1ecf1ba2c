/*
 * Drives the app from a script, one line at a time. run reads each line and split breaks it into
 * words. call then finds a public method by name and word count, filling Handler, Activity and
 * Context parameters through given and converting the other words with convert. After every line,
 * loop advances the main looper by the wall time passed, prints new UnityPlayer.sentMessages,
 * opens the screens the app asked for through startActivities and hands back the results of
 * finished ones. screens and requestCodes are parallel lists shared by loop and back, and
 * MainActivity stays at index 0 throughout.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alvevex.lpp.CLibad;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import jp.draviria.android.sdk.Kiwi;
import jp.draviria.webviewkiwi.MainActivity;
import jp.valdelix.sdk.reward.core.RewardNetwork;
import jp.valdelix.sdk.reward.core.RewardNetworkHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part, as Unity's player does it: starts MainActivity, then makes the calls listed in
 * the file named by -Dexample.calls (see README), printing each result and each message sent back
 * to Unity, and running the main looper between calls. As Android does, it binds the app's own
 * services, gives MediaPlayer a sound file's length, starts the app's own activities that the app
 * asks for and hands their results back. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	/**
	 * The first screen: call reaches it for names without a dot, and its shadow is the one whose
	 * started activities are read.
	 */
	private MainActivity activity;
	/** The screens, MainActivity first and the top one last, with the request code each was started with. */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	/**
	 * Request code of each entry of screens at the same index; a negative code means no result is
	 * handed back when that screen finishes.
	 */
	private final List<Integer> requestCodes = new ArrayList<>();
	/**
	 * Maps the prefix before the dot in a call name to its receiver; a Class value means the
	 * method is invoked with no instance.
	 */
	private final Map<String, Object> targets = new HashMap<>();
	/**
	 * Index in UnityPlayer.sentMessages of the next message to print; it is set after setup, so
	 * messages sent during startup are never printed.
	 */
	private int printed;
	/**
	 * Wall time already given to the main looper; each pass of loop idles it for the difference,
	 * so delayed messages fire on real time.
	 */
	private long clock = System.currentTimeMillis();

	@Test
	public void run() throws Exception {
		// A missing property, or one still beginning with "$", counts as unset, so the run prints
		// a hint and ends without failing.
		String file = System.getProperty("example.calls", "");
		if (file.isEmpty() || file.startsWith("$")) {
			System.out.println("HostExample: name a calls file with -Dexample.calls=FILE");
			return;
		}
		stubserver.StubServer.start();
		// Android creates a bound service of the app's own and hands its binder to the connection
		System.setProperty("robolectric.bindRealServices", "true");
		// a device reads a sound's length from its file (here WAV, AU or AIFF); others don't play
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			String name = fd + "@" + offset;
			try {
				// left open: the file is the player's
				AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(new FileInputStream(fd)));
				// Frames divided by frames per second, in milliseconds: 88200 frames at 44100 Hz
				// give 2000.
				int millis = (int) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(name), new ShadowMediaPlayer.MediaInfo(millis, 0));
			} catch (Exception e) {
				// no media info: the player refuses the file
			}
			// The info was filed under this same fd@offset name, so the player finds it through
			// the name returned here.
			return name;
		});
		// MainActivity goes in at index 0 with code -1; loop never removes index 0, so it never
		// hands a result anywhere.
		screens.add(Robolectric.buildActivity(MainActivity.class).setup());
		requestCodes.add(-1);
		activity = (MainActivity) screens.get(0).get();
		Context app = activity.getApplicationContext();
		targets.put("Kiwi", new Kiwi(app));
		targets.put("RewardNetwork", RewardNetwork.class);
		targets.put("CLibad", new CLibad());
		printed = UnityPlayer.sentMessages.size();
		// Lines run in order: blank and # lines are skipped, "sleep N" runs the looper N ms,
		// "back" sends the back key, and anything else is a call whose result is printed after "=
		// " or whose failure is printed after "! ".
		for (String line : Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8)) {
			List<String> words = split(line.trim());
			if (words.isEmpty() || words.get(0).startsWith("#")) continue;
			System.out.println("> " + line.trim());
			if (words.get(0).equals("sleep")) {
				loop(Long.parseLong(words.get(1)));
				continue;
			}
			if (words.get(0).equals("back")) {
				back();
				// Running the looper 300 ms after each step lets posted work and screen changes
				// show before the next line runs.
				loop(300);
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
		// Example: "Kiwi.foo" targets the Kiwi instance and looks up foo, while "foo" alone
		// targets the activity; an unknown prefix fails at once.
		Object target = activity;
		int dot = name.indexOf('.');
		if (dot > 0) {
			target = targets.get(name.substring(0, dot));
			if (target == null) throw new IllegalArgumentException("no target " + name.substring(0, dot));
			name = name.substring(dot + 1);
		}
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		// Thrown when no overload fits, replaced each time by the reason the latest overload tried
		// was rejected.
		Exception last = new NoSuchMethodException(name + " taking " + args.size() + " arguments");
		// of the overloads that fit, the one with the most parameters, the same one every run
		Method[] methods = type.getMethods();
		// Ties of equal count are broken by toString, so the order doesn't depend on getMethods,
		// which has no set order.
		Arrays.sort(methods, Comparator.comparingInt(Method::getParameterCount).reversed().thenComparing(Method::toString));
		for (Method m : methods) {
			if (!m.getName().equals(name)) continue;
			Object[] values = new Object[m.getParameterCount()];
			int next = 0;
			try {
				// Given types take no word; each other parameter takes the next word. Example: a
				// method (Context, String, int) with words "a 3" gets the application context, "a"
				// and 3.
				for (int i = 0; i < values.length; i++) {
					Type t = m.getGenericParameterTypes()[i];
					Object given = given(m.getParameterTypes()[i]);
					if (given != null) {
						values[i] = given;
					} else if (next < args.size()) {
						// convert rejects a word with IllegalArgumentException, and
						// NumberFormatException is one too, so a word of the wrong kind moves on
						// to the next overload instead of failing the line.
						values[i] = convert(args.get(next++), t);
					} else {
						throw new IllegalArgumentException("too few arguments");
					}
				}
				// Leftover words reject this overload as well, so a shorter overload later in the
				// order may still be chosen.
				if (next != args.size()) throw new IllegalArgumentException("too many arguments");
			} catch (IllegalArgumentException e) {
				last = e;
				continue;
			}
			// Exceptions thrown by invoke leave call at once; later overloads are not tried.
			Object result = m.invoke(target instanceof Class ? null : target, values);
			// void methods show as "(void)", which tells them apart from a method that returned
			// null.
			return m.getReturnType() == void.class ? "(void)" : result;
		}
		throw last;
	}

	/** What the host hands in itself: the context, the activity, handlers that print. */
	private Object given(Class<?> c) {
		// These handlers run on the main looper, so their messages print only while loop is
		// running it.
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
		// Any other type returns null, meaning the parameter must come from the words.
		if (c == Activity.class) return activity;
		if (c == Context.class) return activity.getApplicationContext();
		return null;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object convert(String word, Type t) {
		// For a generic type such as List<X>, only the raw class is matched; type arguments are
		// ignored.
		Class<?> c = t instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) t).getRawType() : (Class<?>) t;
		// The word null gives null for object types; for a primitive type it goes on and fails to
		// parse, rejecting the overload.
		if (word.equals("null") && !c.isPrimitive()) return null;
		if (c == String.class) return word;
		if (c == int.class || c == Integer.class) return Integer.valueOf(word);
		if (c == long.class || c == Long.class) return Long.valueOf(word);
		if (c == float.class || c == Float.class) return Float.valueOf(word);
		if (c == boolean.class || c == Boolean.class) {
			// Anything but exactly true or false is refused, where Boolean.valueOf alone would
			// turn it into false.
			if (!word.equals("true") && !word.equals("false")) throw new IllegalArgumentException(word);
			return Boolean.valueOf(word);
		}
		// Limit -1 keeps empty items: "a,,b" gives three items and "a," gives two, while an empty
		// word or "-" gives none.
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
		// Constant names must match exactly; otherwise the IllegalArgumentException from valueOf
		// rejects the overload.
		if (c.isEnum()) return Enum.valueOf((Class) c, word);
		if (c == List.class || c == Map.class) {
			// "k=v,k=v": name/value pairs (RewardNetwork.setSessionParameters) or a map
			Map<String, String> map = new java.util.LinkedHashMap<>();
			List<Object> pairs = new ArrayList<>();
			// Example: "id=7,flag" gives the map {id=7, flag=} or the pairs id=7 and flag=""; only
			// the first "=" splits, so a value may hold "=".
			for (String kv : word.isEmpty() || word.equals("-") ? new String[0] : word.split(",")) {
				String[] p = kv.split("=", 2);
				map.put(p[0], p.length > 1 ? p[1] : "");
				pairs.add(new org.apache.http.message.BasicNameValuePair(p[0], p.length > 1 ? p[1] : ""));
			}
			return c == Map.class ? map : pairs;
		}
		throw new IllegalArgumentException("can't make a " + c.getSimpleName());
	}

	/**
	 * Runs the main looper for the given time, Android's clock keeping pace, printing what was sent
	 * to Unity meanwhile; starts the screens asked for and hands back the results of those finished.
	 */
	private void loop(long millis) throws Exception {
		// The do-while makes even 0 ms do one full pass.
		long end = System.currentTimeMillis() + millis;
		do {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
			clock = now;
			for (; printed < UnityPlayer.sentMessages.size(); printed++) {
				System.out.println("  UnitySendMessage: " + UnityPlayer.sentMessages.get(printed));
			}
			startActivities();
			// Walks from the top down, so removing index n shifts only entries already visited; n
			// > 0 leaves MainActivity in place.
			for (int n = screens.size() - 1; n > 0; n--) {
				Activity screen = screens.get(n).get();
				if (!screen.isFinishing()) continue;
				// The finished screen goes through pause, stop and destroy, as Android would,
				// before it is dropped.
				screens.remove(n).pause().stop().destroy();
				if (requestCodes.remove(n) >= 0) { // to the screen that started it
					// After the removal, n - 1 is the screen just below, and it receives the
					// finished screen's intent, result code and result intent.
					shadowOf(screens.get(n - 1).get()).receiveResult(screen.getIntent(),
							shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
				}
			}
			// Sleeps so that wall time passes and the next pass has time to idle.
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * The back key, down and up, to the top screen as the device sends it: first to the screen's
	 * WebView, which has the focus there (Robolectric's neither takes it nor hands keys on).
	 */
	private void back() {
		// Only the top screen, the last entry of screens, gets the key.
		Activity top = screens.get(screens.size() - 1).get();
		WebView web = webView(top.getWindow().getDecorView());
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
			// The activity gets an event only when there is no shown WebView or the WebView didn't
			// handle it; down and up are decided separately.
			if (web == null || !key.dispatch(web, web.getKeyDispatcherState(), web)) top.dispatchKeyEvent(key);
		}
	}

	/** Prints each activity intent the app sent; starts those of the app's own manifest, as Android does. */
	private void startActivities() throws ClassNotFoundException {
		Context app = activity.getApplicationContext();
		IntentForResult started;
		// Drains every activity start recorded on MainActivity's shadow since the last pass.
		while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			Intent i = started.intent;
			System.out.println("  started: " + (i.getComponent() != null ? i.getComponent().getClassName() : i.getAction())
					+ (i.getData() != null ? " " + i.getData() : ""));
			ResolveInfo own = app.getPackageManager().resolveActivity(i, 0);
			if (own == null || !own.activityInfo.packageName.equals(app.getPackageName())) continue;
			// The screen is built with the app's own intent, so getIntent inside it returns what
			// was sent.
			screens.add(Robolectric.buildActivity(Class.forName(own.activityInfo.name).asSubclass(Activity.class), i).setup());
			requestCodes.add(started.requestCode);
		}
	}

	/** The screen's WebView, if one is shown. */
	private static WebView webView(View v) {
		// A hidden WebView doesn't count and its children aren't searched; otherwise the search is
		// depth-first in child order and the first match wins.
		if (v instanceof WebView) return v.isShown() ? (WebView) v : null;
		for (int n = 0; v instanceof ViewGroup && n < ((ViewGroup) v).getChildCount(); n++) {
			WebView web = webView(((ViewGroup) v).getChildAt(n));
			if (web != null) return web;
		}
		return null;
	}

	private static String show(Object result) {
		// Object arrays print element by element; primitive arrays such as byte[] fall through to
		// String.valueOf.
		if (result instanceof Object[]) return Arrays.toString((Object[]) result);
		return String.valueOf(result);
	}

	/** Words split on spaces; "double quotes" keep spaces, and "" is the empty word. */
	private static List<String> split(String line) {
		List<String> words = new ArrayList<>();
		StringBuilder w = null;
		boolean quoted = false;
		// Example: a "b c" "" gives a, "b c" and the empty word, because a quote also starts a
		// word; quotes inside a word are dropped, so x"y z" is the single word "xy z".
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

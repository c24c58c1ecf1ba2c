// Part of the stand-in server (stubs/server) for the social platform and the reward network, which can't be had.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * The social platform stand-in's memory: the app's settings, users, sessions and everything posted,
 * kept in this JVM. Entries are maps (id, from, to, ...); the endpoints render them.
 */
final class PlatformData {

    /** The app the platform knows: the same settings the app's native library answers. */
    static final String APP_ID = setting("KIWI_APP_ID");
    static final String APP_DIR = setting("KIWI_APP_DIR");
    static final String CONSUMER_KEY = setting("KIWI_CONSUMER_KEY");
    static final String CONSUMER_SECRET = setting("KIWI_CONSUMER_SECRET");

    static final String SESSION_COOKIE = "kiwi_session";
    static final String LOGIN_COOKIE = "kiwi_login";
    static final String UDID_COOKIE = "kiwi_udid";

    static final class User {
        final String uuid;
        String nickname;
        /** 1 member (login.php with credentials), 3 trial (udid_session). */
        final int type;
        boolean installed;
        long lastLogin;
        int points;
        long coins;
        final Set<String> devices = new LinkedHashSet<>();
        final Map<String, Object> appdata = new LinkedHashMap<>();
        final Set<String> ignores = new LinkedHashSet<>();
        final String since = now();

        User(String uuid, String nickname, int type) {
            this.uuid = uuid;
            this.nickname = nickname;
            this.type = type;
        }
    }

    /**
     * Kept only in memory, so restarting the server forgets every user, session, post and score
     * that the real platform would keep.
     */
    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, String> sessions = new HashMap<>();
    static final Map<String, String> logins = new HashMap<>();
    /** Entries by kind: board, minimail, alert, group, respect, point, coin, activities, achievement, inspection, payment. */
    static final Map<String, List<Map<String, Object>>> posts = new HashMap<>();
    static final Map<String, byte[]> storage = new HashMap<>();
    /** ranking_id → uuid → best score. */
    static final Map<String, Map<String, Long>> rankings = new HashMap<>();
    /** yyyy-MM-dd → uuids reported through /dau.gif. */
    static final Map<String, Set<String>> dau = new HashMap<>();

    private static final SecureRandom RANDOM = new SecureRandom();
    private static int seq = 1000;

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private PlatformData() {
    }

    static String setting(String name) {
        String v = System.getenv(name);
        v = v == null ? System.getProperty(name) : v;
        return v == null ? "" : v;
    }

    static String nextId() {
        return String.valueOf(++seq);
    }

    static String token() {
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }

    /** A member: made on first login, uuid derived from the login name. */
    static User member(String login) {
        String uuid = UUID.nameUUIDFromBytes(("member:" + login).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        return users.computeIfAbsent(uuid, u -> new User(u, login.replaceFirst("@.*", ""), 1));
    }

    /** The trial user of a device: made on first udid_session, uuid derived from the udid. */
    static User trial(String udid) {
        String uuid = UUID.nameUUIDFromBytes(("udid:" + udid).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        return users.computeIfAbsent(uuid, u -> new User(u, "guest" + u.substring(0, 4), 3));
    }

    static User user(String uuid) {
        return uuid == null ? null : users.get(uuid);
    }

    static User sessionUser(String sid) {
        return sid == null ? null : user(sessions.get(sid));
    }

    static List<Map<String, Object>> list(String kind) {
        return posts.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    /** Adds an entry with a new id and date; returns it. */
    static Map<String, Object> add(String kind, Object... keysAndValues) {
        Map<String, Object> e = PlatformJson.obj("id", nextId(), "date", now());
        e.putAll(PlatformJson.obj(keysAndValues));
        list(kind).add(e);
        return e;
    }

    static Map<String, Object> find(String kind, String id) {
        return list(kind).stream().filter(e -> e.get("id").equals(id)).findFirst().orElse(null);
    }

    /** The other parties of the user's approved group relations (friends). */
    static List<User> friends(User u) {
        return list("group").stream().filter(g -> g.get("approved").equals(true) && (u.uuid.equals(g.get("from")) || u.uuid.equals(g.get("to"))))
                .map(g -> user((String) g.get(u.uuid.equals(g.get("from")) ? "to" : "from"))).toList();
    }

    /** The platform's clock: Japan time. */
    static String now() {
        return format("yyyy-MM-dd HH:mm:ss");
    }

    static String format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return f.format(new Date());
    }

    /** A w×h picture of one colour, made in memory. */
    static byte[] image(String format, int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The content type that a picture's first bytes tell. */
    static String imageType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') {
            return "image/png";
        } else if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        } else if (b.length > 3 && b[0] == 'G' && b[1] == 'I') {
            return "image/gif";
        }
        return "application/octet-stream";
    }
}

package stubserver;

import static stubserver.PlatformData.APP_ID;
import static stubserver.PlatformData.list;
import static stubserver.PlatformData.user;
import static stubserver.PlatformJson.obj;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubserver.PlatformData.User;

/**
 * The social platform's RESTful API (stand-in), /rest/... on any platform host. Each request must
 * carry an OAuth 1.0 HMAC-SHA1 Authorization header signed with KIWI_CONSUMER_KEY /
 * KIWI_CONSUMER_SECRET (base string per RFC 5849: method, URL without query, the header's oauth_*
 * parameters, query and form parameters); a missing or wrong one answers 401, as does a missing or
 * unknown xoauth_requestor_id (the acting user, "@me"). 403: opensocial_app_id of another app,
 * writing another user's data, a message to someone who ignores the sender, a coin balance going
 * below zero, another user's payment or inspection text. 404: unknown resource, user or entry.
 */
final class PlatformRest {

    private PlatformRest() {
    }

    static void handle(PlatformRequest r) throws IOException {
        String problem = checkSignature(r);
        if (problem != null) {
            Http.send(r.ex, 401, "text/plain", problem);
            return;
        }
        String requestor = r.query.stream().filter(p -> p[0].equals("xoauth_requestor_id")).map(p -> p[1]).findFirst().orElse(null);
        User me = user(requestor);
        String app = r.p("opensocial_app_id");
        if (me == null) {
            Http.send(r.ex, 401, "text/plain", "unknown xoauth_requestor_id");
            return;
        }
        if (app != null && !app.equals(APP_ID)) {
            Http.send(r.ex, 403, "text/plain", "another app");
            return;
        }
        Map<String, Object> body = null;
        if (r.method.equals("POST") || r.method.equals("PUT")) {
            String text = new String(r.body, StandardCharsets.UTF_8).trim();
            try {
                body = text.isEmpty() ? new LinkedHashMap<>() : asMap(PlatformJson.parse(text));
            } catch (RuntimeException e) {
                Http.send(r.ex, 400, "text/plain", "body is no JSON object: " + e.getMessage());
                return;
            }
        }
        List<String> seg = Arrays.stream(r.path.substring("/rest/".length()).split("/"))
                .map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).toList();
        User owner = seg.size() > 1 ? (seg.get(1).startsWith("@") ? me : user(seg.get(1))) : null;
        String res = seg.get(0);
        boolean ownData = owner == me;
        if (owner == null && !res.equals("inspection")) {
            Http.send(r.ex, 404, "text/plain", "no such user or resource");
        } else if (!ownData && !r.method.equals("GET") && !res.equals("inspection")) {
            Http.send(r.ex, 403, "text/plain", "another user's data");
        } else {
            Object answer = switch (res) {
                case "people" -> people(r, owner, seg);
                case "activities" -> entries(r, "activity", owner, body, seg.size() > 4 ? seg.get(4) : null, "id");
                case "achievement" -> entries(r, "achievement", owner, body, seg.size() > 4 ? seg.get(4) : null, "achievement_id");
                case "appdata" -> appdata(r, owner, body);
                case "groups" -> groups(owner);
                case "messages" -> messages(r, me, body);
                case "ignorelist" -> ignorelist(r, owner, seg.size() > 3 ? seg.get(3) : null);
                case "coin" -> coin(r, me, body);
                case "payment" -> payment(r, me, body, seg);
                case "inspection" -> inspection(r, me, body, seg.size() > 2 ? seg.get(2) : null);
                default -> 404;
            };
            if (answer instanceof Integer status) {
                Http.send(r.ex, status, "text/plain", status == 404 ? "not found" : status == 403 ? "forbidden" : "bad request");
            } else {
                Http.send(r.ex, 200, "application/json; charset=utf-8", PlatformJson.write(answer));
            }
        }
    }

    // ------------------------------------------------------------------ OAuth

    /** Null when the Authorization header's signature is right, else what is wrong. */
    static String checkSignature(PlatformRequest r) {
        String header = r.ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("OAuth ")) {
            return "no OAuth Authorization header";
        }
        TreeMap<String, TreeSet<String>> params = new TreeMap<>();
        String signature = null;
        String consumer = null;
        String method = null;
        for (String item : header.substring(6).split(",")) {
            int eq = item.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = decode(item.substring(0, eq).trim());
            String value = decode(item.substring(eq + 1).trim().replaceAll("^\"|\"$", ""));
            // only the oauth_* parameters: the client appends xoauth_requestor_id to the header after
            // signing, as OpenSocial wants it there too; the signature covers it as a query parameter
            if (key.equals("oauth_signature")) {
                signature = value;
            } else if (key.startsWith("oauth_")) {
                params.computeIfAbsent(encode(key), k -> new TreeSet<>()).add(encode(value));
                consumer = key.equals("oauth_consumer_key") ? value : consumer;
                method = key.equals("oauth_signature_method") ? value : method;
            }
        }
        if (!PlatformData.CONSUMER_KEY.equals(consumer) || !"HMAC-SHA1".equals(method) || signature == null) {
            return "unknown consumer key or signature method";
        }
        List<String[]> pairs = new ArrayList<>(r.query);
        if (r.contentType.startsWith("application/x-www-form-urlencoded")) {
            r.form.forEach((k, v) -> pairs.add(new String[] {k, v}));
        }
        // a set per name as the client's signer keeps them (a repeated name=value pair counts once)
        pairs.forEach(p -> params.computeIfAbsent(encode(p[0]), k -> new TreeSet<>()).add(encode(p[1])));
        StringBuilder normalized = new StringBuilder();
        params.forEach((k, values) -> values.forEach(v -> normalized.append(normalized.length() == 0 ? "" : "&").append(k).append('=').append(v)));
        String base = r.method.toUpperCase() + "&" + encode(r.origin() + r.rawPath) + "&" + encode(normalized.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(PlatformData.CONSUMER_SECRET) + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))
                    ? null : "bad signature; base string: " + base;
        } catch (GeneralSecurityException e) {
            return e.toString();
        }
    }

    /** RFC 3986 percent-encoding, as OAuth wants it. */
    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        if (!(o instanceof Map)) {
            throw new IllegalArgumentException("not an object");
        }
        return (Map<String, Object>) o;
    }

    // ------------------------------------------------------------------ resources

    /** OpenSocial's list answer, paged by startIndex (0-based) and count. */
    private static Map<String, Object> collection(PlatformRequest r, List<?> all) {
        int start = r.num("startIndex", 0);
        List<?> page = PlatformEndpoints.slice(all, start, r.num("count", 20));
        return obj("startIndex", start, "itemsPerPage", page.size(), "totalResults", all.size(), "entry", page);
    }

    private static Map<String, Object> person(PlatformRequest r, User u) {
        Map<String, Object> p = obj("id", u.uuid, "displayName", u.nickname, "nickname", u.nickname,
                "thumbnailUrl", PlatformEndpoints.thumbnailUrl(r, u), "userType", u.type);
        if (r.p("fields") != null) {
            List<String> fields = Arrays.asList(r.p("fields").split(","));
            p.keySet().removeIf(k -> !k.equals("id") && !fields.contains(k));
        }
        return p;
    }

    /** /people/{guid}/{@self | @friends | @all}[/{pid}] */
    private static Object people(PlatformRequest r, User owner, List<String> seg) {
        String group = seg.size() > 2 ? seg.get(2) : "@self";
        List<User> members = group.equals("@self") ? List.of(owner) : PlatformData.friends(owner, null);
        if (seg.size() > 3) {
            return members.stream().filter(u -> u.uuid.equals(seg.get(3))).findFirst().<Object>map(u -> obj("entry", person(r, u))).orElse(404);
        }
        return group.equals("@self") ? obj("entry", person(r, owner)) : collection(r, members.stream().map(u -> person(r, u)).toList());
    }

    /** activities and achievements of a user: GET all / the given ids (comma separated), POST one (kept with its id). */
    private static Object entries(PlatformRequest r, String kind, User owner, Map<String, Object> body, String ids, String idKey) {
        if (r.method.equals("POST")) {
            Map<String, Object> e = PlatformData.add(kind, "uuid", owner.uuid);
            e.putAll(body);
            e.putIfAbsent(idKey, e.get("id"));
            e.put("userId", owner.uuid);
            e.put("postedTime", e.get("date"));
            return obj("entry", e);
        } else if (!r.method.equals("GET")) {
            return 405;
        }
        List<String> wanted = ids == null ? null : Arrays.asList(ids.split(","));
        List<Map<String, Object>> found = list(kind).stream().filter(e -> owner.uuid.equals(e.get("uuid"))
                && (wanted == null || wanted.contains(String.valueOf(e.get(idKey))))).toList();
        return wanted != null && found.isEmpty() ? 404 : collection(r, found);
    }

    /** GET (fields=k1,k2), PUT (merges the object's keys), DELETE (fields): {"entry": {uuid: {key: value}}} */
    private static Object appdata(PlatformRequest r, User owner, Map<String, Object> body) {
        List<String> fields = r.p("fields") == null ? null : Arrays.asList(r.p("fields").split(","));
        switch (r.method) {
            case "PUT", "POST" -> owner.appdata.putAll(body);
            case "DELETE" -> owner.appdata.keySet().removeIf(k -> fields == null || fields.contains(k));
            case "GET" -> { }
            default -> {
                return 405;
            }
        }
        Map<String, Object> data = new LinkedHashMap<>(owner.appdata);
        if (fields != null) {
            data.keySet().retainAll(fields);
        }
        return obj("entry", obj(owner.uuid, data));
    }

    /** The user's groups (approved relations by group name) with their sizes. */
    private static Object groups(User owner) {
        Map<String, Integer> counts = new TreeMap<>();
        for (Map<String, Object> g : list("group")) {
            if (Boolean.TRUE.equals(g.get("approved")) && (owner.uuid.equals(g.get("from")) || owner.uuid.equals(g.get("to")))) {
                counts.merge((String) g.get("group"), 1, Integer::sum);
            }
        }
        List<Object> entry = new ArrayList<>();
        counts.forEach((g, n) -> entry.add(obj("id", "@" + g, "title", g, "totalResults", n)));
        return obj("entry", entry);
    }

    /**
     * /messages/@me/@outbox: {"type": PRIVATE_MESSAGE (minimail) | PUBLIC_MESSAGE (board post),
     * "title", "body", "recipients": [uuid, ...]}.
     */
    private static Object messages(PlatformRequest r, User me, Map<String, Object> body) {
        Object type = body.get("type");
        if (!(body.get("body") instanceof String text) || text.isEmpty() || !(body.get("recipients") instanceof List<?> to) || to.isEmpty()
                || !"PRIVATE_MESSAGE".equals(type) && !"PUBLIC_MESSAGE".equals(type)) {
            return 400;
        }
        for (Object uuid : to) {
            User u = user(String.valueOf(uuid));
            if (u == null) {
                return 404;
            } else if (u.ignores.contains(me.uuid)) {
                return 403;
            }
        }
        List<Object> ids = new ArrayList<>();
        for (Object uuid : to) {
            Map<String, Object> e = "PRIVATE_MESSAGE".equals(type)
                    ? PlatformData.add("minimail", "from", me.uuid, "to", uuid, "title", body.get("title"), "text", text, "read", false)
                    : PlatformData.add("board", "from", me.uuid, "to", uuid, "text", text, "storage", null);
            PlatformEndpoints.alert((String) uuid, me, "PRIVATE_MESSAGE".equals(type) ? "minimail" : "board",
                    me.nickname + ("PRIVATE_MESSAGE".equals(type) ? " sent you a minimail" : " wrote on your board"));
            ids.add(e.get("id"));
        }
        return obj("entry", obj("id", ids, "type", type, "recipients", to));
    }

    /** /ignorelist/{guid}/@all[/{pid}]: POST adds pid, DELETE removes it, GET lists or checks it. */
    private static Object ignorelist(PlatformRequest r, User owner, String pid) {
        User target = user(pid);
        if (pid != null && target == null) {
            return 404;
        }
        switch (r.method) {
            case "POST" -> {
                if (target == null || target == owner) {
                    return target == null ? 400 : 403;
                }
                owner.ignores.add(target.uuid);
                return obj("entry", person(r, target));
            }
            case "DELETE" -> {
                return target != null && owner.ignores.remove(target.uuid) ? obj("entry", person(r, target)) : 404;
            }
            case "GET" -> {
                if (target != null) {
                    return owner.ignores.contains(target.uuid) ? obj("entry", person(r, target)) : 404;
                }
                return collection(r, owner.ignores.stream().map(u -> person(r, user(u))).toList());
            }
            default -> {
                return 405;
            }
        }
    }

    /** POST {"coin": n, ...}: n coins granted (n > 0) or spent (n < 0); 403 when the balance would go below zero. GET: the balance. */
    private static Object coin(PlatformRequest r, User me, Map<String, Object> body) {
        if (r.method.equals("POST")) {
            if (!(body.get("coin") instanceof Long n)) {
                return 400;
            } else if (me.coins + n < 0) {
                return 403;
            }
            me.coins += n;
            Map<String, Object> e = PlatformData.add("coin", "uuid", me.uuid);
            e.putAll(body);
            e.put("balance", me.coins);
        }
        return obj("entry", obj("coin", me.coins));
    }

    /**
     * POST (the payment's fields: product_id, payment_name, display_price, ...) opens a payment
     * (status 1); PUT /{payment_id}/{status} sets its status; GET /{payment_id}. Answers as
     * data.Payment reads it: {"info": [payment], "page_now", "max_page", "page_index"}.
     */
    private static Object payment(PlatformRequest r, User me, Map<String, Object> body, List<String> seg) {
        Map<String, Object> p;
        if (r.method.equals("POST")) {
            p = PlatformData.add("payment", "uuid", me.uuid);
            p.putAll(body);
            p.put("status", "1");
        } else {
            p = seg.size() > 4 ? PlatformData.find("payment", seg.get(4)) : null;
            if (p == null) {
                return 404;
            } else if (!me.uuid.equals(p.get("uuid"))) {
                return 403;
            } else if (r.method.equals("PUT")) {
                if (seg.size() < 6) {
                    return 400;
                }
                p.put("status", seg.get(5));
                p.put("last_update", PlatformData.now());
            }
        }
        Map<String, Object> info = new LinkedHashMap<>(p);
        info.remove("uuid");
        info.put("payment_id", p.get("id"));
        info.put("app_id", APP_ID);
        info.put("entry_date", p.get("date"));
        info.putIfAbsent("last_update", p.get("date"));
        return obj("info", List.of(info), "page_now", 1, "max_page", 1, "page_index", List.of(1));
    }

    /** /inspection/@app: POST a text for inspection (status 0: waiting); GET / PUT / DELETE /{textId} by its writer. */
    private static Object inspection(PlatformRequest r, User me, Map<String, Object> body, String textId) {
        Map<String, Object> t;
        if (textId == null) {
            if (!r.method.equals("POST")) {
                return 405;
            }
            t = PlatformData.add("inspection", "uuid", me.uuid, "status", "0");
            t.put("data", body);
        } else {
            t = PlatformData.find("inspection", textId);
            if (t == null) {
                return 404;
            } else if (!me.uuid.equals(t.get("uuid"))) {
                return 403;
            } else if (r.method.equals("PUT")) {
                t.put("data", body);
                t.put("status", "0");
            } else if (r.method.equals("DELETE")) {
                list("inspection").remove(t);
            }
        }
        return obj("entry", obj("textId", t.get("id"), "status", t.get("status"), "data", t.get("data"), "writer", me.uuid, "date", t.get("date")));
    }
}

// Part of the stand-in server (stubs/server) for the social platform and the reward network, which can't be had.
package stubserver;

import static stubserver.PlatformData.APP_ID;
import static stubserver.PlatformData.add;
import static stubserver.PlatformData.list;
import static stubserver.PlatformData.user;
import static stubserver.PlatformJson.obj;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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

    /** Sends the answer itself; null for the caller. */
    static Map<String, Object> handle(PlatformRequest r) throws Exception {
        String problem = checkSignature(r);
        User me = user(r.query.stream().filter(p -> p[0].equals("xoauth_requestor_id")).map(p -> p[1]).findFirst().orElse(null));
        List<String> seg = Arrays.stream(r.path.substring("/rest/".length()).split("/")).map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).toList();
        User owner = seg.size() < 2 ? null : seg.get(1).startsWith("@") ? me : user(seg.get(1));
        Object answer;
        if (problem != null || me == null) {
            answer = problem != null ? problem : "unknown xoauth_requestor_id";
            Http.send(r.ex, 401, "text/plain", (String) answer);
            return null;
        } else if (r.p("opensocial_app_id") != null && !APP_ID.equals(r.p("opensocial_app_id"))) {
            answer = 403;
        } else if (owner == null) {
            answer = 404;
        } else if (owner != me && !r.method.equals("GET")) {
            answer = 403;
        } else {
            String text = new String(r.body, StandardCharsets.UTF_8).trim();
            Map<String, Object> body = new LinkedHashMap<>();
            try {
                if (!text.isEmpty() && (r.method.equals("POST") || r.method.equals("PUT"))) {
                    body = asMap(PlatformJson.parse(text));
                }
                String last = seg.get(seg.size() - 1);
                answer = switch (seg.get(0)) {
                    case "people" -> people(r, owner, seg.size() > 2 ? seg.get(2) : "@self", seg.size() > 3 ? seg.get(3) : null);
                    case "activities", "achievement" -> entries(r, seg.get(0), owner, body, last.startsWith("@") ? null : last);
                    case "appdata" -> appdata(r, owner, body);
                    case "groups" -> groups(owner);
                    case "messages" -> messages(me, body);
                    case "ignorelist" -> ignorelist(r, owner, seg.size() > 3 ? seg.get(3) : null);
                    case "coin" -> coin(r, me, body);
                    case "payment" -> payment(r, me, body, seg);
                    case "inspection" -> inspection(r, me, body, last.startsWith("@") ? null : last);
                    default -> 404;
                };
            } catch (RuntimeException e) {
                answer = 400;
            }
        }
        if (answer instanceof Integer status) {
            Http.send(r.ex, status, "text/plain", status == 404 ? "not found" : status == 403 ? "forbidden" : "bad request");
        } else {
            Http.send(r.ex, 200, "application/json; charset=utf-8", PlatformJson.write(answer));
        }
        return null;
    }

    // ------------------------------------------------------------------ OAuth

    /** Null when the Authorization header's signature is right, else what is wrong. */
    static String checkSignature(PlatformRequest r) throws Exception {
        String header = r.ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("OAuth ")) {
            return "no OAuth Authorization header";
        }
        Map<String, String> oauth = new TreeMap<>();
        for (String item : header.substring(6).split(",")) {
            String[] kv = item.trim().split("=", 2);
            // only the oauth_* parameters: the client appends xoauth_requestor_id to the header after
            // signing, as OpenSocial wants it there too; the signature covers it as a query parameter
            if (kv.length == 2 && kv[0].startsWith("oauth_")) {
                oauth.put(kv[0], URLDecoder.decode(kv[1].replaceAll("^\"|\"$", "").replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        String signature = oauth.remove("oauth_signature");
        // Only the consumer key, the signature method and the presence of a signature are tested.
        // oauth_timestamp and oauth_nonce go into the base string but are never compared with the
        // clock or with earlier requests. RFC 5849 instead has the server reject a nonce,
        // timestamp and token combination it has already seen.
        if (!PlatformData.CONSUMER_KEY.equals(oauth.get("oauth_consumer_key")) || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method")) || signature == null) {
            return "unknown consumer key or signature method";
        }
        List<String[]> pairs = new ArrayList<>(r.query);
        oauth.forEach((k, v) -> pairs.add(new String[] {k, v}));
        if (r.contentType.startsWith("application/x-www-form-urlencoded")) {
            r.form.forEach((k, v) -> pairs.add(new String[] {k, v}));
        }
        // sorted by name, then value; a repeated name=value pair counts once, as the client's signer keeps them
        TreeMap<String, TreeSet<String>> params = new TreeMap<>();
        // This drops a repeated name=value pair before sorting, which is where this check parts
        // from RFC 5849. The RFC's base string keeps every repeated pair, sorted by name and then
        // by value, so a request that carries the same pair twice is signed differently under the
        // two.
        pairs.forEach(p -> params.computeIfAbsent(encode(p[0]), k -> new TreeSet<>()).add(encode(p[1])));
        List<String> normalized = new ArrayList<>();
        params.forEach((k, values) -> values.forEach(v -> normalized.add(k + "=" + v)));
        String base = r.method.toUpperCase() + "&" + encode(r.origin() + r.rawPath) + "&" + encode(String.join("&", normalized));
        Mac mac = Mac.getInstance("HmacSHA1");
        // The token-secret half of the key after the '&' is always empty here, so an oauth_token
        // sent in the header only counts as a signed parameter. Under RFC 5849, a request that
        // carries a token is keyed with that token's secret.
        mac.init(new SecretKeySpec((encode(PlatformData.CONSUMER_SECRET) + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8)) ? null
                : "bad signature; base string: " + base;
    }

    /** RFC 3986 percent-encoding, as OAuth wants it. */
    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    // ------------------------------------------------------------------ resources

    /** OpenSocial's list answer, paged by startIndex (0-based) and count. */
    private static Map<String, Object> collection(PlatformRequest r, List<?> all) {
        List<?> page = PlatformEndpoints.slice(all, r.num("startIndex", 0), r.num("count", 20));
        return obj("startIndex", r.num("startIndex", 0), "itemsPerPage", page.size(), "totalResults", all.size(), "entry", page);
    }

    /** A person; fields=a,b keeps only those (and id). */
    private static Map<String, Object> person(PlatformRequest r, User u) {
        Map<String, Object> p = obj("id", u.uuid, "displayName", u.nickname, "thumbnailUrl", PlatformEndpoints.thumbnailUrl(r, u), "userType", u.type);
        List<String> fields = r.p("fields") == null ? null : Arrays.asList(r.p("fields").split(","));
        p.keySet().removeIf(k -> fields != null && !k.equals("id") && !fields.contains(k));
        return p;
    }

    /** /people/{guid}/{@self | @friends | @all}[/{pid}] */
    private static Object people(PlatformRequest r, User owner, String group, String pid) {
        List<User> members = group.equals("@self") ? List.of(owner) : PlatformData.friends(owner);
        if (pid != null) {
            return members.stream().filter(u -> u.uuid.equals(pid)).findFirst().<Object>map(u -> obj("entry", person(r, u))).orElse(404);
        }
        return group.equals("@self") ? obj("entry", person(r, owner)) : collection(r, members.stream().map(u -> person(r, u)).toList());
    }

    /** /activities and /achievement of a user: POST one (kept with a new id), GET all or the ids given (comma separated). */
    private static Object entries(PlatformRequest r, String kind, User owner, Map<String, Object> body, String ids) {
        if (r.method.equals("POST")) {
            Map<String, Object> e = add(kind, "to", owner.uuid);
            e.putAll(body);
            e.putAll(obj("id", e.get("id"), "userId", owner.uuid, "postedTime", e.get("date")));
            e.remove("to");
            return obj("entry", e);
        }
        List<String> wanted = ids == null ? null : Arrays.asList(ids.split(","));
        List<Map<String, Object>> found = list(kind).stream().filter(e -> owner.uuid.equals(e.get("userId")) && (wanted == null || wanted.contains(e.get("id")))).toList();
        return !r.method.equals("GET") ? 405 : wanted != null && found.isEmpty() ? 404 : collection(r, found);
    }

    /** GET (fields=k1,k2), PUT (merges the object's keys), DELETE (fields): {"entry": {uuid: {key: value}}} */
    private static Object appdata(PlatformRequest r, User owner, Map<String, Object> body) {
        List<String> fields = r.p("fields") == null ? null : Arrays.asList(r.p("fields").split(","));
        if (r.method.equals("PUT") || r.method.equals("POST")) {
            owner.appdata.putAll(body);
        } else if (r.method.equals("DELETE")) {
            owner.appdata.keySet().removeIf(k -> fields == null || fields.contains(k));
        }
        Map<String, Object> data = new LinkedHashMap<>(owner.appdata);
        data.keySet().removeIf(k -> fields != null && !fields.contains(k));
        return obj("entry", obj(owner.uuid, data));
    }

    /** The user's groups (approved relations by group name) with their sizes. */
    private static Object groups(User owner) {
        Map<String, Integer> counts = new TreeMap<>();
        list("group").stream().filter(g -> g.get("approved").equals(true) && (owner.uuid.equals(g.get("from")) || owner.uuid.equals(g.get("to"))))
                .forEach(g -> counts.merge((String) g.get("group"), 1, Integer::sum));
        List<Object> entry = new ArrayList<>();
        counts.forEach((g, n) -> entry.add(obj("id", "@" + g, "title", g, "totalResults", n)));
        return obj("entry", entry);
    }

    /** /messages/@me/@outbox: {"type": PRIVATE_MESSAGE (minimail) | PUBLIC_MESSAGE (board post), "title", "body", "recipients": [uuid, ...]} */
    private static Object messages(User me, Map<String, Object> body) {
        boolean mail = "PRIVATE_MESSAGE".equals(body.get("type"));
        if (!(body.get("body") instanceof String text) || text.isEmpty() || !(body.get("recipients") instanceof List<?> to) || to.isEmpty()
                || !mail && !"PUBLIC_MESSAGE".equals(body.get("type"))) {
            return 400;
        } else if (to.stream().anyMatch(u -> user(String.valueOf(u)) == null)) {
            return 404;
        } else if (to.stream().anyMatch(u -> user(String.valueOf(u)).ignores.contains(me.uuid))) {
            return 403;
        }
        List<Object> ids = new ArrayList<>();
        for (Object uuid : to) {
            ids.add((mail ? add("minimail", "from", me.uuid, "to", uuid, "title", body.get("title"), "text", text, "read", false)
                    : add("board", "from", me.uuid, "to", uuid, "text", text, "storage", null)).get("id"));
            PlatformEndpoints.alert((String) uuid, me, mail ? "minimail" : "board", me.nickname + (mail ? " sent you a minimail" : " wrote on your board"));
        }
        return obj("entry", obj("id", ids, "type", body.get("type"), "recipients", to));
    }

    /** /ignorelist/{guid}/@all[/{pid}]: POST adds pid, DELETE removes it, GET lists or checks it. */
    private static Object ignorelist(PlatformRequest r, User owner, String pid) {
        User target = user(pid);
        if (pid != null && target == null) {
            return 404;
        } else if (r.method.equals("GET") && target == null) {
            return collection(r, owner.ignores.stream().map(u -> person(r, user(u))).toList());
        } else if (target == null || target == owner) {
            return target == null ? 400 : 403;
        }
        if (r.method.equals("POST")) {
            owner.ignores.add(target.uuid);
        }
        return r.method.equals("POST") || (r.method.equals("DELETE") ? owner.ignores.remove(target.uuid) : owner.ignores.contains(target.uuid))
                ? obj("entry", person(r, target)) : 404;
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
            add("coin", "to", me.uuid).putAll(obj("coin", n, "balance", me.coins, "data", body));
        }
        return obj("entry", obj("coin", me.coins));
    }

    /**
     * POST (the payment's fields: product_id, payment_name, display_price, ...) opens a payment
     * (status 1); PUT /{payment_id}/{status} sets its status; GET /{payment_id}. Answers as
     * data.Payment reads it: {"info": [payment], "page_now", "max_page", "page_index"}.
     */
    private static Object payment(PlatformRequest r, User me, Map<String, Object> body, List<String> seg) {
        Map<String, Object> p = r.method.equals("POST") ? add("payment", "to", me.uuid) : seg.size() > 4 ? PlatformData.find("payment", seg.get(4)) : null;
        if (p == null) {
            return 404;
        } else if (!me.uuid.equals(p.get("to"))) {
            return 403;
        } else if (r.method.equals("POST")) {
            p.putAll(body);
            p.putAll(obj("payment_id", p.get("id"), "app_id", APP_ID, "status", "1", "entry_date", p.get("date"), "last_update", p.get("date")));
        } else if (r.method.equals("PUT")) {
            p.putAll(obj("status", seg.get(5), "last_update", PlatformData.now()));
        }
        Map<String, Object> info = new LinkedHashMap<>(p);
        info.keySet().removeAll(List.of("id", "date", "to"));
        return obj("info", List.of(info), "page_now", 1, "max_page", 1, "page_index", List.of(1));
    }

    /** /inspection/@app: POST a text for inspection (status 0: waiting); GET / PUT / DELETE /{textId} by its writer. */
    private static Object inspection(PlatformRequest r, User me, Map<String, Object> body, String textId) {
        Map<String, Object> t = textId != null ? PlatformData.find("inspection", textId)
                : r.method.equals("POST") ? add("inspection", "to", me.uuid, "status", "0") : null;
        if (t == null) {
            return 404;
        } else if (!me.uuid.equals(t.get("to"))) {
            return 403;
        } else if (textId == null || r.method.equals("PUT")) {
            t.putAll(obj("data", body, "status", "0"));
        } else if (r.method.equals("DELETE")) {
            list("inspection").remove(t);
        }
        return obj("entry", obj("textId", t.get("id"), "status", t.get("status"), "data", t.get("data"), "date", t.get("date")));
    }
}

package stubserver;

import static stubserver.PlatformData.APP_ID;
import static stubserver.PlatformData.list;
import static stubserver.PlatformData.user;
import static stubserver.PlatformJson.obj;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import stubserver.PlatformData.User;

/**
 * The social platform's web endpoints (stand-in), answered by path on every platform host, with or
 * without the app directory (KIWI_APP_DIR); /rest/ goes to {@link PlatformRest}.
 * <ul>
 * <li>Sessions: login.php with username + password (accepted when the password is the user name
 * followed by "-pass", e.g. alice / alice-pass) makes a member; with method=udid_session it logs in
 * the trial user of the udid that appTrialSelect.php (app_id, udid) put in a cookie; with neither
 * it renews the session from the persistent login cookie. A login sets kiwi_session (Domain: the
 * platform's cookie domain, e.g. .portal.example) and kiwi_login (the auth host, one year), then
 * redirects to rturl (checkLoginStatus.php answers the login state). logout.php ends the session,
 * and the persistent login too unless keep_login=1 (so a test can make the next call re-login).
 * <li>Without a session, session endpoints answer HTTP 401 {"status":false,"status_code":401,
 * "kind":"authorization"}, which WebAPI answers with a re-login and one retry.
 * <li>Any request whose query or form carries stub=maintenance answers 503 {"status":false,
 * "kind":"maintenance"}; stub=nojson answers an HTML page; stub=error answers 500 kind "error". For
 * the proxy (/opensocial/{app id}/?url=...) the proxied URL's own query may carry it instead.
 * <li>Bad parameters answer 400 {"status":false,"error":"parameter_error"}; unknown paths 404.
 * </ul>
 */
final class PlatformEndpoints {

    private static final int PAGE_SIZE = 10;
    /** The platform's mark for a minimail without a title (MinimailListAdapter hides it). */
    private static final String NO_TITLE = "未使用";

    private interface Endpoint {
        void answer(PlatformRequest r, User u) throws IOException;
    }

    /** Endpoints answered without a session. */
    private static final Map<String, Endpoint> OPEN = new HashMap<>();
    /** Endpoints that need the session cookie. */
    private static final Map<String, Endpoint> SESSION = new HashMap<>();
    /** Pages the browser screen opens: plain HTML. */
    private static final Set<String> PAGES = Set.of("/home.php", "/auth/signup/input.php", "/auth/appStart/input.php",
            "/invite/index.php", "/invite/internal/appIndex.php", "/ad/run.php", "/ad/thanks.php",
            "/payment/paymentstart.php", "/coin/book.php", "/k00001/coin/summary.php");

    static {
        OPEN.put("/auth/login.php", PlatformEndpoints::login);
        OPEN.put("/auth/logout.php", PlatformEndpoints::logout);
        OPEN.put("/auth/checkLoginStatus.php", (r, u) -> ok(r, loginStatus(r, u)));
        OPEN.put("/auth/nativeRedirect.php", (r, u) -> ok(r, loginStatus(r, u)));
        OPEN.put("/auth/appTrialSelect.php", PlatformEndpoints::trialSelect);
        OPEN.put("/auth/checkUuid.php", PlatformEndpoints::checkUuid);
        OPEN.put("/base/dateTime.php", (r, u) -> ok(r, obj("date_time", PlatformData.format("yyyy-MM-dd'T'HH:mm:ss") + "+09:00")));
        OPEN.put("/people/thumbnail.php", PlatformEndpoints::thumbnail);
        OPEN.put("/storage/detail.php", PlatformEndpoints::storageDetail);
        OPEN.put("/ranking/unloginIndex.php", PlatformEndpoints::rankingUnlogin);
        OPEN.put("/dau.gif", PlatformEndpoints::dau);
        SESSION.put("/auth/appStart/regist.php", PlatformEndpoints::appStart);
        SESSION.put("/auth/device/regist.php", PlatformEndpoints::deviceRegist);
        SESSION.put("/dau.php", (r, u) -> {
            Set<String> day = PlatformData.dau.getOrDefault(PlatformData.format("yyyy-MM-dd"), Set.of());
            ok(r, obj("date", PlatformData.format("yyyy-MM-dd"), "count", day.size(), "reported", day.contains(u.uuid)));
        });
        SESSION.put("/base/mypage.php", PlatformEndpoints::mypage);
        SESSION.put("/people/", PlatformEndpoints::people);
        SESSION.put("/people/latest.php", (r, u) -> peopleList(r, null));
        SESSION.put("/people/search.php", (r, u) -> peopleList(r, r.p("nickname") == null ? "" : r.p("nickname")));
        SESSION.put("/alert/index.php", PlatformEndpoints::alertIndex);
        SESSION.put("/alert/detail.php", PlatformEndpoints::alertDetail);
        SESSION.put("/alert/readListRegist.php", PlatformEndpoints::alertRead);
        SESSION.put("/groups/", PlatformEndpoints::groupIndex);
        SESSION.put("/groups/regist.php", PlatformEndpoints::groupRegist);
        SESSION.put("/groups/deleteRegist.php", (r, u) -> groupChange(r, u, null));
        SESSION.put("/groups/approval.php", (r, u) -> groupChange(r, u, "1".equals(r.p("reception"))));
        SESSION.put("/board/", PlatformEndpoints::boardIndex);
        SESSION.put("/board/regist.php", PlatformEndpoints::boardRegist);
        SESSION.put("/minimail/", PlatformEndpoints::minimailIndex);
        SESSION.put("/storage/regist.php", PlatformEndpoints::storageRegist);
        SESSION.put("/coin/summary.php", (r, u) -> ok(r, obj("info", obj("coin", u.coins, "expire", r.num("expire", 0)),
                "history", newest(list("coin"), e -> u.uuid.equals(e.get("uuid"))))));
        SESSION.put("/coin/history/coinBookUrl.php", (r, u) -> ok(r, obj("coinBookUrl", r.web() + "/coin/book.php")));
        SESSION.put("/respect/index.php", PlatformEndpoints::respectIndex);
        SESSION.put("/respect/input.php", (r, u) -> respect(r, u, false, false));
        SESSION.put("/respect/confirm.php", (r, u) -> respect(r, u, true, false));
        SESSION.put("/respect/regist.php", (r, u) -> respect(r, u, true, true));
        SESSION.put("/respect/pointDetail.php", PlatformEndpoints::pointDetail);
        SESSION.put("/respect/pointBuy.php", (r, u) -> {
            if (r.p("url") == null) {
                paramError(r, "url is missing");
            } else {
                ok(r, obj("url", r.origin() + "/payment/paymentstart.php?rturl=" + URLEncoder.encode(r.p("url"), StandardCharsets.UTF_8)));
            }
        });
        SESSION.put("/respect/pointHistoryIndex.php", PlatformEndpoints::pointHistory);
        SESSION.put("/respect/pointHistoryDetail.php", PlatformEndpoints::pointHistory);
        SESSION.put("/respect/pointUse.php", PlatformEndpoints::pointUse);
        SESSION.put("/ranking/index.php", PlatformEndpoints::rankingIndex);
        SESSION.put("/ranking/regist.php", PlatformEndpoints::rankingRegist);
        SESSION.put("/app/event/index.php", (r, u) -> ok(r, obj("date_time", PlatformData.now(), "list", List.of())));
    }

    private PlatformEndpoints() {
    }

    static void handle(HttpExchange ex) throws IOException {
        synchronized (PlatformData.class) {
            PlatformRequest r = new PlatformRequest(ex);
            String path = r.path.equals("/people/index.php") || r.path.equals("/board/index.php")
                    || r.path.equals("/minimail/index.php") || r.path.equals("/groups/index.php") ? r.path.replace("index.php", "") : r.path;
            String trigger = trigger(r);
            Endpoint e;
            if ("maintenance".equals(trigger)) {
                fail(r, 503, "maintenance", "the platform is under maintenance");
            } else if ("nojson".equals(trigger)) {
                Http.send(ex, 200, "text/html; charset=utf-8", html("Kiwi", "<p>an HTML page where JSON was asked for</p>"));
            } else if ("error".equals(trigger)) {
                fail(r, 500, "error", "server error");
            } else if (path.startsWith("/rest/")) {
                PlatformRest.handle(r);
            } else if ((e = OPEN.get(path)) != null) {
                e.answer(r, r.user);
            } else if ((e = SESSION.get(path)) != null || path.startsWith("/opensocial/")) {
                if (r.user == null) {
                    fail(r, 401, "authorization", "not logged in");
                } else if (e != null) {
                    e.answer(r, r.user);
                } else {
                    proxy(r, r.user);
                }
            } else if (PAGES.contains(path)) {
                page(r);
            } else {
                fail(r, 404, "not_found", "no such endpoint: " + r.rawPath);
            }
        }
    }

    /** stub=... of the request, or of the proxied URL's query. */
    private static String trigger(PlatformRequest r) {
        String t = r.p("stub");
        String target = proxyTarget(r);
        if (t == null && target != null && target.indexOf('?') >= 0) {
            t = Http.params(target.substring(target.indexOf('?') + 1)).get("stub");
        }
        return t;
    }

    private static String proxyTarget(PlatformRequest r) {
        String t = r.path.startsWith("/opensocial/") ? r.p("url") : null;
        // the url parameter holds the whole URL encoded once; decode a second time if it came encoded twice
        return t != null && !t.contains("://") && t.contains("%3A") ? URLDecoder.decode(t, StandardCharsets.UTF_8) : t;
    }

    // ------------------------------------------------------------------ answers

    static void json(PlatformRequest r, int status, Object body) throws IOException {
        Http.send(r.ex, status, "application/json; charset=utf-8", PlatformJson.write(body));
    }

    static void ok(PlatformRequest r, Map<String, Object> values) throws IOException {
        Map<String, Object> m = obj("status", true);
        m.putAll(values);
        json(r, 200, m);
    }

    static void fail(PlatformRequest r, int code, String kind, String message) throws IOException {
        json(r, code, obj("status", false, "status_code", code, "kind", kind, "message", message));
    }

    static void paramError(PlatformRequest r, String message) throws IOException {
        json(r, 400, obj("status", false, "status_code", 400, "kind", "parameter", "error", "parameter_error", "message", message));
    }

    private static String html(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    private static void page(PlatformRequest r) throws IOException {
        String rt = r.p("rturl");
        if (r.path.equals("/ad/run.php") && rt != null) {
            redirect(r, rt);
            return;
        }
        String who = r.user == null ? "not logged in" : "logged in as " + r.user.nickname + " (" + r.user.uuid + ")";
        Http.send(r.ex, 200, "text/html; charset=utf-8", html(r.path, "<p>" + who + "</p>"
                + (rt == null ? "" : "<p><a href=\"" + rt.replace("\"", "%22") + "\">continue</a></p>")));
    }

    private static void redirect(PlatformRequest r, String location) throws IOException {
        r.ex.getResponseHeaders().set("Location", location);
        Http.send(r.ex, 302, "text/plain", "");
    }

    /** A user as profile objects carry one (Board / Minimail profile_from, People info). */
    static Map<String, Object> profile(PlatformRequest r, User u) {
        return obj("uuid", u.uuid, "nickname", u.nickname, "thumbnail_url", thumbnailUrl(r, u), "type", u.type,
                "status", u.installed ? "1" : "0", "entry_date", u.since);
    }

    static String thumbnailUrl(PlatformRequest r, User u) {
        return r.web() + "/people/thumbnail.php?uuid=" + u.uuid;
    }

    /** The items of one page (1-based) with page_now, max_page and page_index, as Board and Minimail read them. */
    private static Map<String, Object> paged(List<?> items, int page, Object... more) {
        int max = Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int now = Math.min(Math.max(page, 1), max);
        Map<String, Object> m = obj("list", items.subList((now - 1) * PAGE_SIZE, Math.min(items.size(), now * PAGE_SIZE)),
                "page_now", now, "max_page", max, "page_index", IntStream.rangeClosed(1, max).boxed().toList());
        m.putAll(obj(more));
        return m;
    }

    static <T> List<T> slice(List<T> items, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), items.size());
        return items.subList(from, Math.min(items.size(), from + Math.max(limit, 0)));
    }

    /** Entries of a kind that pass the filter, newest first. */
    static List<Map<String, Object>> newest(List<Map<String, Object>> all, java.util.function.Predicate<Map<String, Object>> filter) {
        List<Map<String, Object>> out = all.stream().filter(filter).collect(Collectors.toCollection(ArrayList::new));
        java.util.Collections.reverse(out);
        return out;
    }

    static void alert(String to, User from, String type, String message) {
        if (!to.equals(from.uuid)) {
            PlatformData.add("alert", "to", to, "from", from.uuid, "type", type, "message", message, "read", false);
        }
    }

    // ------------------------------------------------------------------ sessions

    private static Map<String, Object> loginStatus(PlatformRequest r, User u) {
        return u == null ? obj("login_status", false)
                : obj("login_status", true, "app_id", APP_ID, "app_installed", u.installed,
                        "NS", obj("profile_viewer", profile(r, u)));
    }

    private static void setCookie(PlatformRequest r, String name, String value, String domain, int days) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        r.ex.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/" + (domain == null ? "" : "; Domain=" + domain)
                + (days == 0 ? "" : "; Expires=" + f.format(new Date(System.currentTimeMillis() + days * 86_400_000L))));
    }

    private static void login(PlatformRequest r, User current) throws IOException {
        User u = null;
        String name = r.p("username");
        String password = r.p("password");
        if ("udid_session".equals(r.p("method"))) {
            String udid = r.cookies.getOrDefault(PlatformData.UDID_COOKIE, r.p("udid"));
            if (udid == null) {
                fail(r, 401, "authorization", "no device chosen: appTrialSelect.php first");
                return;
            }
            u = PlatformData.trial(udid);
        } else if (name != null || password != null) {
            if (name == null || password == null || !password.equals(name + "-pass")) {
                json(r, 400, obj("status", false, "status_code", 400, "kind", "login", "error", "login_failed",
                        "message", "wrong user name or password"));
                return;
            }
            u = PlatformData.member(name);
            u.installed = true;
        }
        if (u != null) {
            String t = PlatformData.token();
            PlatformData.logins.put(t, u.uuid);
            setCookie(r, PlatformData.LOGIN_COOKIE, t, r.host(), 365);
        } else {
            u = user(PlatformData.logins.get(r.cookies.get(PlatformData.LOGIN_COOKIE)));
        }
        if (u != null) {
            String sid = PlatformData.token();
            PlatformData.sessions.put(sid, u.uuid);
            setCookie(r, PlatformData.SESSION_COOKIE, sid, r.cookieDomain(), 0);
            u.lastLogin = System.nanoTime();
        } else {
            u = current;
        }
        String rt = r.p("rturl");
        if (rt != null && rt.matches("https?://.*")) {
            redirect(r, rt);
        } else {
            ok(r, loginStatus(r, u));
        }
    }

    private static void logout(PlatformRequest r, User u) throws IOException {
        PlatformData.sessions.remove(r.cookies.get(PlatformData.SESSION_COOKIE));
        setCookie(r, PlatformData.SESSION_COOKIE, "", r.cookieDomain(), -1);
        if (!"1".equals(r.p("keep_login"))) {
            PlatformData.logins.remove(r.cookies.get(PlatformData.LOGIN_COOKIE));
            setCookie(r, PlatformData.LOGIN_COOKIE, "", r.host(), -1);
        }
        ok(r, obj("login_status", false));
    }

    private static void trialSelect(PlatformRequest r, User u) throws IOException {
        String udid = r.p("udid");
        if (!APP_ID.equals(r.p("app_id")) || udid == null) {
            paramError(r, "app_id or udid is wrong");
            return;
        }
        setCookie(r, PlatformData.UDID_COOKIE, udid, r.host(), 365);
        if ("json".equals(r.p("format"))) {
            ok(r, obj("app_id", APP_ID, "udid", udid));
        } else {
            String rt = URLEncoder.encode(r.p("rturl") == null ? "" : r.p("rturl"), StandardCharsets.UTF_8);
            Http.send(r.ex, 200, "text/html; charset=utf-8", html("Start", "<p><a href=\"/auth/login.php?method=udid_session&rturl="
                    + rt + "\">try it</a></p><p><a href=\"/auth/signup/input.php?rturl=" + rt + "\">join</a></p>"));
        }
    }

    private static void checkUuid(PlatformRequest r, User current) throws IOException {
        User u = user(r.p("uuid"));
        if (u == null) {
            fail(r, 404, "not_found", "no such uuid");
        } else {
            ok(r, obj("user_status", 1, "user_type", u.type));
        }
    }

    private static void appStart(PlatformRequest r, User u) throws IOException {
        if (!APP_ID.equals(r.p("app_id"))) {
            paramError(r, "unknown app_id");
        } else if ("1".equals(r.p("set_nickname")) && r.p("nickname") == null) {
            paramError(r, "nickname is empty");
        } else {
            u.nickname = "1".equals(r.p("set_nickname")) ? r.p("nickname") : u.nickname;
            u.installed = true;
            ok(r, obj("app_id", APP_ID, "uuid", u.uuid, "nickname", u.nickname));
        }
    }

    private static void deviceRegist(PlatformRequest r, User u) throws IOException {
        if (r.p("device_id") == null) {
            paramError(r, "device_id is empty");
        } else {
            u.devices.add(r.p("device_id"));
            ok(r, obj("device_id", r.p("device_id"), "devices", List.copyOf(u.devices)));
        }
    }

    private static void dau(PlatformRequest r, User current) throws IOException {
        if (r.p("uuid") != null) {
            PlatformData.dau.computeIfAbsent(PlatformData.format("yyyy-MM-dd"), d -> new java.util.TreeSet<>()).add(r.p("uuid"));
        }
        Http.send(r.ex, 200, "image/gif", PlatformData.image("gif", 1, 1, 0xffffff));
    }

    // ------------------------------------------------------------------ people, pictures

    private static void mypage(PlatformRequest r, User u) throws IOException {
        long unread = list("minimail").stream().filter(m -> u.uuid.equals(m.get("to")) && m.get("read").equals(false)).count();
        long alerts = list("alert").stream().filter(m -> u.uuid.equals(m.get("to")) && m.get("read").equals(false)).count();
        ok(r, obj("info", obj("uuid", u.uuid, "nickname", u.nickname, "profile_image", thumbnailUrl(r, u), "userType", u.type,
                "mesg_info", String.valueOf(unread), "alert_info", String.valueOf(alerts), "coin", u.coins, "point", u.points,
                "devices", List.copyOf(u.devices), "locale", "ja", "country", "JP")));
    }

    /** info is the viewer (the SDK keeps it as its own uuid); owner=uuid adds that user as owner. */
    private static void people(PlatformRequest r, User u) throws IOException {
        User owner = user(r.p("owner"));
        if (r.p("owner") != null && owner == null) {
            fail(r, 404, "not_found", "no such user");
        } else {
            ok(r, owner == null ? obj("info", profile(r, u)) : obj("info", profile(r, u), "owner", profile(r, owner)));
        }
    }

    /** latest.php (nickname null: by last login) and search.php: the app's users, offset / limit. */
    private static void peopleList(PlatformRequest r, String nickname) throws IOException {
        List<User> found = PlatformData.users.values().stream()
                .filter(x -> x.installed && Objects.equals(r.p("app_id"), APP_ID))
                .filter(x -> nickname == null || x.nickname.toLowerCase().contains(nickname.toLowerCase()))
                .sorted(Comparator.comparingLong((User x) -> x.lastLogin).reversed()).toList();
        ok(r, obj("total", found.size(), "list", slice(found, r.num("offset", 0), r.num("limit", PAGE_SIZE)).stream().map(x -> profile(r, x)).toList()));
    }

    private static void thumbnail(PlatformRequest r, User current) throws IOException {
        User u = user(r.p("uuid"));
        if (u == null) {
            Http.send(r.ex, 404, "text/plain", "no such user");
        } else {
            Http.send(r.ex, 200, "image/png", PlatformData.image("png", 48, 48, u.uuid.hashCode() & 0xffffff));
        }
    }

    private static void storageRegist(PlatformRequest r, User u) throws IOException {
        byte[] file = r.files.get("file1");
        if (file == null || file.length == 0) {
            paramError(r, "file1 is missing");
        } else {
            String id = store(file);
            ok(r, obj("storage_id", id, "resource_id", id, "read_scope", r.p("read_scope")));
        }
    }

    static String store(byte[] bytes) {
        String id = PlatformData.nextId();
        PlatformData.storage.put(id, bytes);
        return id;
    }

    private static void storageDetail(PlatformRequest r, User current) throws IOException {
        byte[] b = PlatformData.storage.get(String.valueOf(r.p("resource_id")));
        if (b == null) {
            Http.send(r.ex, 404, "text/plain", "no such resource");
        } else {
            Http.send(r.ex, 200, PlatformData.imageType(b), b);
        }
    }

    // ------------------------------------------------------------------ alerts, groups

    private static Map<String, Object> alertOut(PlatformRequest r, Map<String, Object> a) {
        return obj("alert_id", a.get("id"), "app_id", APP_ID, "type", a.get("type"), "message", a.get("message"),
                "read_flg", a.get("read").equals(true) ? "1" : "0", "entry_date", a.get("date"),
                "profile_from", profile(r, user((String) a.get("from"))));
    }

    /** flg=1: unread ones only. */
    private static void alertIndex(PlatformRequest r, User u) throws IOException {
        List<Map<String, Object>> mine = newest(list("alert"), a -> u.uuid.equals(a.get("to")) && !("1".equals(r.p("flg")) && a.get("read").equals(true)));
        ok(r, paged(mine.stream().map(a -> alertOut(r, a)).toList(), r.num("page", 1)));
    }

    private static void alertDetail(PlatformRequest r, User u) throws IOException {
        Map<String, Object> a = PlatformData.find("alert", String.valueOf(r.p("alert_id")));
        if (a == null || !u.uuid.equals(a.get("to"))) {
            fail(r, 404, "not_found", "no such alert");
        } else {
            Map<String, Object> out = alertOut(r, a);
            a.put("read", true);
            ok(r, obj("info", out));
        }
    }

    private static void alertRead(PlatformRequest r, User u) throws IOException {
        int n = 0;
        for (Map.Entry<String, String> p : r.params.entrySet()) {
            Map<String, Object> a = p.getKey().startsWith("alert_id_list") ? PlatformData.find("alert", p.getValue()) : null;
            if (a != null && u.uuid.equals(a.get("to"))) {
                a.put("read", true);
                n++;
            }
        }
        ok(r, obj("count", n));
    }

    /** group (friends), status 0 approved / 1 pending, send 0 received / 1 sent (pending ones), page. */
    private static void groupIndex(PlatformRequest r, User u) throws IOException {
        String group = r.p("group") == null ? "friends" : r.p("group");
        boolean approved = !"1".equals(r.p("status"));
        String side = "1".equals(r.p("send")) ? "from" : "to";
        List<Map<String, Object>> found = newest(list("group"), g -> group.equals(g.get("group")) && g.get("approved").equals(approved)
                && (approved ? u.uuid.equals(g.get("from")) || u.uuid.equals(g.get("to")) : u.uuid.equals(g.get(side))));
        ok(r, paged(found.stream().map(g -> obj("group_id", g.get("id"), "group", group, "status", approved ? "0" : "1",
                "entry_date", g.get("date"), "profile", profile(r, user((String) g.get(u.uuid.equals(g.get("from")) ? "to" : "from"))))).toList(),
                r.num("page", 1)));
    }

    private static void groupRegist(PlatformRequest r, User u) throws IOException {
        String group = r.p("group");
        User to = user(r.p("uuid_to"));
        if (group == null || r.p("uuid_to") == null || u.uuid.equals(r.p("uuid_to"))) {
            paramError(r, "group and another user's uuid_to are needed");
        } else if (to == null) {
            fail(r, 404, "not_found", "no such user");
        } else if (list("group").stream().anyMatch(g -> group.equals(g.get("group")) && Set.of(u.uuid, to.uuid).equals(Set.of(g.get("from"), g.get("to"))))) {
            paramError(r, "already registered");
        } else {
            Map<String, Object> g = PlatformData.add("group", "group", group, "from", u.uuid, "to", to.uuid, "approved", false);
            alert(to.uuid, u, "group", u.nickname + " asks to join your " + group);
            ok(r, obj("group_id", g.get("id")));
        }
    }

    /** approve null: deleteRegist.php (either party); else approval.php by the asked user: reception 1 approves, 0 refuses. */
    private static void groupChange(PlatformRequest r, User u, Boolean approve) throws IOException {
        Map<String, Object> g = PlatformData.find("group", String.valueOf(r.p("group_id")));
        boolean allowed = g != null && (approve == null ? u.uuid.equals(g.get("from")) || u.uuid.equals(g.get("to"))
                : u.uuid.equals(g.get("to")) && g.get("approved").equals(false));
        if (!allowed) {
            fail(r, 404, "not_found", "no such group registration");
            return;
        }
        if (Boolean.TRUE.equals(approve)) {
            g.put("approved", true);
            alert((String) g.get("from"), u, "group", u.nickname + " joined your " + g.get("group"));
        } else {
            list("group").remove(g);
        }
        ok(r, obj("group_id", g.get("id"), "approved", Boolean.TRUE.equals(approve)));
    }

    // ------------------------------------------------------------------ board, minimail

    /** A board entry as Board.Info reads it. */
    static Map<String, Object> boardOut(PlatformRequest r, Map<String, Object> b) {
        return obj("message_id", b.get("id"), "comment_id", b.get("id"), "app_id", APP_ID, "resource_id", b.get("id"),
                "storage_id", b.get("storage"), "read_scope", "5", "delete_flg", "0", "entry_date", b.get("date"), "last_update", b.get("date"),
                "comment", obj("content", b.get("text"), "entry_date", b.get("date"), "delete_flg", "0"),
                "profile_from", profile(r, user((String) b.get("from"))), "profile_to", profile(r, user((String) b.get("to"))));
    }

    /** The viewer's board (entries posted to the viewer), newest first, 10 a page. */
    private static void boardIndex(PlatformRequest r, User u) throws IOException {
        List<Map<String, Object>> mine = newest(list("board"), b -> u.uuid.equals(b.get("to")));
        ok(r, paged(mine.stream().map(b -> boardOut(r, b)).toList(), r.num("page", 1)));
    }

    /** Multipart: file1 (a picture, kept in storage), owner (whose board), comment. */
    private static void boardRegist(PlatformRequest r, User u) throws IOException {
        User owner = r.p("owner") == null ? u : user(r.p("owner"));
        if (owner == null) {
            fail(r, 404, "not_found", "no such owner");
        } else if (r.p("comment") == null) {
            paramError(r, "comment is empty");
        } else {
            byte[] file = r.files.get("file1");
            Map<String, Object> b = PlatformData.add("board", "from", u.uuid, "to", owner.uuid, "text", r.p("comment"),
                    "storage", file == null || file.length == 0 ? null : store(file));
            alert(owner.uuid, u, "board", u.nickname + " wrote on your board");
            ok(r, obj("message_id", b.get("id"), "storage_id", b.get("storage")));
        }
    }

    /** The viewer's received minimail, or with uuid=... the exchange with that user; listing marks them read. */
    private static void minimailIndex(PlatformRequest r, User u) throws IOException {
        String other = r.p("uuid");
        List<Map<String, Object>> mine = newest(list("minimail"), m -> u.uuid.equals(m.get("to")) && (other == null || other.equals(m.get("from")))
                || other != null && u.uuid.equals(m.get("from")) && other.equals(m.get("to")));
        Map<String, Object> page = paged(mine, r.num("page", 1), "box", other == null ? "inbox" : "thread", "viewer", u.uuid);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : (List<?>) page.get("list")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) o;
            out.add(obj("minimail_id", m.get("id"), "app_id", APP_ID, "title", obj("content", m.get("title") == null ? NO_TITLE : m.get("title")),
                    "body", obj("content", m.get("text")), "read_flg_to", m.get("read").equals(true) ? "1" : "0", "reply_flg_to", "0",
                    "delete_flg", "0", "entry_date", m.get("date"), "last_update", m.get("date"),
                    "profile_from", profile(r, user((String) m.get("from"))), "profile_to", profile(r, user((String) m.get("to")))));
            if (u.uuid.equals(m.get("to"))) {
                m.put("read", true);
            }
        }
        page.put("list", out);
        ok(r, page);
    }

    // ------------------------------------------------------------------ respect, points

    private static void respectIndex(PlatformRequest r, User u) throws IOException {
        String owner = r.p("owner") == null ? u.uuid : r.p("owner");
        List<Map<String, Object>> found = newest(list("respect"), x -> owner.equals(x.get("to"))
                && (r.p("comment_id") == null || r.p("comment_id").equals(x.get("id"))));
        ok(r, paged(found.stream().map(x -> obj("comment_id", x.get("id"), "comment", obj("content", x.get("text")), "respect_type", "0",
                "entry_date", x.get("date"), "profile_from", profile(r, user((String) x.get("from"))))).toList(), r.num("page", 1)));
    }

    /** input.php (owner), confirm.php (owner, comment: checked), regist.php (kept; the owner earns a point). */
    private static void respect(PlatformRequest r, User u, boolean comment, boolean keep) throws IOException {
        User owner = user(r.p("owner"));
        if (owner == null) {
            fail(r, 404, "not_found", "no such owner");
        } else if (comment && r.p("comment") == null) {
            paramError(r, "comment is empty");
        } else if (!keep) {
            ok(r, obj("owner", profile(r, owner), "point", u.points, "comment", r.p("comment")));
        } else {
            Map<String, Object> x = PlatformData.add("respect", "from", u.uuid, "to", owner.uuid, "text", r.p("comment"));
            owner.points++;
            PlatformData.add("point", "uuid", owner.uuid, "type", "1", "point", 1, "remark", "respect from " + u.nickname);
            alert(owner.uuid, u, "respect", u.nickname + " sent you respect");
            ok(r, obj("comment_id", x.get("id"), "point", owner.points));
        }
    }

    private static void pointDetail(PlatformRequest r, User u) throws IOException {
        User owner = r.p("owner") == null ? u : user(r.p("owner"));
        if (owner == null) {
            fail(r, 404, "not_found", "no such owner");
        } else {
            ok(r, obj("info", obj("uuid", owner.uuid, "point", owner.points)));
        }
    }

    /** pointHistoryIndex.php (owner: the viewer only, type 0 all / 1 earned / 2 used, page, history_id) and pointHistoryDetail.php. */
    private static void pointHistory(PlatformRequest r, User u) throws IOException {
        String id = r.p("history_id");
        String type = r.p("type") == null ? "0" : r.p("type");
        if (r.p("owner") != null && !u.uuid.equals(r.p("owner"))) {
            fail(r, 403, "forbidden", "another user's point history");
            return;
        }
        List<Map<String, Object>> found = newest(list("point"), h -> u.uuid.equals(h.get("uuid"))
                && (id == null || id.equals(h.get("id"))) && ("0".equals(type) || type.equals(h.get("type"))));
        List<Map<String, Object>> out = found.stream().map(h -> obj("history_id", h.get("id"), "type", h.get("type"), "point", h.get("point"),
                "remark", h.get("remark"), "entry_date", h.get("date"))).toList();
        if (r.path.endsWith("Detail.php")) {
            if (out.isEmpty()) {
                fail(r, 404, "not_found", "no such history");
            } else {
                ok(r, obj("info", out.get(0)));
            }
        } else {
            ok(r, paged(out, r.num("page", 1)));
        }
    }

    private static void pointUse(PlatformRequest r, User u) throws IOException {
        int point = r.num("point", 0);
        if (r.p("owner") != null && !u.uuid.equals(r.p("owner"))) {
            fail(r, 403, "forbidden", "another user's points");
        } else if (!APP_ID.equals(r.p("app_id")) || point <= 0) {
            paramError(r, "app_id and a positive point are needed");
        } else if (point > u.points) {
            json(r, 400, obj("status", false, "status_code", 400, "kind", "point", "error", "point_shortage", "message", "not enough points"));
        } else {
            u.points -= point;
            Map<String, Object> h = PlatformData.add("point", "uuid", u.uuid, "type", "2", "point", point, "remark", r.p("remark"),
                    "token_key", r.p("token_key"), "token", r.p("token"));
            ok(r, obj("history_id", h.get("id"), "point", u.points));
        }
    }

    // ------------------------------------------------------------------ ranking

    private static List<Map.Entry<String, Long>> ranked(String id, User friendsOf) {
        Set<String> who = friendsOf == null ? null : PlatformData.friends(friendsOf, null).stream().map(x -> x.uuid).collect(Collectors.toSet());
        if (who != null) {
            who.add(friendsOf.uuid);
        }
        return PlatformData.rankings.getOrDefault(id, Map.of()).entrySet().stream().filter(e -> who == null || who.contains(e.getKey()))
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed()).toList();
    }

    private static long rankOf(List<Map.Entry<String, Long>> ranked, long score) {
        return 1 + ranked.stream().filter(e -> e.getValue() > score).count();
    }

    /** ranking_id, type (1: the viewer and friends), uuid (adds info), original_score (adds rank), offset / limit. */
    private static void rankingIndex(PlatformRequest r, User u) throws IOException {
        String id = r.p("ranking_id");
        if (id == null) {
            paramError(r, "ranking_id is missing");
            return;
        }
        List<Map.Entry<String, Long>> ranked = ranked(id, "1".equals(r.p("type")) ? u : null);
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map.Entry<String, Long> e : ranked) {
            User x = user(e.getKey());
            all.add(obj("rank", rankOf(ranked, e.getValue()), "uuid", x.uuid, "nickname", x.nickname, "thumbnail_url", thumbnailUrl(r, x), "score", e.getValue()));
        }
        Map<String, Object> out = obj("ranking_id", id, "total", all.size(), "list", slice(all, r.num("offset", 0), r.num("limit", PAGE_SIZE)));
        if (r.p("uuid") != null) {
            out.put("info", all.stream().filter(e -> r.p("uuid").equals(e.get("uuid"))).findFirst().orElse(null));
        }
        if (r.p("original_score") != null) {
            out.put("rank", rankOf(ranked, r.num("original_score", 0)));
        }
        ok(r, out);
    }

    private static void rankingUnlogin(PlatformRequest r, User current) throws IOException {
        if (r.p("ranking_id") == null || r.p("original_score") == null) {
            paramError(r, "ranking_id and original_score are needed");
        } else {
            List<Map.Entry<String, Long>> ranked = ranked(r.p("ranking_id"), null);
            ok(r, obj("ranking_id", r.p("ranking_id"), "total", ranked.size(), "rank", rankOf(ranked, r.num("original_score", 0))));
        }
    }

    /** Keeps the user's best score of the ranking. */
    private static void rankingRegist(PlatformRequest r, User u) throws IOException {
        if (r.p("uuid") != null && !u.uuid.equals(r.p("uuid"))) {
            fail(r, 403, "forbidden", "a score for another user");
        } else if (!APP_ID.equals(r.p("app_id")) || r.p("ranking_id") == null || r.p("original_score") == null) {
            paramError(r, "app_id, ranking_id and original_score are needed");
        } else {
            Map<String, Long> scores = PlatformData.rankings.computeIfAbsent(r.p("ranking_id"), k -> new LinkedHashMap<>());
            long best = scores.merge(u.uuid, (long) r.num("original_score", 0), Math::max);
            ok(r, obj("ranking_id", r.p("ranking_id"), "best_score", best, "rank", rankOf(ranked(r.p("ranking_id"), null), best)));
        }
    }

    // ------------------------------------------------------------------ proxy

    /**
     * /opensocial/{app id}/?url=<the game server's URL, encoded>: the platform hands the request on
     * for the viewer; this stand-in has no game server, so the content is the request as handed on
     * (url, method, form params, viewer). Without url it is the app's start (runapp).
     */
    private static void proxy(PlatformRequest r, User u) throws IOException {
        String[] segs = r.path.split("/");
        String target = proxyTarget(r);
        if (segs.length < 3 || !APP_ID.equals(segs[2])) {
            fail(r, 404, "not_found", "no such app");
        } else if (target == null) {
            ok(r, obj("app_id", APP_ID, "viewer", u.uuid));
        } else {
            ok(r, obj("content", PlatformJson.write(obj("url", target, "method", r.method, "params", r.form,
                    "opensocial_app_id", APP_ID, "opensocial_viewer_id", u.uuid))));
        }
    }
}

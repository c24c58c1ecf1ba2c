// Part of the stand-in server (stubs/server) for the social platform and the reward network, which can't be had.
package stubserver;

import static stubserver.PlatformData.APP_ID;
import static stubserver.PlatformData.add;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import stubserver.PlatformData.User;

/**
 * The social platform's web endpoints (stand-in), answered by path on every platform host, with or
 * without the app directory (KIWI_APP_DIR); /rest/ goes to {@link PlatformRest}.
 * <ul>
 * <li>Sessions: login.php with username + password (accepted when the password is the user name
 * followed by "-pass", e.g. alice / alice-pass) logs in a member; with method=udid_session the trial
 * user of the udid that appTrialSelect.php (app_id, udid) put in a cookie; with neither it renews
 * the session from the persistent login cookie. A login sets kiwi_session (Domain: the platform's
 * cookie domain, e.g. .portal.example) and kiwi_login (the auth host, a year), then redirects to
 * rturl (checkLoginStatus.php tells the login state). logout.php ends the session, and the
 * persistent login too unless keep_login=1 (so that the next call must re-login).
 * <li>Without a session, session endpoints answer HTTP 401 {"status":false,"status_code":401,
 * "kind":"authorization"}, which WebAPI meets with a re-login and one retry.
 * <li>A request whose query or form carries stub=maintenance answers 503 {"status":false,
 * "kind":"maintenance"}; stub=nojson an HTML page; stub=error 500 kind "error". For the proxy
 * (/opensocial/{app id}/?url=...) the proxied URL's query may carry it instead.
 * <li>Bad parameters answer 400 {"status":false,"error":"parameter_error"}; unknown paths 404.
 * </ul>
 */
final class PlatformEndpoints {

    private static final int PAGE_SIZE = 10;
    /** The platform's mark for a minimail without a title (MinimailListAdapter hides it). */
    private static final String NO_TITLE = "未使用";

    /** Answers a JSON object (status true is added; status false carries the HTTP status), or null when it sent the answer itself. */
    private interface Endpoint {
        Map<String, Object> answer(PlatformRequest r, User u) throws IOException;
    }

    /** Endpoints answered without a session, and those that need one. */
    private static final Map<String, Endpoint> OPEN = new HashMap<>();
    private static final Map<String, Endpoint> SESSION = new HashMap<>();
    /** Pages the browser screen opens: plain HTML. */
    private static final Set<String> PAGES = Set.of("/home.php", "/auth/signup/input.php", "/auth/appStart/input.php",
            "/invite/index.php", "/invite/internal/appIndex.php", "/ad/run.php", "/ad/thanks.php",
            "/payment/paymentstart.php", "/coin/book.php", "/k00001/coin/summary.php");

    static {
        OPEN.put("/auth/login.php", PlatformEndpoints::login);
        OPEN.put("/auth/logout.php", PlatformEndpoints::logout);
        OPEN.put("/auth/checkLoginStatus.php", PlatformEndpoints::loginStatus);
        OPEN.put("/auth/nativeRedirect.php", PlatformEndpoints::loginStatus);
        OPEN.put("/auth/appTrialSelect.php", PlatformEndpoints::trialSelect);
        OPEN.put("/auth/checkUuid.php", (r, u) -> user(r.p("uuid")) == null ? err(404, "not_found", "no such uuid")
                : obj("user_status", 1, "user_type", user(r.p("uuid")).type));
        OPEN.put("/base/dateTime.php", (r, u) -> obj("date_time", PlatformData.format("yyyy-MM-dd'T'HH:mm:ss") + "+09:00"));
        // Every thumbnail is drawn from the uuid's hash: a 48×48 PNG of one colour with a white
        // circle. It is never a picture that a user set.
        OPEN.put("/people/thumbnail.php", (r, u) -> binary(r, user(r.p("uuid")) == null ? null
                : PlatformData.image("png", 48, 48, r.p("uuid").hashCode() & 0xffffff)));
        OPEN.put("/storage/detail.php", (r, u) -> binary(r, PlatformData.storage.get(String.valueOf(r.p("resource_id")))));
        OPEN.put("/ranking/unloginIndex.php", PlatformEndpoints::ranking);
        OPEN.put("/dau.gif", (r, u) -> {
            if (r.p("uuid") != null) {
                PlatformData.dau.computeIfAbsent(PlatformData.format("yyyy-MM-dd"), d -> new TreeSet<>()).add(r.p("uuid"));
            }
            return binary(r, PlatformData.image("gif", 1, 1, 0xffffff));
        });
        SESSION.put("/dau.php", (r, u) -> {
            Set<String> day = PlatformData.dau.getOrDefault(PlatformData.format("yyyy-MM-dd"), Set.of());
            return obj("date", PlatformData.format("yyyy-MM-dd"), "count", day.size(), "reported", day.contains(u.uuid));
        });
        SESSION.put("/auth/appStart/regist.php", PlatformEndpoints::appStart);
        SESSION.put("/auth/device/regist.php", (r, u) -> {
            if (r.p("device_id") == null) {
                return paramError("device_id is empty");
            }
            u.devices.add(r.p("device_id"));
            return obj("device_id", r.p("device_id"), "devices", List.copyOf(u.devices));
        });
        SESSION.put("/base/mypage.php", (r, u) -> obj("info", obj("uuid", u.uuid, "nickname", u.nickname, "profile_image", thumbnailUrl(r, u),
                "userType", u.type, "mesg_info", String.valueOf(mine("minimail", u, m -> m.get("read").equals(false)).size()),
                "coin", u.coins, "point", u.points, "devices", List.copyOf(u.devices))));
        SESSION.put("/people/", PlatformEndpoints::people);
        SESSION.put("/people/latest.php", (r, u) -> peopleList(r, null));
        SESSION.put("/people/search.php", (r, u) -> peopleList(r, r.p("nickname") == null ? "" : r.p("nickname").toLowerCase()));
        SESSION.put("/alert/index.php", (r, u) -> paged(r, mine("alert", u, a -> !"1".equals(r.p("flg")) || a.get("read").equals(false)), PlatformEndpoints::alertOut));
        SESSION.put("/alert/detail.php", PlatformEndpoints::alertDetail);
        SESSION.put("/alert/readListRegist.php", PlatformEndpoints::alertRead);
        SESSION.put("/groups/", PlatformEndpoints::groups);
        SESSION.put("/groups/regist.php", PlatformEndpoints::groupRegist);
        SESSION.put("/groups/deleteRegist.php", (r, u) -> groupChange(r, u, null));
        SESSION.put("/groups/approval.php", (r, u) -> groupChange(r, u, "1".equals(r.p("reception"))));
        SESSION.put("/board/", (r, u) -> paged(r, mine("board", u, b -> true), PlatformEndpoints::boardOut));
        SESSION.put("/board/regist.php", PlatformEndpoints::boardRegist);
        SESSION.put("/minimail/", PlatformEndpoints::minimail);
        SESSION.put("/storage/regist.php", (r, u) -> r.files.get("file1") == null ? paramError("file1 is missing")
                : obj("storage_id", store(r.files.get("file1")), "read_scope", r.p("read_scope")));
        SESSION.put("/coin/summary.php", (r, u) -> obj("info", obj("coin", u.coins, "expire", r.num("expire", 0)),
                "history", newest(list("coin"), e -> u.uuid.equals(e.get("to")))));
        SESSION.put("/coin/history/coinBookUrl.php", (r, u) -> obj("coinBookUrl", r.web() + "/coin/book.php"));
        SESSION.put("/respect/index.php", (r, u) -> paged(r, newest(list("respect"), x -> x.get("to").equals(r.p("owner") == null ? u.uuid : r.p("owner"))
                && (r.p("comment_id") == null || r.p("comment_id").equals(x.get("id")))), PlatformEndpoints::respectOut));
        SESSION.put("/respect/input.php", (r, u) -> respect(r, u, false, false));
        SESSION.put("/respect/confirm.php", (r, u) -> respect(r, u, true, false));
        SESSION.put("/respect/regist.php", (r, u) -> respect(r, u, true, true));
        SESSION.put("/respect/pointDetail.php", (r, u) -> r.p("owner") != null && user(r.p("owner")) == null ? err(404, "not_found", "no such owner")
                : obj("info", obj("uuid", r.p("owner") == null ? u.uuid : r.p("owner"), "point", (r.p("owner") == null ? u : user(r.p("owner"))).points)));
        // The returned URL leads to this server's own paymentstart.php placeholder page, so no
        // payment is taken and the viewer's points never grow through a purchase.
        SESSION.put("/respect/pointBuy.php", (r, u) -> r.p("url") == null ? paramError("url is missing")
                : obj("url", r.origin() + "/payment/paymentstart.php?rturl=" + URLEncoder.encode(r.p("url"), StandardCharsets.UTF_8)));
        SESSION.put("/respect/pointHistoryIndex.php", PlatformEndpoints::pointHistory);
        SESSION.put("/respect/pointHistoryDetail.php", PlatformEndpoints::pointHistory);
        SESSION.put("/respect/pointUse.php", PlatformEndpoints::pointUse);
        SESSION.put("/ranking/index.php", PlatformEndpoints::ranking);
        SESSION.put("/ranking/regist.php", PlatformEndpoints::rankingRegist);
        // the platform's app events: none are set up in this stand-in
        SESSION.put("/app/event/index.php", (r, u) -> obj("date_time", PlatformData.now(), "list", List.of()));
    }

    private PlatformEndpoints() {
    }

    static void handle(HttpExchange ex) throws Exception {
        synchronized (PlatformData.class) {
            PlatformRequest r = new PlatformRequest(ex);
            String path = r.path.matches("/(people|board|minimail|groups)/index\\.php") ? r.path.replace("index.php", "") : r.path;
            String target = proxyTarget(r);
            String trigger = r.p("stub") != null || target == null || target.indexOf('?') < 0 ? r.p("stub")
                    : Http.params(target.substring(target.indexOf('?') + 1)).get("stub");
            Endpoint e = OPEN.get(path);
            Map<String, Object> answer;
            if ("maintenance".equals(trigger) || "error".equals(trigger)) {
                answer = "error".equals(trigger) ? err(500, "error", "server error") : err(503, "maintenance", "the platform is under maintenance");
            } else if ("nojson".equals(trigger)) {
                answer = html(r, "Kiwi", "<p>an HTML page where JSON was asked for</p>");
            } else if (path.startsWith("/rest/")) {
                answer = PlatformRest.handle(r);
            } else if (e != null) {
                answer = e.answer(r, r.user);
            } else if ((e = SESSION.get(path)) == null && !path.startsWith("/opensocial/")) {
                answer = PAGES.contains(path) ? page(r) : err(404, "not_found", "no such endpoint: " + r.rawPath);
            } else if (r.user == null) {
                answer = err(401, "authorization", "not logged in");
            } else {
                answer = e != null ? e.answer(r, r.user) : proxy(r, r.user, target);
            }
            if (answer != null) {
                Map<String, Object> m = answer.containsKey("status") ? answer : obj("status", true);
                m.putAll(answer);
                int code = m.get("status_code") instanceof Integer c ? c : 200;
                Http.send(ex, code, "application/json; charset=utf-8", PlatformJson.write(m));
            }
        }
    }

    // ------------------------------------------------------------------ answers

    static Map<String, Object> err(int code, String kind, String message) {
        return obj("status", false, "status_code", code, "kind", kind, "message", message);
    }

    /** checkJSONResponse reads error=parameter_error as its code 7. */
    static Map<String, Object> paramError(String message) {
        Map<String, Object> m = err(400, "parameter", message);
        m.put("error", "parameter_error");
        return m;
    }

    private static Map<String, Object> binary(PlatformRequest r, byte[] b) throws IOException {
        Http.send(r.ex, b == null ? 404 : 200, b == null ? "text/plain" : PlatformData.imageType(b), b == null ? "not found".getBytes() : b);
        return null;
    }

    private static Map<String, Object> html(PlatformRequest r, String title, String body) throws IOException {
        Http.send(r.ex, 200, "text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
        return null;
    }

    private static Map<String, Object> redirect(PlatformRequest r, String location) throws IOException {
        r.ex.getResponseHeaders().set("Location", location);
        Http.send(r.ex, 302, "text/plain", "");
        return null;
    }

    /**
     * Each of these pages is a placeholder showing only its path, who is logged in and a link to
     * rturl. Signup, invites, ads and payments have no effect here, and /ad/run.php with rturl
     * only redirects.
     */
    private static Map<String, Object> page(PlatformRequest r) throws IOException {
        String rt = r.p("rturl");
        if (r.path.equals("/ad/run.php") && rt != null) {
            return redirect(r, rt);
        }
        return html(r, r.path, "<p>" + (r.user == null ? "not logged in" : "logged in as " + r.user.nickname) + "</p>"
                + (rt == null ? "" : "<p><a href=\"" + rt.replace("\"", "%22") + "\">continue</a></p>"));
    }

    /** A user as profile objects carry one (Board / Minimail profile_from, People info). */
    static Map<String, Object> profile(PlatformRequest r, User u) {
        return obj("uuid", u.uuid, "nickname", u.nickname, "thumbnail_url", thumbnailUrl(r, u), "type", u.type, "entry_date", u.since);
    }

    static String thumbnailUrl(PlatformRequest r, User u) {
        return r.web() + "/people/thumbnail.php?uuid=" + u.uuid;
    }

    /** One page (page=, 10 a page) of the entries as the renderer shows them, with page_now, max_page and page_index as Board / Minimail read them. */
    private static Map<String, Object> paged(PlatformRequest r, List<Map<String, Object>> items,
            java.util.function.BiFunction<PlatformRequest, Map<String, Object>, Map<String, Object>> render) {
        int max = Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int now = Math.min(Math.max(r.num("page", 1), 1), max);
        return obj("list", items.subList((now - 1) * PAGE_SIZE, Math.min(items.size(), now * PAGE_SIZE)).stream().map(x -> render.apply(r, x)).toList(),
                "page_now", now, "max_page", max, "page_index", IntStream.rangeClosed(1, max).boxed().toList());
    }

    static <T> List<T> slice(List<T> items, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), items.size());
        return items.subList(from, Math.min(items.size(), from + Math.max(limit, 0)));
    }

    /** Entries of a kind that pass the filter, newest first. */
    static List<Map<String, Object>> newest(List<Map<String, Object>> all, Predicate<Map<String, Object>> filter) {
        List<Map<String, Object>> out = all.stream().filter(filter).collect(Collectors.toCollection(ArrayList::new));
        Collections.reverse(out);
        return out;
    }

    /** Entries of a kind addressed to the user ("to"), newest first. */
    private static List<Map<String, Object>> mine(String kind, User u, Predicate<Map<String, Object>> filter) {
        return newest(list(kind), e -> u.uuid.equals(e.get("to")) && filter.test(e));
    }

    static void alert(String to, User from, String type, String message) {
        if (!to.equals(from.uuid)) {
            add("alert", "to", to, "from", from.uuid, "type", type, "message", message, "read", false);
        }
    }

    // ------------------------------------------------------------------ sessions

    private static Map<String, Object> loginStatus(PlatformRequest r, User u) {
        return u == null ? obj("login_status", false) : obj("login_status", true, "app_id", APP_ID, "app_installed", u.installed,
                "NS", obj("profile_viewer", profile(r, u)));
    }

    private static void setCookie(PlatformRequest r, String name, String value, String domain, int days) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        r.ex.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/" + (domain == null ? "" : "; Domain=" + domain)
                + (days == 0 ? "" : "; Expires=" + f.format(new Date(System.currentTimeMillis() + days * 86_400_000L))));
    }

    private static Map<String, Object> login(PlatformRequest r, User current) throws IOException {
        User u = null;
        String name = r.p("username");
        String password = r.p("password");
        if ("udid_session".equals(r.p("method"))) {
            String udid = r.cookies.getOrDefault(PlatformData.UDID_COOKIE, r.p("udid"));
            if (udid == null) {
                return err(401, "authorization", "no device chosen: appTrialSelect.php first");
            }
            u = PlatformData.trial(udid);
        } else if (name != null || password != null) {
            if (name == null || !(name + "-pass").equals(password)) {
                Map<String, Object> m = err(400, "login", "wrong user name or password");
                m.put("error", "login_failed");
                return m;
            }
            u = PlatformData.member(name);
            u.installed = true;
        }
        if (u != null) {
            String t = PlatformData.token();
            PlatformData.logins.put(t, u.uuid);
            setCookie(r, PlatformData.LOGIN_COOKIE, t, Http.host(r.ex), 365);
        } else {
            u = user(PlatformData.logins.get(r.cookies.get(PlatformData.LOGIN_COOKIE)));
        }
        if (u != null) {
            String sid = PlatformData.token();
            PlatformData.sessions.put(sid, u.uuid);
            setCookie(r, PlatformData.SESSION_COOKIE, sid, r.cookieDomain(), 0);
            u.lastLogin = System.nanoTime();
        }
        String rt = r.p("rturl");
        return rt != null && rt.matches("https?://.*") ? redirect(r, rt) : loginStatus(r, u != null ? u : current);
    }

    private static Map<String, Object> logout(PlatformRequest r, User u) {
        PlatformData.sessions.remove(r.cookies.get(PlatformData.SESSION_COOKIE));
        setCookie(r, PlatformData.SESSION_COOKIE, "", r.cookieDomain(), -1);
        if (!"1".equals(r.p("keep_login"))) {
            PlatformData.logins.remove(r.cookies.get(PlatformData.LOGIN_COOKIE));
            setCookie(r, PlatformData.LOGIN_COOKIE, "", Http.host(r.ex), -1);
        }
        return obj("login_status", false);
    }

    private static Map<String, Object> trialSelect(PlatformRequest r, User u) throws IOException {
        String udid = r.p("udid");
        if (!APP_ID.equals(r.p("app_id")) || udid == null) {
            return paramError("app_id or udid is wrong");
        }
        setCookie(r, PlatformData.UDID_COOKIE, udid, Http.host(r.ex), 365);
        String rt = URLEncoder.encode(r.p("rturl") == null ? "" : r.p("rturl"), StandardCharsets.UTF_8);
        return "json".equals(r.p("format")) ? obj("app_id", APP_ID, "udid", udid)
                : html(r, "Start", "<p><a href=\"/auth/login.php?method=udid_session&rturl=" + rt + "\">try it</a></p>"
                        + "<p><a href=\"/auth/signup/input.php?rturl=" + rt + "\">join</a></p>");
    }

    private static Map<String, Object> appStart(PlatformRequest r, User u) {
        boolean setName = "1".equals(r.p("set_nickname"));
        if (!APP_ID.equals(r.p("app_id")) || setName && r.p("nickname") == null) {
            return paramError("unknown app_id or empty nickname");
        }
        u.nickname = setName ? r.p("nickname") : u.nickname;
        u.installed = true;
        return obj("app_id", APP_ID, "uuid", u.uuid, "nickname", u.nickname);
    }

    // ------------------------------------------------------------------ people, alerts, groups

    /** info is the viewer (the SDK keeps it as its own); owner=uuid adds that user as owner. */
    private static Map<String, Object> people(PlatformRequest r, User u) {
        User owner = user(r.p("owner"));
        return r.p("owner") != null && owner == null ? err(404, "not_found", "no such user")
                : owner == null ? obj("info", profile(r, u)) : obj("info", profile(r, u), "owner", profile(r, owner));
    }

    /** latest.php (nickname null: by last login) and search.php: the app's users, offset / limit. */
    private static Map<String, Object> peopleList(PlatformRequest r, String nickname) {
        List<User> found = PlatformData.users.values().stream().filter(x -> x.installed && APP_ID.equals(r.p("app_id"))
                && (nickname == null || x.nickname.toLowerCase().contains(nickname)))
                .sorted(Comparator.comparingLong((User x) -> x.lastLogin).reversed()).toList();
        return obj("total", found.size(), "list", slice(found, r.num("offset", 0), r.num("limit", PAGE_SIZE)).stream().map(x -> profile(r, x)).toList());
    }

    private static Map<String, Object> alertOut(PlatformRequest r, Map<String, Object> a) {
        return obj("alert_id", a.get("id"), "app_id", APP_ID, "type", a.get("type"), "message", a.get("message"),
                "read_flg", a.get("read").equals(true) ? "1" : "0", "entry_date", a.get("date"), "profile_from", profile(r, user((String) a.get("from"))));
    }

    private static Map<String, Object> alertDetail(PlatformRequest r, User u) {
        List<Map<String, Object>> a = mine("alert", u, x -> x.get("id").equals(r.p("alert_id")));
        if (a.isEmpty()) {
            return err(404, "not_found", "no such alert");
        }
        Map<String, Object> out = alertOut(r, a.get(0));
        a.get(0).put("read", true);
        return obj("info", out);
    }

    /** alert_id_list[0], alert_id_list[1], ...: marked read. */
    private static Map<String, Object> alertRead(PlatformRequest r, User u) {
        List<Map<String, Object>> read = mine("alert", u, a -> r.params.entrySet().stream()
                .anyMatch(p -> p.getKey().startsWith("alert_id_list") && p.getValue().equals(a.get("id"))));
        read.forEach(a -> a.put("read", true));
        return obj("count", read.size());
    }

    /** group (friends), status 0 approved / 1 pending, send 0 received / 1 sent (pending ones), page. */
    private static Map<String, Object> groups(PlatformRequest r, User u) {
        String group = r.p("group") == null ? "friends" : r.p("group");
        boolean approved = !"1".equals(r.p("status"));
        String side = "1".equals(r.p("send")) ? "from" : "to";
        return paged(r, newest(list("group"), g -> group.equals(g.get("group")) && g.get("approved").equals(approved)
                && (approved ? u.uuid.equals(g.get("from")) || u.uuid.equals(g.get("to")) : u.uuid.equals(g.get(side)))),
                (q, g) -> obj("group_id", g.get("id"), "group", group, "status", approved ? "0" : "1", "entry_date", g.get("date"),
                        "profile", profile(q, user((String) g.get(u.uuid.equals(g.get("from")) ? "to" : "from")))));
    }

    private static Map<String, Object> groupRegist(PlatformRequest r, User u) {
        String group = r.p("group");
        User to = user(r.p("uuid_to"));
        if (group == null || r.p("uuid_to") == null || u.uuid.equals(r.p("uuid_to"))) {
            return paramError("group and another user's uuid_to are needed");
        } else if (to == null) {
            return err(404, "not_found", "no such user");
        } else if (list("group").stream().anyMatch(g -> group.equals(g.get("group")) && Set.of(u.uuid, to.uuid).equals(Set.of(g.get("from"), g.get("to"))))) {
            return paramError("already registered");
        }
        alert(to.uuid, u, "group", u.nickname + " asks to join your " + group);
        return obj("group_id", add("group", "group", group, "from", u.uuid, "to", to.uuid, "approved", false).get("id"));
    }

    /** approve null: deleteRegist.php (either party); else approval.php by the asked user: reception 1 approves, 0 refuses. */
    private static Map<String, Object> groupChange(PlatformRequest r, User u, Boolean approve) {
        Map<String, Object> g = PlatformData.find("group", String.valueOf(r.p("group_id")));
        if (g == null || !(approve == null ? u.uuid.equals(g.get("from")) || u.uuid.equals(g.get("to"))
                : u.uuid.equals(g.get("to")) && g.get("approved").equals(false))) {
            return err(404, "not_found", "no such group registration");
        } else if (Boolean.TRUE.equals(approve)) {
            g.put("approved", true);
            alert((String) g.get("from"), u, "group", u.nickname + " joined your " + g.get("group"));
        } else {
            list("group").remove(g);
        }
        return obj("group_id", g.get("id"), "approved", Boolean.TRUE.equals(approve));
    }

    // ------------------------------------------------------------------ board, minimail, storage

    /** A board entry as Board.Info reads it. */
    private static Map<String, Object> boardOut(PlatformRequest r, Map<String, Object> b) {
        return obj("message_id", b.get("id"), "comment_id", b.get("id"), "app_id", APP_ID, "storage_id", b.get("storage"),
                "entry_date", b.get("date"), "last_update", b.get("date"), "comment", obj("content", b.get("text"), "entry_date", b.get("date")),
                "profile_from", profile(r, user((String) b.get("from"))), "profile_to", profile(r, user((String) b.get("to"))));
    }

    /** Multipart: file1 (a picture, kept in storage), owner (whose board), comment. */
    private static Map<String, Object> boardRegist(PlatformRequest r, User u) {
        User owner = r.p("owner") == null ? u : user(r.p("owner"));
        if (owner == null) {
            return err(404, "not_found", "no such owner");
        } else if (r.p("comment") == null) {
            return paramError("comment is empty");
        }
        byte[] file = r.files.get("file1");
        Map<String, Object> b = add("board", "from", u.uuid, "to", owner.uuid, "text", r.p("comment"), "storage", file == null ? null : store(file));
        alert(owner.uuid, u, "board", u.nickname + " wrote on your board");
        return obj("message_id", b.get("id"), "storage_id", b.get("storage"));
    }

    /** The viewer's received minimail, or with uuid=... the exchange with that user; listing marks them read. */
    private static Map<String, Object> minimail(PlatformRequest r, User u) {
        String other = r.p("uuid");
        Map<String, Object> page = paged(r, newest(list("minimail"), m -> u.uuid.equals(m.get("to")) && (other == null || other.equals(m.get("from")))
                || other != null && u.uuid.equals(m.get("from")) && other.equals(m.get("to"))), (q, m) -> {
                    Map<String, Object> out = obj("minimail_id", m.get("id"), "app_id", APP_ID,
                            "title", obj("content", m.get("title") == null ? NO_TITLE : m.get("title")), "body", obj("content", m.get("text")),
                            "read_flg_to", m.get("read").equals(true) ? "1" : "0", "entry_date", m.get("date"), "last_update", m.get("date"),
                            "profile_from", profile(q, user((String) m.get("from"))), "profile_to", profile(q, user((String) m.get("to"))));
                    m.put("read", m.get("read").equals(true) || u.uuid.equals(m.get("to")));
                    return out;
                });
        page.putAll(obj("box", other == null ? "inbox" : "thread", "viewer", u.uuid));
        return page;
    }

    static String store(byte[] bytes) {
        String id = PlatformData.nextId();
        PlatformData.storage.put(id, bytes);
        return id;
    }

    // ------------------------------------------------------------------ respect, points

    private static Map<String, Object> respectOut(PlatformRequest r, Map<String, Object> x) {
        return obj("comment_id", x.get("id"), "comment", obj("content", x.get("text")), "respect_type", "0", "entry_date", x.get("date"),
                "profile_from", profile(r, user((String) x.get("from"))));
    }

    /** input.php (owner), confirm.php (owner, comment: checked), regist.php (kept; the owner earns a point). */
    private static Map<String, Object> respect(PlatformRequest r, User u, boolean comment, boolean keep) {
        User owner = user(r.p("owner"));
        if (owner == null) {
            return err(404, "not_found", "no such owner");
        } else if (comment && r.p("comment") == null) {
            return paramError("comment is empty");
        } else if (!keep) {
            return obj("owner", profile(r, owner), "point", u.points, "comment", r.p("comment"));
        }
        Map<String, Object> x = add("respect", "from", u.uuid, "to", owner.uuid, "text", r.p("comment"));
        owner.points++;
        add("point", "to", owner.uuid, "type", "1", "point", 1, "remark", "respect from " + u.nickname);
        alert(owner.uuid, u, "respect", u.nickname + " sent you respect");
        return obj("comment_id", x.get("id"), "point", owner.points);
    }

    /** pointHistoryIndex.php (owner: the viewer only, type 0 all / 1 earned / 2 used, page, history_id) and pointHistoryDetail.php. */
    private static Map<String, Object> pointHistory(PlatformRequest r, User u) {
        String type = r.p("type") == null ? "0" : r.p("type");
        if (r.p("owner") != null && !u.uuid.equals(r.p("owner"))) {
            return err(403, "forbidden", "another user's point history");
        }
        Map<String, Object> page = paged(r, mine("point", u, h -> (r.p("history_id") == null || h.get("id").equals(r.p("history_id")))
                && ("0".equals(type) || type.equals(h.get("type")))), (q, h) -> obj("history_id", h.get("id"), "type", h.get("type"),
                        "point", h.get("point"), "remark", h.get("remark"), "entry_date", h.get("date")));
        List<?> found = (List<?>) page.get("list");
        return !r.path.endsWith("Detail.php") ? page : found.isEmpty() ? err(404, "not_found", "no such history") : obj("info", found.get(0));
    }

    private static Map<String, Object> pointUse(PlatformRequest r, User u) {
        int point = r.num("point", 0);
        if (r.p("owner") != null && !u.uuid.equals(r.p("owner"))) {
            return err(403, "forbidden", "another user's points");
        } else if (!APP_ID.equals(r.p("app_id")) || point <= 0) {
            return paramError("app_id and a positive point are needed");
        } else if (point > u.points) {
            return err(400, "point_shortage", "not enough points");
        }
        u.points -= point;
        Map<String, Object> h = add("point", "to", u.uuid, "type", "2", "point", point, "remark", r.p("remark"), "token", r.p("token"));
        return obj("history_id", h.get("id"), "point", u.points);
    }

    // ------------------------------------------------------------------ ranking

    private static List<Map.Entry<String, Long>> ranked(String id) {
        return PlatformData.rankings.getOrDefault(id, Map.of()).entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed()).toList();
    }

    private static long rankOf(List<Map.Entry<String, Long>> ranked, long score) {
        return 1 + ranked.stream().filter(e -> e.getValue() > score).count();
    }

    /**
     * index.php (ranking_id, offset / limit; uuid adds that user's entry as info) and
     * unloginIndex.php; original_score adds the rank that score takes.
     */
    private static Map<String, Object> ranking(PlatformRequest r, User u) {
        if (r.p("ranking_id") == null) {
            return paramError("ranking_id is missing");
        }
        List<Map.Entry<String, Long>> ranked = ranked(r.p("ranking_id"));
        List<Map<String, Object>> all = ranked.stream().map(e -> obj("rank", rankOf(ranked, e.getValue()), "uuid", e.getKey(),
                "nickname", user(e.getKey()).nickname, "thumbnail_url", thumbnailUrl(r, user(e.getKey())), "score", e.getValue())).toList();
        Map<String, Object> out = obj("ranking_id", r.p("ranking_id"), "total", all.size());
        if (u != null) {
            out.put("list", slice(all, r.num("offset", 0), r.num("limit", PAGE_SIZE)));
            out.put("info", all.stream().filter(e -> e.get("uuid").equals(r.p("uuid"))).findFirst().orElse(null));
        }
        if (r.p("original_score") != null) {
            out.put("rank", rankOf(ranked, r.num("original_score", 0)));
        }
        return out;
    }

    /** Keeps the user's best score of the ranking. */
    private static Map<String, Object> rankingRegist(PlatformRequest r, User u) {
        if (r.p("uuid") != null && !u.uuid.equals(r.p("uuid"))) {
            return err(403, "forbidden", "a score for another user");
        } else if (!APP_ID.equals(r.p("app_id")) || r.p("ranking_id") == null || r.p("original_score") == null) {
            return paramError("app_id, ranking_id and original_score are needed");
        }
        long best = PlatformData.rankings.computeIfAbsent(r.p("ranking_id"), k -> new LinkedHashMap<>())
                .merge(u.uuid, (long) r.num("original_score", 0), Math::max);
        return obj("ranking_id", r.p("ranking_id"), "best_score", best, "rank", rankOf(ranked(r.p("ranking_id")), best));
    }

    // ------------------------------------------------------------------ proxy

    /** The url parameter of /opensocial/...: the whole URL encoded once (a second decoding if it came encoded twice). */
    private static String proxyTarget(PlatformRequest r) {
        String t = r.path.startsWith("/opensocial/") ? r.p("url") : null;
        return t != null && !t.contains("://") && t.contains("%3A") ? URLDecoder.decode(t, StandardCharsets.UTF_8) : t;
    }

    /**
     * /opensocial/{app id}/?url=<the game server's URL, encoded>: the platform hands the request on
     * for the viewer; this stand-in has no game server, so the content is the request as handed on
     * (url, method, form params, viewer). Without url it is the app's start (runapp).
     */
    private static Map<String, Object> proxy(PlatformRequest r, User u, String target) {
        String[] segs = r.path.split("/");
        return segs.length < 3 || !APP_ID.equals(segs[2]) ? err(404, "not_found", "no such app")
                : target == null ? obj("app_id", APP_ID, "viewer", u.uuid)
                : obj("content", PlatformJson.write(obj("url", target, "method", r.method, "params", r.form,
                        "opensocial_app_id", APP_ID, "opensocial_viewer_id", u.uuid)));
    }
}

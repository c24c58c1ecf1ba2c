// Part of the stand-in server (stubs/server) for the social platform and the reward network, which can't be had.
package stubserver;

import static stubserver.PlatformJson.obj;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The reward network's endpoints (the reward-sdk hosts), and the game's own token URL that
 * RewardNetwork.setSessionParameters names (host {@value #APP_HOST}, path /token.php). State is
 * kept in memory: installs per UDID, tokens the game issued, sessions by cookie.
 */
final class RewardEndpoints {

    static final String APP_HOST = "app-server.example";

    private static final int ERROR_NA = 100000000;
    private static final int UNEXPECTED_ERROR = 999999999;
    private static final int PARAMETER_ERROR = 202400000;
    private static final int APPLIID_NOT_EXISTED = 202400001;
    private static final int NOT_LOGGED_IN = 202401000;
    private static final int AUTH_LOGIN_TOKEN_ERROR = 202403001;
    private static final String COOKIE = "RWSESSID";

    /** An app registered with the network: id, package, name, campaign (0: none), in-company flag. */
    private record App(String id, String pkg, String name, int campaign, int inCompany) {
    }

    /** The network's registered apps. */
    private static final List<App> APPS = List.of(
            new App("YOUR_APP_ID", "jp.obririx.tokimekirestaurant", "Tokimeki Restaurant", 0, 1),
            new App("2001", "jp.example.puzzle", "Puzzle Cafe", 5, 0),
            new App("2002", "jp.example.farm", "Little Farm", 5, 0));

    private static final Map<String, Set<String>> INSTALLS = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    private RewardEndpoints() {
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(Http.body(ex), StandardCharsets.UTF_8);
        String form = (query == null ? "" : query) + "&" + body;
        Map<String, String> p = Http.params(form);
        String udid = session(ex);
        if (Http.host(ex).equals(APP_HOST)) {
            if (path.equals("/token.php")) {
                token(ex, p);
            } else {
                Http.send(ex, 404, "text/plain", "no such endpoint: " + path);
            }
            return;
        }
        switch (path) {
        case "/reward/auth/checkLoginStatus.php":
            json(ex, ok("login_status", udid != null));
            break;
        case "/reward/auth/login.php":
            login(ex, p);
            break;
        case "/reward/app/appliid/index.php":
            json(ex, ok("list", list(APPS, null)));
            break;
        case "/reward/app/install/regist.php":
            install(ex, p);
            break;
        case "/reward/app/index.php":
            index(ex, p, udid);
            break;
        case "/reward/app/install/appliid/index.php":
            if (udid == null) {
                json(ex, error(NOT_LOGGED_IN, "authorization"));
            } else if (!p.getOrDefault("type", "").matches("[012]")) {
                json(ex, error(PARAMETER_ERROR, "parameter_error"));
            } else {
                json(ex, ok("list", list(filter(udid, p.get("type"), null, null), udid)));
            }
            break;
        case "/reward/app/install/report/regist.php":
            List<String> ids = Http.pairs(form).stream().filter(q -> q[0].equals("appli_id_list[]")).map(q -> q[1]).toList();
            if (udid == null) {
                json(ex, error(NOT_LOGGED_IN, "authorization"));
            } else if (ids.isEmpty() || !ids.stream().allMatch(id -> app(id) != null)) {
                json(ex, error(PARAMETER_ERROR, "parameter_error"));
            } else {
                installs(udid).addAll(ids);
                json(ex, ok());
            }
            break;
        default:
            Http.send(ex, 404, "text/plain", "no such endpoint: " + path);
        }
    }

    /** The game's token URL: POST only (else status line 2); a token bound to the UDID sent. */
    private static void token(HttpExchange ex, Map<String, String> p) throws IOException {
        String answer = "2\r\n";
        if (ex.getRequestMethod().equals("POST")) {
            if (p.getOrDefault("user_id", "").isEmpty()) {
                answer = "1\r\n" + error(PARAMETER_ERROR, "parameter_error", "token", "");
            } else if (p.getOrDefault("udid", "").isEmpty()) {
                answer = "1\r\n" + error(UNEXPECTED_ERROR, "unexpected", "token", "");
            } else {
                String token = UUID.randomUUID().toString();
                TOKENS.put(token, p.get("udid"));
                answer = "1\r\n" + ok("token", token);
            }
        }
        Http.send(ex, 200, "text/plain", answer);
    }

    /** A token the game issued, once, for a UDID that installed the app named in the User-Agent. */
    private static void login(HttpExchange ex, Map<String, String> p) throws IOException {
        String token = p.get("token");
        if (token == null || token.isEmpty()) {
            json(ex, error(PARAMETER_ERROR, "parameter_error"));
            return;
        }
        String udid = TOKENS.remove(token);
        String appliId = appliId(ex);
        if (udid == null || appliId == null || !installs(udid).contains(appliId)) {
            json(ex, error(AUTH_LOGIN_TOKEN_ERROR, "authorization"));
            return;
        }
        String id = UUID.randomUUID().toString();
        SESSIONS.put(id, udid);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
        json(ex, ok());
    }

    /** campaign_flg: 1 when the app runs a campaign. */
    private static void install(HttpExchange ex, Map<String, String> p) throws IOException {
        String appliId = p.getOrDefault("appli_id", "");
        String udid = p.getOrDefault("udid", "");
        App app = app(appliId);
        if (appliId.isEmpty() || udid.isEmpty()) {
            json(ex, error(PARAMETER_ERROR, "parameter_error"));
        } else if (app == null) {
            json(ex, error(APPLIID_NOT_EXISTED, "not_found"));
        } else {
            installs(udid).add(appliId);
            json(ex, ok("campaign_flg", app.campaign() != 0 ? "1" : "0"));
        }
    }

    /** The app list: JSON with format=json, else the page the list screen shows. */
    private static void index(HttpExchange ex, Map<String, String> p, String udid) throws IOException {
        boolean isJson = "json".equals(p.get("format"));
        for (String name : new String[] {"campaign_id", "in_company", "type", "offset", "limit"}) {
            if (p.containsKey(name) && !p.get(name).matches("\\d+")) {
                if (isJson) {
                    json(ex, error(PARAMETER_ERROR, "parameter_error"));
                } else {
                    Http.send(ex, 400, "text/plain", "bad " + name);
                }
                return;
            }
        }
        if (udid == null) {
            if (isJson) {
                json(ex, error(NOT_LOGGED_IN, "authorization"));
            } else {
                Http.send(ex, 401, "text/plain", "not logged in");
            }
            return;
        }
        List<App> apps = filter(udid, p.getOrDefault("type", "0"), p.get("campaign_id"), p.get("in_company"));
        boolean all = apps.stream().allMatch(a -> installs(udid).contains(a.id()));
        int offset = Math.min(Integer.parseInt(p.getOrDefault("offset", "0")), apps.size());
        int limit = Integer.parseInt(p.getOrDefault("limit", "20"));
        List<App> page = apps.subList(offset, Math.min(apps.size(), offset + limit));
        if (isJson) {
            json(ex, ok("all_install_flg", all ? "1" : "0", "total", apps.size(), "list", list(page, udid)));
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><h1>Apps</h1><ul>");
        for (App a : page) {
            html.append("<li><a href=\"market://details?id=").append(a.pkg()).append("\">").append(a.name()).append("</a>")
                    .append(installs(udid).contains(a.id()) ? " (installed)" : "").append("</li>");
        }
        Http.send(ex, 200, "text/html; charset=UTF-8", html.append("</ul></body></html>").toString());
    }

    /** Apps of a list type (0 all, 1 installed, 2 not installed by the UDID), campaign and in-company flag. */
    private static List<App> filter(String udid, String type, String campaign, String inCompany) {
        List<App> apps = new ArrayList<>();
        for (App a : APPS) {
            boolean installed = installs(udid).contains(a.id());
            if ((type.equals("1") && !installed) || (type.equals("2") && installed)
                    || (campaign != null && a.campaign() != Integer.parseInt(campaign))
                    || (inCompany != null && a.inCompany() != Integer.parseInt(inCompany))) {
                continue;
            }
            apps.add(a);
        }
        return apps;
    }

    private static List<Object> list(List<App> apps, String udid) {
        List<Object> list = new ArrayList<>();
        for (App a : apps) {
            Map<String, Object> item = obj("appli_info", obj("appli_id", a.id(), "default_package", a.pkg(), "name", a.name()));
            if (udid != null) {
                item.put("install_flg", installs(udid).contains(a.id()) ? "1" : "0");
            }
            list.add(item);
        }
        return list;
    }

    private static App app(String id) {
        return APPS.stream().filter(a -> a.id().equals(id)).findFirst().orElse(null);
    }

    private static Set<String> installs(String udid) {
        return INSTALLS.computeIfAbsent(udid, k -> ConcurrentHashMap.newKeySet());
    }

    /** The UDID of the session named by the request's cookie, or null. */
    private static String session(HttpExchange ex) {
        String cookies = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        Matcher m = Pattern.compile("(?:^|;\\s*)" + COOKIE + "=([^;]+)").matcher(cookies);
        return m.find() ? SESSIONS.get(m.group(1).trim()) : null;
    }

    /** The appli ID in the SDK's User-Agent ("...; in-appli; ID; ..."). */
    private static String appliId(HttpExchange ex) {
        Matcher m = Pattern.compile("in-appli; ([^;]+);").matcher(String.valueOf(ex.getRequestHeaders().getFirst("User-Agent")));
        return m.find() ? m.group(1) : null;
    }

    /** The network's answer: status, error_code, then the given keys and values. */
    private static String ok(Object... more) {
        return answer(obj("status", true, "error_code", ERROR_NA), more);
    }

    private static String error(int code, String kind, Object... more) {
        return answer(obj("status", false, "error_code", code, "kind", kind), more);
    }

    private static String answer(Map<String, Object> head, Object... more) {
        head.putAll(obj(more));
        return PlatformJson.write(head);
    }

    private static void json(HttpExchange ex, String json) throws IOException {
        Http.send(ex, 200, "application/json; charset=UTF-8", json);
    }
}

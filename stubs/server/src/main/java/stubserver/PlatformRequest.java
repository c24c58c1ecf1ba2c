// Part of the stand-in server (stubs/server) for the social platform and the reward network, which can't be had.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.Map;

/**
 * One request to the social platform stand-in, read once: path without the app directory, query
 * pairs, form / multipart body, cookies, and the user of the session cookie.
 */
final class PlatformRequest {

    final HttpExchange ex;
    final String method;
    /** The raw path, and the path without a leading /{app dir}. */
    final String rawPath;
    final String path;
    /** Query pairs in order, duplicates kept (the OAuth base string needs them). */
    final List<String[]> query;
    /** Pairs of a form-encoded body, and of a multipart body's text parts. */
    final Map<String, String> form = new LinkedHashMap<>();
    /** Query, form and multipart text parts in one map. */
    final Map<String, String> params = new LinkedHashMap<>();
    /** The files of a multipart body by part name. */
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final Map<String, String> cookies = new LinkedHashMap<>();
    final byte[] body;
    final String contentType;
    /** The session cookie's user, null when not logged in. */
    final PlatformData.User user;

    PlatformRequest(HttpExchange ex) throws IOException {
        this.ex = ex;
        method = ex.getRequestMethod();
        rawPath = ex.getRequestURI().getRawPath();
        String dir = "/" + PlatformData.APP_DIR + "/";
        path = !PlatformData.APP_DIR.isEmpty() && rawPath.startsWith(dir) ? rawPath.substring(dir.length() - 1) : rawPath;
        query = Http.pairs(ex.getRequestURI().getRawQuery());
        query.forEach(p -> params.put(p[0], p[1]));
        body = Http.body(ex);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        contentType = ct == null ? "" : ct.toLowerCase();
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            form.putAll(Http.params(new String(body, StandardCharsets.UTF_8)));
        } else if (contentType.startsWith("multipart/form-data")) {
            multipart(ct.replaceFirst("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"));
        }
        params.putAll(form);
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : header.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0) {
                    cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
            }
        }
        user = PlatformData.sessionUser(cookies.get(PlatformData.SESSION_COOKIE));
    }

    /** Splits a multipart/form-data body: text parts into form, file parts (with a filename) into files. */
    private void multipart(String boundary) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String content = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            String name = headers.replaceFirst("(?is).*\\bname=\"([^\"]*)\".*", "$1");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                files.put(name, bytes);
            } else {
                form.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    String p(String name) {
        String v = params.get(name);
        return v == null || v.isEmpty() ? null : v;
    }

    int num(String name, int dflt) {
        try {
            return p(name) == null ? dflt : Integer.parseInt(p(name).trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    boolean https() {
        return ex instanceof HttpsExchange;
    }

    /** scheme://host of this request. */
    String origin() {
        return (https() ? "https://" : "http://") + Http.host(ex);
    }

    /** scheme://host/{app dir} of this request (no app dir when none is set). */
    String web() {
        return origin() + (PlatformData.APP_DIR.isEmpty() ? "" : "/" + PlatformData.APP_DIR);
    }

    /** The platform's cookie domain: "." and the host's last two labels (.portal.example), as KiwiBase's COOKIEDOMAIN. */
    String cookieDomain() {
        String h = Http.host(ex);
        String[] labels = h.split("\\.");
        return labels.length < 2 || h.matches("[\\d.]+") ? null : "." + labels[labels.length - 2] + "." + labels[labels.length - 1];
    }
}

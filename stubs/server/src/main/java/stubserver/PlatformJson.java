// Part of the stand-in server (stubs/server) for the social platform and the reward network, which can't be had.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The social platform stand-in's JSON: objects as Map, arrays as List, numbers as Long / Double. */
final class PlatformJson {

    private final String s;
    private int i;

    private PlatformJson(String s) {
        this.s = s;
    }

    /** The value of the text; a RuntimeException when it is no JSON. */
    static Object parse(String text) {
        PlatformJson p = new PlatformJson(text);
        Object v = p.value();
        if (p.skip() != p.s.length()) {
            throw new IllegalArgumentException("trailing text at " + p.i);
        }
        return v;
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < keysAndValues.length; k += 2) {
            m.put((String) keysAndValues[k], keysAndValues[k + 1]);
        }
        return m;
    }

    static String write(Object v) {
        if (v instanceof Map<?, ?> m) {
            List<String> items = new ArrayList<>();
            m.forEach((k, x) -> items.add(write(String.valueOf(k)) + ":" + write(x)));
            return "{" + String.join(",", items) + "}";
        } else if (v instanceof Iterable<?> l) {
            List<String> items = new ArrayList<>();
            l.forEach(x -> items.add(write(x)));
            return "[" + String.join(",", items) + "]";
        } else if (v instanceof Number || v instanceof Boolean || v == null) {
            return String.valueOf(v);
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : v.toString().toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append('"').toString();
    }

    private int skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    private char next(String expected) {
        skip();
        char c = s.charAt(i++);
        if (expected.indexOf(c) < 0) {
            throw new IllegalArgumentException("expected one of " + expected + " at " + (i - 1));
        }
        return c;
    }

    private Object value() {
        char c = s.charAt(skip());
        if (c == '{' || c == '[') {
            i++;
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            char end = c == '{' ? '}' : ']';
            if (s.charAt(skip()) == end) {
                i++;
            } else {
                do {
                    if (c == '{') {
                        skip();
                        String key = string();
                        next(":");
                        m.put(key, value());
                    } else {
                        l.add(value());
                    }
                } while (next("," + end) == ',');
            }
            return c == '{' ? m : l;
        } else if (c == '"') {
            return string();
        }
        for (String word : new String[] {"true", "false", "null"}) {
            if (s.startsWith(word, i)) {
                i += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
            i++;
        }
        String num = s.substring(start, i);
        // Any run of sign, digit, dot and exponent characters is accepted, so +5 reads as 5.0,
        // which standard JSON does not allow; only whole numbers without a fraction or exponent
        // become Long.
        return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
    }

    private String string() {
        next("\"");
        StringBuilder sb = new StringBuilder();
        for (char c; (c = s.charAt(i++)) != '"';) {
            if (c != '\\') {
                sb.append(c);
            } else if ((c = s.charAt(i++)) == 'u') {
                sb.append((char) Integer.parseInt(s.substring(i, i += 4), 16));
            } else {
                // An escape other than n, r, t, b, f and u yields the character after the
                // backslash, so \x reads as x, where standard JSON rejects it; \", \\ and \/ come
                // out right the same way.
                sb.append(switch (c) { case 'n' -> '\n'; case 'r' -> '\r'; case 't' -> '\t'; case 'b' -> '\b'; case 'f' -> '\f'; default -> c; });
            }
        }
        return sb.toString();
    }
}

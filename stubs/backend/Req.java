package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the backend stand-in (see PortalBackend). One parsed request: the query string, then
 * the body (application/x-www-form-urlencoded as OkHttp's FormBody sends it, or
 * multipart/form-data as OkHttp's MultipartBody and curl -F send it). Text fields go to
 * {@link #fields} (repeated names keep every value), file parts (parts with a filename) to
 * {@link #files}.
 */
final class Req {

    final String method;
    /** Path after /admin/, e.g. "api/vpAdd", "web/reportDefect". */
    final String call;
    /** Scheme, host and port as the client addressed us, plus /admin: base of every URL we answer. */
    final String base;
    final Map<String, List<String>> fields = new LinkedHashMap<>();
    final List<Form.Attachment> files = new ArrayList<>();

    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("(?:^|;)\\s*filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"?)([^\";]+)\\1", Pattern.CASE_INSENSITIVE);

    Req(HttpExchange ex, String call) throws IOException {
        this.method = ex.getRequestMethod();
        this.call = call;
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        this.base = "http://" + host + "/admin";
        parseUrlEncoded(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length == 0) return;
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            Matcher m = BOUNDARY.matcher(type);
            if (m.find()) parseMultipart(body, m.group(2));
        } else {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        }
    }

    /** First value of a text field, trimmed; null when absent. */
    String get(String name) {
        List<String> v = fields.get(name);
        return v == null || v.isEmpty() ? null : v.get(0).trim();
    }

    /** True when the field is absent or blank. */
    boolean blank(String name) {
        String v = get(name);
        return v == null || v.isEmpty();
    }

    List<String> all(String name) {
        return fields.getOrDefault(name, new ArrayList<>());
    }

    /** Text fields with repeated values joined by ",". */
    Map<String, String> joinedFields() {
        Map<String, String> m = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : fields.entrySet()) m.put(e.getKey(), String.join(",", e.getValue()));
        return m;
    }

    private void add(String name, String value) {
        fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    private void parseUrlEncoded(String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            add(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; } // a stray '%': as it came
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            pos += delim.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') break; // closing delimiter
            if (pos + 1 < body.length && body[pos] == '\r' && body[pos + 1] == '\n') pos += 2;
            int hEnd = indexOf(body, headerEnd, pos);
            if (hEnd < 0) break;
            String headers = new String(body, pos, hEnd - pos, StandardCharsets.UTF_8);
            int start = hEnd + headerEnd.length;
            int end = indexOf(body, next, start);
            if (end < 0) break;
            String disposition = null, contentType = null;
            for (String line : headers.split("\r\n")) {
                int c = line.indexOf(':');
                if (c < 0) continue;
                String hn = line.substring(0, c).trim().toLowerCase();
                if (hn.equals("content-disposition")) disposition = line.substring(c + 1).trim();
                else if (hn.equals("content-type")) contentType = line.substring(c + 1).trim();
            }
            if (disposition != null) {
                String d = disposition.replaceFirst("(?i)^form-data\\s*", "");
                Matcher nm = NAME.matcher(d), fm = FILENAME.matcher(d);
                String name = nm.find() ? nm.group(1) : "";
                byte[] content = new byte[end - start];
                System.arraycopy(body, start, content, 0, content.length);
                if (fm.find()) {
                    Form.Attachment a = new Form.Attachment();
                    a.part = name;
                    a.filename = fm.group(1);
                    a.contentType = contentType;
                    a.bytes = content;
                    files.add(a);
                } else {
                    add(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = end + 2; // at the next "--boundary"
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}

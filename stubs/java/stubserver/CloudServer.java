// Stand-in for the app's cloud server and its object store, which can't be had here. It answers
// the actions that RequestUtil posts (form fields "action" and "json") to
// /CloudService/mobile/service with {"errorcode": n, "data": ...}, hands out STS credentials at
// /CloudService/mobile/sts_server, and serves the object-store calls of the OSS SDK (HEAD, PUT,
// GET of /<object key> for one bucket, reached by a host name: the SDK's cname style), checking
// header and signed-URL signatures. Accounts, codes, members, records and likes live in memory;
// objects are files under <data>/objects; what an operator publishes is read from <data>:
// apps.json, firmware.json, bbs.json; reports are appended to <data>/<action>.log. The codes and
// mails it can't send are printed on its console.
// Run alone: java stubs/java/stubserver/CloudServer.java [port, default 80] [data folder].
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CloudServer {

    /** The bucket BravolorOssManager names. */
    public static final String BUCKET = "fat-store";
    private static final String MASTER_ID = "server";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final File data;
    private final String masterSecret = hex(16);
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String[]> stsKeys = new HashMap<>();
    private final Map<String, J> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<Long, J> members = new LinkedHashMap<>();
    private final Map<Long, J> records = new LinkedHashMap<>();
    private final Map<String, Integer> views = new HashMap<>();
    private final List<J> comments = new ArrayList<>();
    private long seq;

    private CloudServer(int port, File data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/CloudService/mobile/", ex -> handle(ex, true));
        http.createContext("/", ex -> handle(ex, false));
        http.start();
    }

    public static CloudServer start(int port, File dataDir) {
        try {
            return new CloudServer(port, dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The code (or mailed password) last sent to a phone number or e-mail and not yet used. */
    public String lastCode(String to) {
        return codes.get(to);
    }

    public static void main(String[] args) {
        CloudServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 80, new File(args.length > 1 ? args[1] : "stubs/server-data"));
        System.out.println("[CloudServer] http://127.0.0.1:" + server.port() + " data " + server.data.getAbsolutePath());
    }

    private void handle(HttpExchange ex, boolean api) throws IOException {
        try {
            if (api) {
                api(ex);
            } else {
                object(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- cloud service

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> f = form(ex.getRequestURI().getRawQuery());
        f.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = ex.getRequestURI().getPath(), host = ex.getRequestHeaders().getFirst("Host");
        Object answer;
        if (path.endsWith("/service")) {
            String json = f.get("json");
            answer = call(f.get("action"), json == null ? new J() : (J) parse(json), host);
        } else if (path.endsWith("/sts_server")) {
            answer = sts();
        } else if (path.endsWith("/activate")) {
            J u = byEmail(f.get("email"));
            boolean done = u != null && code(f.get("email"), f.get("code"));
            if (done) {
                u.put("isEmail", 1);
            }
            send(ex, done ? 200 : 400, "text/plain", (done ? "e-mail activated" : "invalid link").getBytes(StandardCharsets.UTF_8));
            return;
        } else {
            send(ex, 404, null, null);
            return;
        }
        send(ex, 200, "application/json;charset=utf-8", json(answer).getBytes(StandardCharsets.UTF_8));
    }

    private J call(String action, J q, String host) throws IOException {
        String userId = q.s("userId");
        J user = userId == null ? null : users.get(userId);
        switch (String.valueOf(action)) {
            // apiType user_register | user_change_phone: -2 number already registered;
            // find_password_by_phone: -4 number not registered
            case "verification_code": {
                String to = q.s("mobile"), type = q.s("apiType");
                if (to == null || type == null) return err(-1);
                boolean known = byName(to) != null;
                if (known && (type.equals("user_register") || type.equals("user_change_phone"))) return err(-2);
                if (!known && type.equals("find_password_by_phone")) return err(-4);
                mail(to, "verification code {code}", code());
                return ok(null);
            }
            // phone: -2 wrong code, -3 already registered; e-mail: -1 bad address, -2 already
            // registered, -3 registered but not activated (the activation mail is sent again)
            case "user_register_v2": {
                String pw = q.s("passWord"), name = q.s("userName"), email = q.s("email");
                if (q.i("registerType", 1) == 2) {
                    if (pw == null || !isEmail(email)) return err(-1);
                    J u = byEmail(email);
                    if (u != null && u.get("isEmail") != null) return err(-2);
                    activation(email, host);
                    return u != null ? err(-3) : ok(newUser(pw).with("email", email));
                }
                if (name == null || pw == null) return err(-1);
                if (byName(name) != null) return err(-3);
                if (!code(name, q.s("codeNum"))) return err(-2);
                return ok(newUser(pw).with("userName", name));
            }
            // again_login sends the plain password and its account as userName or email
            case "again_login":
                if (q.s("passWord") != null) q.put("passWord", md5(q.s("passWord")));
                if (q.s("userName") == null) q.put("userName", q.get("email"));
                // fall through
            // userName: the phone number (with countryAreaCode in front unless it starts with
            // "+") or the e-mail. -2 no such account, -3 wrong password, -4 e-mail not activated
            case "user_login_v2": {
                String name = q.s("userName"), pw = q.s("passWord");
                if (name == null || pw == null) return err(-1);
                J u = account(name, q.s("countryAreaCode"));
                if (u == null) return err(-2);
                if (!pw.equalsIgnoreCase(passwords.get(u.s("userId")))) return err(-3);
                return name.contains("@") && u.get("isEmail") == null ? err(-4) : ok(u);
            }
            case "user_login_by_code": {
                if (q.s("userName") == null || q.s("codeNum") == null) return err(-1);
                J u = account(q.s("userName"), null);
                if (u == null) return err(-2);
                return code(u.s("userName"), q.s("codeNum")) ? ok(u) : err(-3);
            }
            // -2 wrong code, -3 number not registered
            case "find_password_by_phone": {
                String to = q.s("mobile"), pw = q.s("passWord");
                if (to == null || pw == null) return err(-1);
                J u = byName(to);
                if (u == null) return err(-3);
                if (!code(to, q.s("codeNum"))) return err(-2);
                passwords.put(u.s("userId"), md5(pw));
                return ok(null);
            }
            // mails a new password; -2 no such account
            case "find_password_by_email": {
                String email = q.s("email");
                if (email == null) return err(-1);
                J u = byEmail(email);
                if (u == null) return err(-2);
                passwords.put(u.s("userId"), md5(mail(email, "your new password is {code}", "pw" + code())));
                return ok(null);
            }
            case "get_user":
                return userId == null ? err(-1) : user == null ? err(-2) : ok(user);
            case "set_user": {
                if (userId == null) return err(-1);
                if (user == null) return err(-2);
                for (String k : new String[]{"nickName", "sex", "birthday", "height", "weight", "headImageUrl"}) {
                    if (q.get(k) != null) user.put(k, q.get(k));
                }
                return ok(user);
            }
            // plain passwords; -3 wrong old password
            case "modify_password": {
                String old = q.s("oldPassWord"), pw = q.s("newPassWord");
                if (userId == null || old == null || pw == null) return err(-1);
                if (user == null) return err(-2);
                if (!md5(old).equalsIgnoreCase(passwords.get(userId))) return err(-3);
                passwords.put(userId, md5(pw));
                return ok(null);
            }
            // type 0: e-mail (activated by the mailed link), 1: phone. -3 bad address, -4 bound to
            // an account already, -5 waiting for activation (the mail is sent again)
            case "bound_user": {
                String mode = q.s("mode");
                if (userId == null || mode == null) return err(-1);
                if (user == null) return err(-2);
                if (q.i("type", 0) == 1) {
                    if (byName(mode) != null) return err(-4);
                    return ok(user.with("userName", mode));
                }
                if (!isEmail(mode)) return err(-3);
                J other = byEmail(mode);
                if (other != null && (other != user || user.get("isEmail") != null)) return err(-4);
                activation(mode, host);
                if (other != null) return err(-5);
                user.remove("isEmail");
                return ok(user.with("email", mode));
            }
            // -3 it is the account's only way to log in
            case "unbound_user": {
                if (userId == null) return err(-1);
                if (user == null) return err(-2);
                boolean phone = q.i("type", 0) == 1;
                if (phone ? user.get("isEmail") == null : user.get("userName") == null) return err(-3);
                user.remove(phone ? "userName" : "email");
                if (!phone) user.remove("isEmail");
                return ok(user);
            }
            // -2 number already registered, -3 wrong code
            case "user_change_phone": {
                String to = q.s("newMobile");
                if (user == null || to == null) return err(-1);
                if (byName(to) != null) return err(-2);
                if (!code(to, q.s("codeNum"))) return err(-3);
                return ok(user.with("userName", to));
            }
            case "add_suggest":
                if (q.s("content") == null) return err(-1);
                // fall through
            case "add_statistics":
            case "add_device":
                report(action, q);
                return ok(null);
            case "add_image_statistics":
                report(action, q);
                return ok(q.get("id"));
            // the newest version published for the package; -2 none
            case "get_appinfo": {
                J best = null;
                for (J a : published("apps.json")) {
                    if (eq(a, q, "packageName") && String.valueOf(a.s("appType")).equalsIgnoreCase(q.s("appType"))
                            && (best == null || a.i("versionCode", 0) > best.i("versionCode", 0))) best = a;
                }
                return q.s("packageName") == null ? err(-1) : best == null ? err(-2) : ok(best);
            }
            // the newest firmware for the device's name and mode, hashCode = SHA-1 of its object
            case "get_firmwareinfo": {
                J best = null;
                for (J fw : published("firmware.json")) {
                    if (String.valueOf(fw.s("firmwareName")).equalsIgnoreCase(q.s("firmwareName")) && String.valueOf(fw.s("firmwareMode")).equalsIgnoreCase(q.s("firmwareMode"))
                            && (best == null || fw.i("versionCode", 0) > best.i("versionCode", 0))) best = fw;
                }
                if (q.s("firmwareName") == null) return err(-1);
                if (best == null) return err(-2);
                File file = new File(data, "objects/" + best.s("downFirmwareUrl"));
                return ok(file.isFile() ? best.with("hashCode", digest("SHA-1", Files.readAllBytes(file.toPath())).toUpperCase()) : best);
            }
            case "query_bbs_list": {
                String tag = q.s("tag"), title = q.s("title");
                List<J> all = new ArrayList<>();
                for (J b : published("bbs.json")) {
                    if ((tag == null || tag.equals(b.s("tag"))) && (title == null || String.valueOf(b.s("title")).contains(title))) all.add(post(b));
                }
                int page = q.i("curPage", 1), size = 10;
                return ok(new J().with("currentPage", page).with("totalPage", (all.size() + size - 1) / size).with("list", page(all, page, size)));
            }
            case "query_bbs_by_id": {
                J b = bbs(q.s("bbsId"));
                if (b == null) return err(q.s("bbsId") == null ? -1 : -2);
                views.merge(b.s("id"), 1, Integer::sum);
                return ok(post(b));
            }
            // type 2 is a like, one per user; data = the post's like count
            case "add_bbs_comment": {
                J b = bbs(q.s("bbsId"));
                if (userId == null || b == null) return err(-1);
                boolean liked = false;
                for (J c : comments) liked |= eq(c, q, "bbsId") && eq(c, q, "userId") && eq(c, q, "type");
                if (!liked || q.i("type", 0) != 2) comments.add(q);
                int likes = 0;
                for (J c : comments) likes += eq(c, q, "bbsId") && c.i("type", 0) == 2 ? 1 : 0;
                return ok(likes);
            }
            // data = the id the client sent (its local row), else the new record's id
            case "add_fat_record": {
                if (userId == null) return err(-1);
                Object local = q.remove("id");
                q.remove("isLocalCache");
                q.remove("httpRecordImage");
                records.put(++seq, q.with("id", seq));
                return ok(local != null ? local : seq);
            }
            // recordDate: "yyyy-MM-dd" or "yyyy-MM" prefix; -2 no (more) records
            case "query_fat_record": {
                List<J> l = new ArrayList<>();
                for (J r : records(q)) {
                    if (String.valueOf(r.s("recordDate")).startsWith(q.s("recordDate") == null ? "" : q.s("recordDate"))) l.add(out(r, host));
                }
                l = page(l, q.i("curPage", 1), q.i("pageSize", 15));
                return l.isEmpty() ? err(-2) : ok(l);
            }
            case "query_fat_record_by_recently": {
                List<J> l = records(q);
                return l.isEmpty() ? err(-2) : ok(out(l.get(0), host));
            }
            case "query_fat_record_by_date":
                return ok(curve(q, 10));
            case "query_fat_record_by_month_avg":
                return ok(curve(q, 7));
            case "del_fat_record":
                return q.get("id") == null ? err(-1) : records.remove(q.l("id")) == null ? err(-2) : ok(null);
            case "query_member_by_userid": {
                if (userId == null) return err(-1);
                List<J> l = new ArrayList<>();
                for (J m : members.values()) {
                    if (eq(m, q, "userId")) l.add(member(m, host));
                }
                return ok(l);
            }
            case "query_member_by_id": {
                J m = q.get("id") == null ? null : members.get(q.l("id"));
                return q.get("id") == null ? err(-1) : m == null ? err(-2) : ok(member(m, host));
            }
            // with an id: changes the given fields (-2 no such member); else adds one
            case "add_member": {
                q.remove("httpHeadImage");
                if (q.get("id") != null) {
                    J m = members.get(q.l("id"));
                    if (m == null) return err(-2);
                    m.putAll(q);
                    return ok(member(m, host));
                }
                if (userId == null || q.s("name") == null) return err(-1);
                members.put(++seq, q.with("id", seq));
                return ok(member(q, host));
            }
            case "query_del_member":
                return q.get("id") == null ? err(-1) : members.remove(q.l("id")) == null ? err(-2) : ok(null);
            default:
                return err(-1);
        }
    }

    private static J ok(Object data) {
        return new J().with("errorcode", 0).with("data", data);
    }

    private static J err(int code) {
        return new J().with("errorcode", code);
    }

    private J newUser(String md5) {
        String id = String.valueOf(10000 + ++seq);
        passwords.put(id, md5.toLowerCase());
        J u = new J().with("userId", id);
        users.put(id, u);
        return u;
    }

    private J byName(String userName) {
        for (J u : users.values()) {
            if (userName != null && userName.equals(u.s("userName"))) return u;
        }
        return null;
    }

    private J byEmail(String email) {
        for (J u : users.values()) {
            if (email != null && email.equalsIgnoreCase(u.s("email"))) return u;
        }
        return null;
    }

    private J account(String name, String areaCode) {
        if (name.contains("@")) return byEmail(name);
        return byName(name.startsWith("+") || areaCode == null ? name : areaCode + name);
    }

    private static boolean isEmail(String s) {
        return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String code() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    /** Stands in for the SMS or mail: keeps the code for the receiver and prints the message. */
    private String mail(String to, String text, String code) {
        codes.put(to, code);
        System.out.println("[CloudServer] to " + to + ": " + text.replace("{code}", code));
        return code;
    }

    private boolean code(String to, String code) {
        return to != null && code != null && codes.remove(to, code);
    }

    private void activation(String email, String host) {
        mail(email, "activate your e-mail at http://" + host + "/CloudService/mobile/activate?email=" + enc(email) + "&code={code}", code());
    }

    private void report(String action, J q) throws IOException {
        Files.write(new File(data, action + ".log").toPath(), (json(q) + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @SuppressWarnings("unchecked")
    private List<J> published(String name) throws IOException {
        File file = new File(data, name);
        return file.isFile() ? (List<J>) parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new ArrayList<>();
    }

    private J bbs(String id) throws IOException {
        for (J b : published("bbs.json")) {
            if (id != null && id.equals(b.s("id"))) return b;
        }
        return null;
    }

    private J post(J b) {
        List<J> l = new ArrayList<>();
        for (J c : comments) {
            if (Objects.equals(c.s("bbsId"), b.s("id"))) l.add(c);
        }
        return copy(b).with("pageview", b.i("pageview", 0) + views.getOrDefault(b.s("id"), 0)).with("comments", l);
    }

    private static List<J> page(List<J> l, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        return new ArrayList<>(l.subList(Math.min(from, l.size()), Math.min(from + size, l.size())));
    }

    /** The user's records (a missing familyId: the account holder's own), newest first. */
    private List<J> records(J q) {
        List<J> l = new ArrayList<>();
        for (J r : records.values()) {
            if (eq(r, q, "userId") && eq(r, q, "familyId") && (q.get("bodyPosition") == null || eq(r, q, "bodyPosition"))
                    && (q.get("recordType") == null || eq(r, q, "recordType"))) l.add(r);
        }
        l.sort((a, b) -> String.valueOf(b.s("recordDate")).compareTo(String.valueOf(a.s("recordDate"))));
        return l;
    }

    /** One row per day (len 10) or month (len 7) from the day recordDate names on, newest first, with the average value. */
    private List<J> curve(J q, int len) {
        String from = q.s("recordDate") == null ? "" : q.s("recordDate").substring(0, Math.min(10, q.s("recordDate").length()));
        Map<String, double[]> sums = new LinkedHashMap<>();
        for (J r : records(q)) {
            String d = String.valueOf(r.s("recordDate"));
            if (d.length() >= 10 && d.substring(0, 10).compareTo(from) >= 0) {
                double[] s = sums.computeIfAbsent(d.substring(0, len), k -> new double[2]);
                s[0] += Double.parseDouble("0" + String.valueOf(r.s("recordValue")).replaceAll("[^0-9.].*$", ""));
                s[1]++;
            }
        }
        List<J> l = new ArrayList<>();
        sums.forEach((d, s) -> l.add(new J().with("recordDate", d).with("recordValue", String.valueOf(Math.round(s[0] / s[1] * 100) / 100.0))
                .with("userId", q.get("userId")).with("bodyPosition", q.get("bodyPosition")).with("recordType", q.get("recordType"))));
        return l;
    }

    private J out(J r, String host) {
        return copy(r).with("isLocalCache", false).with("httpRecordImage", url(r.s("recordImage"), host));
    }

    private J member(J m, String host) {
        return copy(m).with("httpHeadImage", url(m.s("icon"), host));
    }

    /** A GET URL for an object, signed by the server for 30 minutes, at the address the client reached the server by. */
    private String url(String key, String host) {
        if (key == null) return null;
        long expires = System.currentTimeMillis() / 1000 + 1800;
        String signature = sign(masterSecret, "GET\n\n\n" + expires + "\n/" + BUCKET + "/" + key);
        return "http://" + host + "/" + enc(key).replace("%2F", "/") + "?OSSAccessKeyId=" + MASTER_ID + "&Expires=" + expires + "&Signature=" + enc(signature);
    }

    // ---------------------------------------------------------------- object store

    private J sts() {
        String id = "STS." + hex(8), secret = hex(16), token = hex(24);
        long expires = System.currentTimeMillis() + 3600_000;
        stsKeys.put(id, new String[]{secret, token, String.valueOf(expires)});
        return new J().with("StatusCode", 200).with("AccessKeyId", id).with("AccessKeySecret", secret).with("SecurityToken", token)
                .with("Expiration", Instant.ofEpochMilli(expires).truncatedTo(ChronoUnit.SECONDS).toString());
    }

    private void object(HttpExchange ex) throws IOException {
        String key = ex.getRequestURI().getPath().substring(1), method = ex.getRequestMethod();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String id, signature, date, token, resource = "/" + BUCKET + "/" + key;
        // A request signed in its headers is accepted whatever its Date header says, as long as
        // the signature over that date matches; OSS also refuses a Date more than 15 minutes from
        // its own clock, with RequestTimeTooSkewed.
        if (auth != null && auth.startsWith("OSS ") && auth.contains(":")) {
            id = auth.substring(4, auth.lastIndexOf(':'));
            signature = auth.substring(auth.lastIndexOf(':') + 1);
            date = ex.getRequestHeaders().getFirst("Date");
            token = ex.getRequestHeaders().getFirst("x-oss-security-token");
        } else {
            id = q.get("OSSAccessKeyId");
            signature = q.get("Signature");
            date = q.get("Expires");
            token = q.get("security-token");
            // Of the signed URL's sub-resources, only security-token enters the signed resource
            // here; OSS also signs others it knows, such as response-content-type, so a URL signed
            // with those fails here with SignatureDoesNotMatch.
            if (token != null) resource += "?security-token=" + token;
            if (date == null || Long.parseLong(date) < System.currentTimeMillis() / 1000) {
                error(ex, 403, "AccessDenied");
                return;
            }
        }
        String[] sts = stsKeys.get(id);
        String secret = MASTER_ID.equals(id) && token == null ? masterSecret
                : sts != null && sts[1].equals(token) && Long.parseLong(sts[2]) > System.currentTimeMillis() ? sts[0] : null;
        if (secret == null) {
            error(ex, 403, "InvalidAccessKeyId");
            return;
        }
        // Content-MD5 is only part of the signed text and is never compared with the body; OSS
        // refuses a PUT whose body does not match it, with InvalidDigest.
        StringBuilder toSign = new StringBuilder(method + "\n" + header(ex, "Content-MD5") + "\n" + header(ex, "Content-Type") + "\n" + date + "\n");
        Map<String, String> ossHeaders = new TreeMap<>();
        ex.getRequestHeaders().forEach((k, v) -> {
            if (k.toLowerCase().startsWith("x-oss-")) ossHeaders.put(k.toLowerCase(), v.get(0).trim());
        });
        ossHeaders.forEach((k, v) -> toSign.append(k).append(':').append(v).append('\n'));
        if (!sign(secret, toSign + resource).equals(signature)) {
            error(ex, 403, "SignatureDoesNotMatch");
            return;
        }
        File file = new File(data, "objects/" + key);
        // Any PUT stores its request body under the key, even one carrying x-oss-copy-source,
        // where OSS would copy the named source object instead.
        if (method.equals("PUT")) {
            byte[] body = ex.getRequestBody().readAllBytes();
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), body);
            ex.getResponseHeaders().set("ETag", "\"" + digest("MD5", body).toUpperCase() + "\"");
            send(ex, 200, null, null);
        } else if (!method.equals("GET") && !method.equals("HEAD")) {
            error(ex, 405, "MethodNotAllowed");
        } else if (!file.isFile()) {
            error(ex, 404, "NoSuchKey");
        } else {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            // The whole file is sent, with no ETag or Last-Modified header, and a Range header is
            // ignored; OSS returns those headers on GET and HEAD and answers a range with 206 and
            // only the bytes asked for.
            send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
        }
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v.trim();
    }

    /**
     * RequestId is always 0 and HostId is the bucket name, while OSS gives each request its own id
     * and puts the host that was called in HostId.
     */
    private static void error(HttpExchange ex, int status, String code) throws IOException {
        send(ex, status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + code
                + "</Message><RequestId>0</RequestId><HostId>" + BUCKET + "</HostId></Error>").getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- HTTP, digests, JSON

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean none = body == null || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, none ? -1 : body.length);
        if (!none) ex.getResponseBody().write(body);
        ex.close();
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String p : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String md5(String s) {
        return digest("MD5", s.getBytes(StandardCharsets.UTF_8));
    }

    private static String digest(String algorithm, byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(int randomBytes) {
        byte[] bytes = new byte[randomBytes];
        RANDOM.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x));
        return b.toString();
    }

    /** A JSON object. */
    static class J extends LinkedHashMap<String, Object> {
        String s(String k) {
            Object v = get(k);
            return v == null ? null : v.toString();
        }

        Long l(String k) {
            Object v = get(k);
            return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
        }

        int i(String k, int otherwise) {
            Long v = l(k);
            return v == null ? otherwise : v.intValue();
        }

        J with(String k, Object v) {
            put(k, v);
            return this;
        }
    }

    private static J copy(J m) {
        J c = new J();
        c.putAll(m);
        return c;
    }

    private static boolean eq(J a, J b, String k) {
        return Objects.equals(a.s(k), b.s(k));
    }

    static Object parse(String s) {
        return value(s, new int[]{0});
    }

    private static Object value(String s, int[] p) {
        while (Character.isWhitespace(s.charAt(p[0]))) p[0]++;
        char c = s.charAt(p[0]);
        if (c == '{' || c == '[') {
            J map = new J();
            List<Object> list = new ArrayList<>();
            p[0]++;
            while (true) {
                while (Character.isWhitespace(s.charAt(p[0]))) p[0]++;
                if (s.charAt(p[0]) == '}' || s.charAt(p[0]) == ']') break;
                if (c == '{') {
                    String k = (String) value(s, p);
                    while (s.charAt(p[0]) != ':') p[0]++;
                    p[0]++;
                    map.put(k, value(s, p));
                } else {
                    list.add(value(s, p));
                }
                while (Character.isWhitespace(s.charAt(p[0]))) p[0]++;
                if (s.charAt(p[0]) == ',') p[0]++;
            }
            p[0]++;
            return c == '{' ? map : list;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            while ((c = s.charAt(++p[0])) != '"') {
                if (c == '\\') {
                    c = s.charAt(++p[0]);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(p[0] + 1, p[0] + 5), 16);
                        p[0] += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                b.append(c);
            }
            p[0]++;
            return b.toString();
        }
        int start = p[0];
        while (p[0] < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(p[0])) < 0) p[0]++;
        String word = s.substring(start, p[0]);
        if (word.equals("null")) return null;
        if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
        return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
    }

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (e.getValue() != null) b.append(b.length() == 0 ? "" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return "{" + b + "}";
        }
        if (o instanceof Collection) {
            for (Object e : (Collection<?>) o) b.append(b.length() == 0 ? "" : ",").append(json(e));
            return "[" + b + "]";
        }
        if (!(o instanceof String)) return String.valueOf(o);
        for (char c : ((String) o).toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return "\"" + b + "\"";
    }
}

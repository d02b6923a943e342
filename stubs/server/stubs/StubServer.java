/*
 * Stand-in for the app's server (NetManager.homepage) and for the task (ad) server that
 * TaskActivity asks for its task list. Neither can be had, so this small JDK HttpServer answers
 * in their place. All state is in memory, and answers are computed from the request and that
 * state. What is offered (tasks, the notice, the latest version, withdraw limits, seeded
 * apprentices) comes from stubs/server/stubs-data.json, held in the mutable field `data`.
 *
 * Tests:   StubServer s = StubServer.start(0); ... s.base(), accessors ...
 * On its own: mvn exec:java [-Dexec.args=PORT]   (mainClass stubs.StubServer, test class path;
 *          default port 8090). The data file is found via -Dstubs.data=FILE,
 *          ./stubs/server/stubs-data.json, or by walking up from the compiled class.
 */
package stubs;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import java.util.regex.*;
import java.util.zip.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    // ---- stored records; public field names are those the app's *S2C classes read ----
    public static class User {          // serialised as UserInfoS2C (transient fields stay out)
        public String id, nickname = "", headimgurl = "", openid, unionid, refresh_token, phone;
        public transient String device, level, master, packages, smsNumber;
        public transient long created = System.currentTimeMillis();
        public final transient List<Reward> rewards = new ArrayList<>();
        public final transient List<Withdrawal> withdrawals = new ArrayList<>();
        public final transient List<MasterReward> masterRewards = new ArrayList<>();
    }
    public static class Reward { public int id; public double income; public String taskname; public long reportdt; public transient String adID; }
    public static class Withdrawal { public int id; public String name, desc = "", paytype, status = "pending"; public double withdraw; public transient String account; }
    public static class MasterReward { public String apprentice, taskname; public double reward; public long time; }
    /** One request to a tracker (kind view/click/download/downloaded/install/installed/finish), the click URL ("curl") or an APK ("apk"). */
    public static class Hit { public String kind, query, clickId; public Map<String, String> params; public long time; }
    record Click(String clickId, String uid, String adID) {}
    record Resp(int status, String type, byte[] body) {}

    static final int SMALL = 16 * 1024;   // DownLoadThread: a download up to this size is the click-redirect JSON
    static boolean verbose;

    /** The data file's content; tests may change it (e.g. version.latest_version), every answer reads it afresh. */
    public final JsonObject data;
    private final HttpServer http;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> deviceUsers = new HashMap<>();        // decoded device JSON -> user id
    private final Map<String, List<String>> smsCodes = new HashMap<>();     // number -> codes issued, last = current
    private final Map<String, Click> clicks = new LinkedHashMap<>();
    private final List<Hit> hits = new ArrayList<>();
    private final Map<String, List<String>> crashLogs = new HashMap<>();
    private final List<String> broken = new ArrayList<>();
    private final Random random = new Random();
    private int nextUserId, nextRecordId = 1;
    private String lastClickId;

    public static StubServer start(int port) throws IOException { return new StubServer(port, loadData()); }

    private StubServer(int port, JsonObject data) throws IOException {
        this.data = data;
        nextUserId = data.has("firstUserId") ? data.get("firstUserId").getAsInt() : 10001;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public String base() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public static void main(String[] args) throws IOException {
        verbose = true;
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Stub server: app base " + s.base() + "   task list " + s.base() + "task");
    }

    // ---- accessors for tests ----
    public synchronized User user(String id) { return users.get(id); }
    public synchronized List<User> users() { return new ArrayList<>(users.values()); }
    public synchronized double balance(String id) { User u = users.get(id); return u == null ? 0 : money(earned(u) - withdrawn(u)); }
    /** The current (unused) SMS code sent to number, or null. */
    public synchronized String smsCode(String number) {
        List<String> c = smsCodes.get(number);
        return c == null || c.get(c.size() - 1).equals("-") ? null : c.get(c.size() - 1);
    }
    public synchronized List<String> crashLogs(String userId) { return new ArrayList<>(crashLogs.getOrDefault(userId, List.of())); }
    /** Tracker/click/APK hits of one kind in arrival order (kind null = all). */
    public synchronized List<Hit> hits(String kind) { return hits.stream().filter(h -> kind == null || kind.equals(h.kind)).toList(); }
    public synchronized String lastClickId() { return lastClickId; }
    /** Forgets all state and re-reads the data file: for a server shared by several tests (NetManager.homepage is static final). */
    public synchronized void reset() throws IOException {
        users.clear(); deviceUsers.clear(); smsCodes.clear(); clicks.clear(); hits.clear(); crashLogs.clear();
        lastClickId = null;
        broken.forEach(http::removeContext);
        broken.clear();
        nextRecordId = 1;
        JsonObject fresh = loadData();
        new ArrayList<>(data.keySet()).forEach(data::remove);
        fresh.entrySet().forEach(e -> data.add(e.getKey(), e.getValue()));
        nextUserId = data.has("firstUserId") ? data.get("firstUserId").getAsInt() : 10001;
    }
    /** Credits a reward to a user now (its master, if any, gets masterShare of it). */
    public synchronized void credit(String userId, double amount, String taskname) { credit(users.get(userId), amount, taskname, null, System.currentTimeMillis()); }
    /** Registers a new (device-less) apprentice of masterId and returns its id. */
    public synchronized String addApprentice(String masterId) { return newUser(masterId, System.currentTimeMillis()).id; }
    /** Moves a withdrawal to "pending", "finish" or "failed" (a failed one no longer counts against the balance). */
    public synchronized void setWithdrawStatus(int withdrawId, String status, String desc) {
        users.values().forEach(u -> u.withdrawals.stream().filter(w -> w.id == withdrawId).forEach(w -> { w.status = status; w.desc = desc; }));
    }

    /** Answers requests under path (e.g. "/withdraw/") with status and body until reset(), as a failing server would. */
    public synchronized void breakPath(String path, int status, String body) {
        broken.add(path);
        http.createContext(path, ex -> {
            byte[] b = body.getBytes(UTF_8);
            ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
    }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", ""), rawQuery = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            Map<String, String> q = parse(rawQuery);
            if (ex.getRequestMethod().equals("POST")) q.putAll(parse(body));
            Resp r;
            try {
                synchronized (this) { r = route(ex.getRequestMethod(), path.split("/"), q, rawQuery, body); }
                if (r == null) r = new Resp(404, "text/plain", ("no such path: /" + path).getBytes(UTF_8));
            } catch (RuntimeException e) {
                e.printStackTrace();
                r = new Resp(500, "text/plain", String.valueOf(e).getBytes(UTF_8));
            }
            if (verbose) System.out.println(ex.getRequestMethod() + " /" + path + (rawQuery == null ? "" : "?" + rawQuery) + " -> " + r.status);
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);   // fixed length: Content-Length
            ex.getResponseBody().write(r.body);
        } finally {
            ex.close();
        }
    }

    private Resp route(String m, String[] s, Map<String, String> q, String rawQuery, String body) {
        String a = s.length > 1 ? s[1] : "", b = s.length > 2 ? s[2] : "";
        switch (m + " " + s[0] + " " + s.length) {
            case "POST user 1": return json(register(q));
            case "GET user 2": return json(users.containsKey(a) ? users.get(a) : noUser());
            case "POST user 3": if (!b.equals("pkginfo")) break;
                if (!users.containsKey(a)) return json(noUser());
                users.get(a).packages = q.getOrDefault("packages", "");
                return json(obj("code", 0));
            case "GET income 2": return json(remains(a));
            case "POST income 2": return a.equals("withdraw") ? json(withdraw(q)) : null;
            case "GET task 3": return a.equals("finish") ? json(list(b, u -> u.rewards)) : null;
            case "GET withdraw 2": return json(list(a, u -> u.withdrawals));
            case "POST sms 2": return json(sendSms(a, q.getOrDefault("number", "").trim()));
            case "GET sms 3": return json(verifySms(a, b));
            case "POST brothers 2": return json(brothers(a));
            case "GET mp 2": return a.equals("access") ? json(bindWechat(q)) : null;
            case "GET notice 1": return json(obj("code", 0, "data", obj("title", str(data.getAsJsonObject("notice"), "title"), "link", base() + "notice.html")));
            case "GET notice.html 1": {
                JsonObject n = data.getAsJsonObject("notice");
                String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + str(n, "title") + "</title></head><body><h3>"
                        + str(n, "title") + "</h3>" + str(n, "html") + "</body></html>";
                return new Resp(200, "text/html; charset=utf-8", page.getBytes(UTF_8));
            }
            case "GET version 1": {
                JsonObject v = data.getAsJsonObject("version");
                return json(obj("code", "0", "data", obj("latest_version", str(v, "latest_version"), "latest_link", base() + "download/zhuanqian-" + str(v, "latest_version") + ".apk",
                        "desc", str(v, "desc"), "needUpdate", v.has("needUpdate") && v.get("needUpdate").getAsBoolean())));
            }
            case "GET download 2": {
                JsonObject v = data.getAsJsonObject("version");
                return a.equals("zhuanqian-" + str(v, "latest_version") + ".apk") ? apk(v.get("apkSize").getAsInt(), a) : null;
            }
            case "GET withdrawlimit 1": return json(data.get("withdrawLimits"));
            case "POST log 3": {
                if (!a.equals("upload")) break;
                String content = q.getOrDefault("content", "");
                crashLogs.computeIfAbsent(b, k -> new ArrayList<>()).add(content);
                System.out.println("[stub] crash log from user " + b + " (" + content.length() + " chars)");
                return json(obj("code", 0));
            }
            // ---- task (ad) server ----
            case "GET task 1": return json(taskList(q.getOrDefault("id", "")));
            case "GET click 2": {
                JsonObject t = task(a);
                if (t == null) return null;
                hit("curl", q, rawQuery);
                String cid = "ck" + (clicks.size() + 1) + Integer.toHexString(random.nextInt() >>> 8);
                clicks.put(cid, new Click(cid, q.getOrDefault("uid", ""), a));
                lastClickId = cid;
                return json(obj("ret", 0, "data", obj("clickid", cid, "dstlink", base() + "apk/" + a + ".apk?clickid=" + cid)));
            }
            case "GET apk 2": {
                JsonObject t = task(a.replaceFirst("\\.apk$", ""));
                if (t == null) return null;
                hit("apk", q, rawQuery);
                return apk(t.get("size").getAsInt(), a);
            }
            case "GET icon 2": { JsonObject t = task(a.replaceFirst("\\.png$", "")); return t == null ? null : new Resp(200, "image/png", png(Integer.parseInt(str(t, "color").substring(1), 16))); }
            case "GET avatar 2": return new Resp(200, "image/png", png(a.hashCode() & 0xFFFFFF));
            case "GET track 2": {
                Hit h = hit(a, q, rawQuery);
                return json(a.equals("finish") ? obj("code", 0, "credited", creditFinish(h)) : obj("code", 0));
            }
        }
        return null;
    }

    // ---- the app's server ----
    private Object register(Map<String, String> q) {
        String dev = q.getOrDefault("device", ""), devJson;
        try { devJson = new String(Base64.getUrlDecoder().decode(dev), UTF_8); } catch (IllegalArgumentException e) { return err(40003, "bad device"); }
        if (!md5("1806device=" + dev).equalsIgnoreCase(q.getOrDefault("token", "")))
            System.out.println("[stub] POST user: token is not md5(\"1806device=<device>\") (accepted anyway)");
        if (!devJson.isEmpty() && deviceUsers.containsKey(devJson)) return users.get(deviceUsers.get(devJson));   // same device, same user
        long now = System.currentTimeMillis();
        User u = newUser(null, now);
        u.device = devJson;
        u.level = q.get("level");
        if (!devJson.isEmpty()) deviceUsers.put(devJson, u.id);
        for (JsonElement e : arr("seedApprentices")) {
            JsonObject o = e.getAsJsonObject();
            long t = now - o.get("daysAgo").getAsLong() * 86_400_000L;
            credit(newUser(u.id, t), o.get("earned").getAsDouble(), str(o, "taskname"), null, t);
        }
        return u;
    }

    private User newUser(String master, long created) {
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.master = master;
        u.created = created;
        users.put(u.id, u);
        return u;
    }

    private void credit(User u, double amount, String taskname, String adID, long time) {
        Reward r = new Reward();
        r.id = nextRecordId++; r.income = money(amount); r.taskname = taskname; r.reportdt = time; r.adID = adID;
        u.rewards.add(r);
        User m = u.master == null ? null : users.get(u.master);
        if (m == null) return;
        MasterReward mr = new MasterReward();
        mr.apprentice = u.id; mr.taskname = taskname; mr.time = time;
        mr.reward = money(amount * (data.has("masterShare") ? data.get("masterShare").getAsDouble() : 0));
        m.masterRewards.add(mr);
    }

    private static double earned(User u) { return u.rewards.stream().mapToDouble(r -> r.income).sum(); }
    private static double withdrawn(User u) { return u.withdrawals.stream().filter(w -> !w.status.equals("failed")).mapToDouble(w -> w.withdraw).sum(); }

    private Object remains(String id) {
        User u = users.get(id);
        if (u == null) return obj("code", 0, "data", obj("total", 0, "income", 0, "today", 0));   // no such user: no income
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        double t = u.rewards.stream().filter(r -> r.reportdt >= today).mapToDouble(r -> r.income).sum();
        return obj("code", 0, "data", obj("total", money(earned(u)), "income", money(earned(u) - withdrawn(u)), "today", money(t)));
    }

    /** IncomeS2C / OutcomeS2C: {code:"0", data:[newest first]}. */
    private Object list(String id, Function<User, List<?>> rows) {
        User u = users.get(id);
        if (u == null) return noUser();
        List<?> l = new ArrayList<>(rows.apply(u));
        Collections.reverse(l);
        return obj("code", "0", "data", l);
    }

    private Object withdraw(Map<String, String> q) {
        User u = users.get(q.getOrDefault("id", ""));
        if (u == null) return noUser();
        double amount;
        try { amount = Double.parseDouble(q.getOrDefault("amount", "")); } catch (NumberFormatException e) { amount = -1; }
        if (!(amount > 0)) return err(10012, "提现金额错误");
        if (amount > earned(u) - withdrawn(u) + 1e-9) return err(10011, "余额不足");
        String paytype = q.getOrDefault("paytype", "alipay"), account = q.getOrDefault("receive_account", "");
        if (paytype.equals("alipay") && account.isEmpty()) return err(10013, "请填写支付宝账号");
        Withdrawal w = new Withdrawal();
        w.id = nextRecordId++; w.name = q.getOrDefault("username", ""); w.paytype = paytype; w.withdraw = money(amount); w.account = account;
        u.withdrawals.add(w);
        return obj("code", 0);
    }

    private Object sendSms(String id, String number) {
        User u = users.get(id);
        if (u == null) return noUser();
        if (!number.matches("1\\d{10}")) return err(30011, "手机号码错误");
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.computeIfAbsent(number, k -> new ArrayList<>()).add(code);
        u.smsNumber = number;   // verify (GET sms/{id}/{code}) names no number: it checks the user's last one
        System.out.println("SMS code for " + number + ": " + code);
        return obj("code", 0);
    }

    private Object verifySms(String id, String code) {
        User u = users.get(id);
        if (u == null) return noUser();
        List<String> codes = u.smsNumber == null ? new ArrayList<>() : smsCodes.get(u.smsNumber);
        int i = codes.lastIndexOf(code);
        if (i < 0) return err(30013, "验证码错误");
        if (i < codes.size() - 1) return err(30012, "验证码超时");   // superseded by a newer code, or used
        codes.add("-");   // used: from now on it counts as superseded
        u.phone = u.smsNumber;
        return obj("code", 0, "phone", u.phone);
    }

    private Object brothers(String id) {
        User u = users.get(id);
        if (u == null) return noUser();
        List<Object> income = new ArrayList<>(), details = new ArrayList<>();
        int count = 0;
        for (User a : users.values()) {
            if (!id.equals(a.master)) continue;
            count++;
            double t = u.masterRewards.stream().filter(r -> r.apprentice.equals(a.id)).mapToDouble(r -> r.reward).sum();
            income.add(obj("id", Integer.parseInt(a.id), "total", fmt(t), "date", date(a.created, "yyyy-MM-dd")));
        }
        double total = 0;
        for (MasterReward r : u.masterRewards) {
            total += r.reward;
            details.add(0, obj("reward", fmt(r.reward), "date", date(r.time, "yyyy-MM-dd HH:mm"), "direction", true, "taskname", "徒弟" + r.apprentice + " " + r.taskname));
        }
        return obj("code", "0", "data", obj("apprentices", count, "apprenticesIncome", income, "totalReward", money(total), "rewardsDetails", details));
    }

    private Object bindWechat(Map<String, String> q) {
        User u = users.get(q.getOrDefault("id", ""));
        if (u == null) return noUser();
        String code = q.getOrDefault("code", "");
        if (code.isEmpty()) return err(40029, "invalid code");
        String h = md5("wx:" + code);           // the WeChat identity is derived from the auth code
        u.openid = "o" + h.substring(0, 27);
        u.unionid = "u" + h.substring(5, 32);
        u.refresh_token = md5("rt:" + code);
        u.nickname = "微信用户" + u.id;
        u.headimgurl = base() + "avatar/" + u.id + ".png";
        return obj("code", 0, "data", u);
    }

    // ---- the task (ad) server ----
    private Object taskList(String uid) {
        User u = users.get(uid);
        String enc = URLEncoder.encode(uid, UTF_8);
        List<Object> tasks = new ArrayList<>();
        for (JsonElement e : arr("tasks")) {
            JsonObject t = e.getAsJsonObject();
            String ad = str(t, "adID");
            if (u != null && u.rewards.stream().anyMatch(r -> ad.equals(r.adID))) continue;   // already done by this user
            Function<String, List<String>> tr = kind -> List.of(base() + "track/" + kind + "?ad=" + ad + "&uid=" + enc);
            tasks.add(obj("adID", ad, "curl", base() + "click/" + ad + "?uid=" + enc, "appName", str(t, "appName"),
                    "icon", base() + "icon/" + ad + ".png", "income", t.get("income").getAsDouble(), "response_timestamp", String.valueOf(System.currentTimeMillis()),
                    "views", tr.apply("view"), "clicks", tr.apply("click"), "check_downloads", tr.apply("download"), "check_downloadeds", tr.apply("downloaded"),
                    "check_installs", tr.apply("install"), "check_installeds", tr.apply("installed"), "check_taskfinish", tr.apply("finish"),
                    "apk_info", obj("size", Math.max(t.get("size").getAsInt(), SMALL + 1), "packagename", str(t, "packagename"))));
        }
        return obj("code", 0, "tasks", tasks);
    }

    private static final Pattern CLICK_ID = Pattern.compile("\"click_id\"\\s*:\\s*\"([^\"]*)\"");

    private Hit hit(String kind, Map<String, String> q, String rawQuery) {
        Hit h = new Hit();
        h.kind = kind; h.params = q; h.query = rawQuery == null ? "" : dec(rawQuery); h.time = System.currentTimeMillis();
        Matcher mt = CLICK_ID.matcher(q.getOrDefault("ext", ""));   // the app appends ext={"click_id":"..."} (empty before the click id is known)
        h.clickId = mt.find() && !mt.group(1).equals("null") ? mt.group(1) : q.get("clickid");   // clickid: the dstlink's own parameter
        hits.add(h);
        return h;
    }

    /** The finish tracker credits the task's income once per user and task: user from the click id, else from the uid the task list put in the URL. */
    private boolean creditFinish(Hit h) {
        Click c = h.clickId == null ? null : clicks.get(h.clickId);
        String uid = c != null ? c.uid() : h.params.get("uid"), ad = c != null ? c.adID() : h.params.get("ad");
        User u = uid == null ? null : users.get(uid);
        JsonObject t = ad == null ? null : task(ad);
        if (u == null || t == null || u.rewards.stream().anyMatch(r -> ad.equals(r.adID))) return false;
        credit(u, t.get("income").getAsDouble(), "试玩 " + str(t, "appName"), ad, System.currentTimeMillis());
        return true;
    }

    private JsonObject task(String ad) {
        for (JsonElement e : arr("tasks")) if (ad.equals(str(e.getAsJsonObject(), "adID"))) return e.getAsJsonObject();
        return null;
    }

    /** Dummy APK bytes, always over 16 KB so DownLoadThread takes them as the file. */
    private static Resp apk(int size, String name) {
        byte[] b = new byte[Math.max(size, SMALL + 1)];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 31 + name.hashCode());
        return new Resp(200, "application/vnd.android.package-archive", b);
    }

    /** A valid 8x8 PNG of one colour (RGB, no art). */
    static byte[] png(int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(), z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        for (int y = 0; y < 8; y++) { raw.write(0); for (int x = 0; x < 8; x++) { raw.write(rgb >> 16); raw.write(rgb >> 8); raw.write(rgb); } }
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { raw.writeTo(d); } catch (IOException e) { throw new IllegalStateException(e); }
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(8).putInt(8).put((byte) 8).put((byte) 2).array());   // 8-bit RGB
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] d) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(UTF_8));
        crc.update(d);
        out.writeBytes(ByteBuffer.allocate(4).putInt(d.length).array());
        out.writeBytes(type.getBytes(UTF_8));
        out.writeBytes(d);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- helpers ----
    private Resp json(Object o) { return new Resp(200, "application/json; charset=utf-8", gson.toJson(o).getBytes(UTF_8)); }
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    /** Error body; MobileActivity reads "message", the rest "errmsg". No "id" and no "code", so callers see a failure. */
    static Map<String, Object> err(int code, String msg) { return obj("errcode", code, "errmsg", msg, "message", msg); }
    static Map<String, Object> noUser() { return err(40001, "invalid user id"); }
    private JsonArray arr(String key) { return data.has(key) ? data.getAsJsonArray(key) : new JsonArray(); }
    private static String str(JsonObject o, String key) { return o != null && o.has(key) ? o.get(key).getAsString() : ""; }
    static double money(double v) { return Math.round(v * 100) / 100.0; }
    static String fmt(double v) { return String.format(Locale.ROOT, "%.2f", v); }
    static String date(long t, String pattern) { return new SimpleDateFormat(pattern).format(new Date(t)); }

    /** Form/query parsing, lenient: the app mostly sends values un-encoded, so split on & and the first =. */
    static Map<String, String> parse(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null) for (String part : s.split("&")) {
            int i = part.indexOf('=');
            if (i > 0) m.put(dec(part.substring(0, i)), dec(part.substring(i + 1)));
            else if (!part.isEmpty()) m.put(dec(part), "");
        }
        return m;
    }
    static String dec(String s) {
        if (s.indexOf('%') < 0) return s;
        try { return URLDecoder.decode(s.replace("+", "%2B"), UTF_8); } catch (IllegalArgumentException e) { return s; }
    }
    static String md5(String s) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))); }
        catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    static JsonObject loadData() throws IOException {
        List<Path> candidates = new ArrayList<>();
        if (System.getProperty("stubs.data") != null) candidates.add(Paths.get(System.getProperty("stubs.data")));
        candidates.add(Paths.get("stubs/server/stubs-data.json"));
        try {   // from target/test-classes up to the project directory
            for (Path p = Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()); p != null; p = p.getParent())
                candidates.add(p.resolve("stubs/server/stubs-data.json"));
        } catch (Exception ignored) { }
        for (Path p : candidates) if (Files.isRegularFile(p)) return JsonParser.parseString(Files.readString(p)).getAsJsonObject();
        throw new FileNotFoundException("stubs-data.json not found; set -Dstubs.data=FILE");
    }
}

// Stands in for the servers that the app names by host (tracking server, command server, account
// settings, reverse geocoding, S3 buckets): one small server on 127.0.0.1 that does their work from
// an in-memory store. The host names reach it through the hosts file (-Djdk.net.hosts.file); HTTPS
// uses the PKCS12 key store named by javax.net.ssl.trustStore (password changeit).
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** One request as the server saw it. */
    public static class Req {
        public final String method, host, path;
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final Map<String, String> params = new LinkedHashMap<>();
        public final String query;
        public final byte[] body;

        Req(String method, String target, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.headers.putAll(headers);
            String h = this.headers.get("Host");
            this.host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
            int q = target.indexOf('?');
            this.path = q < 0 ? target : target.substring(0, q);
            this.query = q < 0 ? "" : target.substring(q + 1);
            this.params.putAll(parseQuery(query));
            this.body = body;
        }

        public String param(String name) {
            return params.get(name);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + host + path + ("".equals(query) ? "" : "?" + query);
        }
    }

    /** A response: status, headers written exactly as spelled, body (null = none). */
    public static class Resp {
        public final int code;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] body;

        public Resp(int code, String type, String body) {
            this(code, type, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
        }

        public Resp(int code, String type, byte[] body) {
            this.code = code;
            this.body = body;
            if (type != null) {
                headers.put("Content-Type", type);
            }
        }

        public Resp header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** An account's settings, as gts.php and server_address hand them out. */
    public static class Account {
        public String masterMobile = "";
        public boolean showMaster = true;
        public boolean trackWhenGpsOn = true;
        public boolean showServiceStop = true;
        public boolean takeImage = true;
        public String leadAddress = "";
    }

    /** A registered device. */
    public static class Device {
        public final String account, name;
        public String description = "";

        Device(String account, String name) {
            this.account = account;
            this.name = name;
        }
    }

    /** A point as the tracking server stored it. */
    public static class Point {
        public final String account, device, transport;
        public int index;
        public double latitude, longitude;
        public String provider, battery, address, photo;
        public long time;

        Point(String account, String device, String transport) {
            this.account = account;
            this.device = device;
            this.transport = transport;
        }
    }

    /** A place of the reverse-geocoding table. */
    public static class Place {
        public final double latitude, longitude;
        public final String displayName;

        public Place(double latitude, double longitude, String displayName) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.displayName = displayName;
        }
    }

    /** A task assigned to a device (TaskMgrServ lists, shows and calls for it). */
    public static class Task {
        public final String id, account, device, name;
        public String description = "", phone = "", coordinates = "";

        Task(String id, String account, String device, String name) {
            this.id = id;
            this.account = account;
            this.device = device;
            this.name = name;
        }
    }

    // ---- the store ----
    public final List<Task> tasks = new CopyOnWriteArrayList<>();
    /** CallToRecordServ requests as "taskid:phone". */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    public final List<Point> points = new CopyOnWriteArrayList<>();
    /** requesttype=start_service|device_restart as "type:acct:dev". */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> s3Objects = new ConcurrentHashMap<>();
    public final Map<String, String> s3Acls = new ConcurrentHashMap<>();
    public final List<Place> places = new CopyOnWriteArrayList<>();
    public final List<Req> requests = new CopyOnWriteArrayList<>();
    /** The JSON bodies that post_lead.php took (login, logout, task_received). */
    public final List<String> leadPosts = new CopyOnWriteArrayList<>();

    private final List<ServerSocket> serverSockets = new ArrayList<>();
    private DatagramSocket udpSocket;

    public StandInServer() {
        places.add(new Place(12.971599, 77.594566, "MG Road, Shivajinagar, Bengaluru, Karnataka, 560001, India"));
        places.add(new Place(12.935223, 77.624481, "80 Feet Road, Koramangala, Bengaluru, Karnataka, 560034, India"));
        places.add(new Place(19.076090, 72.877426, "Chhatrapati Shivaji Terminus Area, Fort, Mumbai, Maharashtra, 400001, India"));
        places.add(new Place(28.613939, 77.209023, "Rajpath, Central Secretariat, New Delhi, Delhi, 110001, India"));
        places.add(new Place(51.507351, -0.127758, "Trafalgar Square, St. James's, London, WC2N 5DN, United Kingdom"));
    }

    /** The account's record, made with default settings when it is new. */
    public Account account(String name) {
        return accounts.computeIfAbsent(name, n -> new Account());
    }

    /** Registers a device to an account (the UDP registration does this too). */
    public Device register(String account, String device) {
        account(account);
        Device d = new Device(account, device);
        Device old = devices.get(device);
        if (old != null && old.account.equals(account)) {
            d.description = old.description;
        }
        devices.put(device, d);
        return d;
    }

    /** Adds a pending task for the device; the id is its place in the list plus 100. */
    public Task addTask(String account, String device, String name, String description) {
        Task t = new Task("" + (101 + tasks.size()), account, device, name);
        t.description = description;
        tasks.add(t);
        return t;
    }

    public Task task(String id) {
        for (Task t : tasks) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    public List<Point> points(String account, String device) {
        List<Point> list = new ArrayList<>();
        for (Point p : points) {
            if (p.account.equals(account) && p.device.equals(device)) {
                list.add(p);
            }
        }
        return list;
    }

    // ---- start / stop ----

    public synchronized void start() throws IOException {
        InetAddress lo = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        listen(plainSocket(lo, 80));
        listen(plainSocket(lo, 8080));
        listen(tlsSocket(lo, 443));
        udpSocket = new DatagramSocket(null);
        udpSocket.setReuseAddress(true);
        udpSocket.bind(new InetSocketAddress(lo, 8080));
        final DatagramSocket socket = udpSocket;
        daemon("standin-udp", () -> {
            byte[] buf = new byte[65507];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    String answer = udp(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                    byte[] out = answer.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                } catch (IOException e) {
                    if (socket.isClosed()) {
                        return;
                    }
                }
            }
        });
    }

    public synchronized void stop() {
        for (ServerSocket s : serverSockets) {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        serverSockets.clear();
        if (udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }
    }

    /** Runs the server until the process ends. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        server.start();
        System.out.println("stand-in server up on 127.0.0.1 (80, 443, 8080, udp 8080)");
        Thread.currentThread().join();
    }

    // ---- dispatch: one method per host, an if chain on the path ----

    Resp handle(Req r) {
        switch (r.host) {
            case "gps.server.example":
                return gpsServer(r);
            case "gps-server.example":
                return gpsDataServer(r);
            case "tracker.example":
                return tracker(r);
            case "tracker-server.example":
                return trackerServer(r);
            case "nominatim.openstreetmap.org":
                return nominatim(r);
            default:
                if (r.host.endsWith("s3.amazonaws.com")) {
                    return s3(r);
                }
                return notFound(r);
        }
    }

    /** gps.server.example:8080 — the ping. */
    Resp gpsServer(Req r) {
        if ("/".equals(r.path)) {
            return text("" + System.currentTimeMillis());
        }
        return notFound(r);
    }

    /** gps-server.example:8080 — points over HTTP, the account's lead address. */
    Resp gpsDataServer(Req r) {
        if ("/gprmc/Data".equals(r.path)) {
            if ("server_address".equals(r.param("requesttype"))) {
                return text(serverAddress(r.param("acct")));
            }
            if (r.param("acct") != null && r.param("dev") != null) {
                return text(storePoints(r.param("acct"), r.param("dev"), r.bodyText(), "http"));
            }
            return new Resp(400, "text/plain", "acct and dev are required");
        }
        return notFound(r);
    }

    /** tracker.example:8080 — service commands. */
    Resp tracker(Req r) {
        if ("/gprmc/Data".equals(r.path)) {
            String type = r.param("requesttype");
            if ("start_service".equals(type) || "device_restart".equals(type)) {
                commands.add(type + ":" + r.param("acct") + ":" + r.param("dev"));
                return text("1");
            }
            return new Resp(400, "text/plain", "unknown requesttype");
        }
        if ("/events/TaskMgrServ".equals(r.path)) {
            return taskManager(r);
        }
        if ("/events/CallToRecordServ".equals(r.path)) {
            return callToRecord(r);
        }
        if ("/events/gts.php".equals(r.path) && "map.device".equals(r.param("page"))) {
            return mapPage(r);
        }
        if (r.path.endsWith("/post_lead.php")) {
            return postLead(r);
        }
        return notFound(r);
    }

    /** The lead server (an account's address_server, e.g. http://tracker.example:8080/crm/): keeps the post. */
    Resp postLead(Req r) {
        // account_id is "<device>_<account>"
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"account_id\"\\s*:\\s*\"([^\"_]*)_([^\"]*)\"")
                .matcher(r.bodyText());
        Device d = m.find() ? devices.get(m.group(1)) : null;
        if (d == null || !d.account.equals(m.group(2))) {
            return new Resp(200, "application/json", "{\"status\":401,\"message\":\"unknown account\"}");
        }
        leadPosts.add(r.bodyText());
        return new Resp(200, "application/json", "{\"status\":200}");
    }

    /** The map page of a device: its stored points, newest last. */
    Resp mapPage(Req r) {
        StringBuilder page = new StringBuilder("<html><body><h3>" + r.param("account") + " / " + r.param("device") + "</h3><ol>");
        for (Point p : points(r.param("account") == null ? "" : r.param("account"), r.param("device") == null ? "" : r.param("device"))) {
            page.append("<li>").append(p.latitude).append(",").append(p.longitude).append(" ").append(p.address).append("</li>");
        }
        return new Resp(200, "text/html", page.append("</ol></body></html>").toString());
    }

    /** tracker-server.example:80 — the account's settings. */
    Resp trackerServer(Req r) {
        if ("/Track/gts.php".equals(r.path)) {
            Account a = accounts.get(r.param("username") == null ? "" : r.param("username"));
            if (a == null) {
                return text("0:unknown account");
            }
            Device d = devices.get(r.param("device_name") == null ? "" : r.param("device_name"));
            String description = d != null && d.account.equals(r.param("username")) ? d.description : "";
            return text("1:" + a.masterMobile + ":" + description + ":" + yes(a.showMaster) + ":"
                    + yes(a.trackWhenGpsOn) + ":" + yes(a.showServiceStop) + ":" + yes(a.takeImage));
        }
        return notFound(r);
    }

    /** nominatim.openstreetmap.org (HTTPS) — the nearest place of the table. */
    Resp nominatim(Req r) {
        if ("/reverse".equals(r.path)) {
            try {
                double lat = Double.parseDouble(r.param("lat"));
                double lon = Double.parseDouble(r.param("lon"));
                Place best = null;
                double bestDistance = Double.MAX_VALUE;
                for (Place p : places) {
                    double d = Math.pow(p.latitude - lat, 2) + Math.pow((p.longitude - lon) * Math.cos(Math.toRadians(lat)), 2);
                    if (d < bestDistance) {
                        bestDistance = d;
                        best = p;
                    }
                }
                if (best == null) {
                    return new Resp(200, "application/json", "{\"error\":\"Unable to geocode\"}");
                }
                return new Resp(200, "application/json", "{\"lat\":\"" + best.latitude + "\",\"lon\":\""
                        + best.longitude + "\",\"display_name\":\"" + best.displayName.replace("\"", "\\\"") + "\"}");
            } catch (RuntimeException e) {
                return new Resp(400, "application/json", "{\"error\":\"lat and lon are required\"}");
            }
        }
        return notFound(r);
    }

    /** *.s3.amazonaws.com (HTTPS) — objects and their ACLs, virtual-host or path style. */
    Resp s3(Req r) {
        boolean pathStyle = "s3.amazonaws.com".equals(r.host);
        String rest = r.path.length() > 0 ? r.path.substring(1) : "";
        String bucket = pathStyle ? rest.split("/", 2)[0] : r.host.substring(0, r.host.indexOf(".s3.amazonaws.com"));
        String key = pathStyle ? (rest.contains("/") ? rest.split("/", 2)[1] : "") : rest;
        String name = bucket + "/" + urlDecode(key);
        if ("PUT".equals(r.method) && r.params.containsKey("acl")) {
            if (!s3Objects.containsKey(name)) {
                return new Resp(404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>");
            }
            String acl = r.headers.get("x-amz-acl");
            s3Acls.put(name, acl == null ? r.bodyText() : acl);
            return new Resp(200, null, (byte[]) null);
        }
        if ("PUT".equals(r.method)) {
            s3Objects.put(name, r.body);
            return new Resp(200, null, (byte[]) null).header("ETag", "\"" + md5Hex(r.body) + "\"");
        }
        if ("GET".equals(r.method)) {
            byte[] data = s3Objects.get(name);
            if (data == null) {
                return new Resp(404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>");
            }
            return new Resp(200, "application/octet-stream", data).header("ETag", "\"" + md5Hex(data) + "\"");
        }
        return notFound(r);
    }

    /** UDP on gps-server.example:8080: "acct=..&dev=..[&requesttype=register]" then the point lines. */
    String udp(String datagram) {
        String[] parts = datagram.split("\n", 2);
        Map<String, String> params = parseQuery(parts[0]);
        String acct = params.get("acct");
        String dev = params.get("dev");
        if (acct == null || dev == null) {
            return "error:acct and dev are required";
        }
        if ("register".equals(params.get("requesttype"))) {
            register(acct, dev);
            return "registered";
        }
        return storePoints(acct, dev, parts.length > 1 ? parts[1] : "", "udp");
    }

    // ---- the task manager's work ----

    /** The pending list "name#desc#description:id,..." or the HTML task page of a device. */
    Resp taskManager(Req r) {
        if ("getAllPendingTasksAndDesc".equals(r.param("requestfor"))) {
            StringBuilder list = new StringBuilder();
            for (Task t : tasks) {
                if (t.account.equals(r.param("accountid")) && t.device.equals(r.param("deviceid"))) {
                    String desc = t.description.replace(",", "#comma#").replace(":", "#colan#").replace(";", "#semicolan#");
                    list.append(list.length() == 0 ? "" : ",").append(t.name.replaceAll("[,:]", " "))
                            .append("".equals(desc) ? "" : "#desc#" + desc).append(":").append(t.id);
                }
            }
            return text(list.toString());
        }
        String acct = r.param("task_accountid"), dev = r.param("task_deviceid");
        StringBuilder page = new StringBuilder("<html><body>");
        for (Task t : tasks) {
            if (t.account.equals(acct) && t.device.equals(dev)
                    && (r.param("task_id") == null || t.id.equals(r.param("task_id")))) {
                page.append("<h3>").append(t.name).append(" (#").append(t.id).append(")</h3><p>").append(t.description).append("</p>");
                if (!"".equals(t.phone)) {
                    page.append("<a href=\"tel:http://tracker.example:8080/events/CallToRecordServ?task_id=").append(t.id)
                            .append("\">Call customer</a> <a href=\"tel:").append(t.phone).append("\">Dial</a> ");
                }
                if (!"".equals(t.coordinates)) {
                    page.append("<a href=\"geo:").append(t.coordinates).append("\">Navigate</a>");
                }
            }
        }
        return new Resp(200, "text/html", page.append("</body></html>").toString());
    }

    /** Asks the call centre to connect the task's customer: JSON status 200, or the reason. */
    Resp callToRecord(Req r) {
        Task t = task(r.param("task_id") == null ? "" : r.param("task_id"));
        if (t == null) {
            return new Resp(200, "application/json", "{\"status\":404,\"message\":\"Task not found.\"}");
        }
        if ("".equals(t.phone)) {
            return new Resp(200, "application/json", "{\"status\":400,\"message\":\"No phone number for this task.\"}");
        }
        calls.add(t.id + ":" + t.phone);
        return new Resp(200, "application/json", "{\"status\":200,\"message\":\"Call queued.\"}");
    }

    // ---- the tracking server's work ----

    String serverAddress(String acct) {
        if (acct == null) {
            return "";
        }
        Account a = accounts.get(acct);
        if (a == null && devices.containsKey(acct)) {
            a = accounts.get(devices.get(acct).account);
        }
        return a == null ? "" : a.leadAddress;
    }

    /**
     * Stores each line "index;bearing;lat;lon;provider;speed;time;battery;address;mock;[photo]"
     * (the address may itself hold ';') and answers the indexes taken, comma separated.
     */
    String storePoints(String acct, String dev, String lines, String transport) {
        StringBuilder taken = new StringBuilder();
        for (String line : lines.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                int last = line.lastIndexOf(';');
                String photo = line.substring(last + 1);
                String[] f = line.substring(0, last).split(";", 9);
                Point p = new Point(acct, dev, transport);
                p.index = Integer.parseInt(f[0]);
                p.latitude = Double.parseDouble(f[2]);
                p.longitude = Double.parseDouble(f[3]);
                p.provider = f[4];
                p.time = Long.parseLong(f[6]);
                p.battery = f[7];
                p.address = f[8].substring(0, f[8].lastIndexOf(';'));
                p.photo = photo;
                points.add(p);
                taken.append(taken.length() == 0 ? "" : ",").append(p.index);
            } catch (RuntimeException e) {
                // a malformed line is not taken
            }
        }
        return taken.toString();
    }

    // ---- HTTP plumbing: a tiny HTTP/1.1 server, one request per connection ----

    private ServerSocket plainSocket(InetAddress lo, int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(lo, port), 50);
        return s;
    }

    private ServerSocket tlsSocket(InetAddress lo, int port) throws IOException {
        try {
            char[] pass = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            ServerSocket s = ssl.getServerSocketFactory().createServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(lo, port), 50);
            return s;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("HTTPS stand-in needs the key store of javax.net.ssl.trustStore", e);
        }
    }

    private void listen(final ServerSocket server) {
        serverSockets.add(server);
        daemon("standin-" + server.getLocalPort(), () -> {
            while (!server.isClosed()) {
                try {
                    final Socket s = server.accept();
                    daemon("standin-conn", () -> serve(s));
                } catch (IOException e) {
                    if (server.isClosed()) {
                        return;
                    }
                }
            }
        });
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String first = line(in);
            if (first == null) {
                return; // a bare connect (the ping)
            }
            String[] start = first.split(" ");
            Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String l = line(in); l != null && !l.isEmpty(); l = line(in)) {
                int c = l.indexOf(':');
                if (c > 0) {
                    h.put(l.substring(0, c).trim(), l.substring(c + 1).trim());
                }
            }
            OutputStream out = s.getOutputStream();
            if ("100-continue".equalsIgnoreCase(h.get("Expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body;
            if ("chunked".equalsIgnoreCase(h.get("Transfer-Encoding"))) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                for (int n = Integer.parseInt(line(in).split(";")[0].trim(), 16); n > 0;
                     n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
                    b.write(in.readNBytes(n));
                    line(in);
                }
                body = b.toByteArray();
            } else {
                body = in.readNBytes(Integer.parseInt(h.getOrDefault("Content-Length", "0").trim()));
            }
            Req r = new Req(start[0], start[1], h, body);
            requests.add(r);
            Resp resp = handle(r);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + resp.code + " " + (resp.code == 200 ? "OK" : "Error") + "\r\n");
            resp.headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
            head.append("x-amz-request-id: standin\r\nContent-Length: ")
                    .append(resp.body == null ? 0 : resp.body.length).append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (resp.body != null && !"HEAD".equals(r.method)) {
                out.write(resp.body);
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away or sent garbage
        }
    }

    /** A line without its CR LF, or null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                return b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    // ---- helpers ----

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int e = pair.indexOf('=');
                map.put(urlDecode(e < 0 ? pair : pair.substring(0, e)), e < 0 ? "" : urlDecode(pair.substring(e + 1)));
            }
        }
        return map;
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static Resp text(String body) {
        return new Resp(200, "text/plain", body);
    }

    private static Resp notFound(Req r) {
        return new Resp(404, "text/plain", "no stand-in for " + r);
    }

    private static String yes(boolean b) {
        return b ? "yes" : "no";
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    public static String md5Hex(byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
                s.append(String.format("%02x", x));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * A stand-in of the portal's backend, for running and testing the app: a small HTTP server on the
 * loopback address (JDK only) that answers every call the app makes with OkHttp, at
 * /admin/api/<name> and /admin/web/reportDefect, computed from the request and its own state.
 * It is not the real backend: it holds a few seeded users, properties and forms in memory.
 *
 * Run by hand:  java -cp target/classes backend.PortalBackend 18089   (port defaults to 18089)
 * In tests:     PortalBackend.start(18089) once, PortalBackend.get().reset() before each test.
 *               start() of a second class loader in the same JVM (another Robolectric sandbox)
 *               takes the port over from the first; the first's get() is then null.
 *
 * ===================================================================================== SEED ===
 * USERS (username = email; log in with either)
 *   alice@example.com    / alice123    Alice Tan     resident, P1 unit 12-03 (one unit)
 *   bob@example.com      / bob123      Bob Lim       resident, P1 units 05-01 and 07-02
 *   admin@example.com    / admin123    Admin Lee     isadmin=1, staff of P1 and P2 (login: "properties")
 *   manager@example.com  / manager123  Mandy Wong    ismanager=1, staff of P1 (login: "residences" = [P1])
 *   guard@example.com    / guard123    Gopal Singh   isguard=1, staff of P1 (login: "residences" = [P1])
 *   Login answers token (random), fullname, img, isadmin "1"/"0" (and ismanager, isguard), and
 *   "properties" (admin) or "residences" (everyone else): [{propertyid, condocode, name}].
 *   A token stays valid until reset(); tokenFor(username) issues one without a login call.
 *
 * PROPERTIES
 *   P1 "101" SUNV "Sunrise Vista"        units 03-10, 05-01, 07-02, 08-08, 12-03
 *      bankaccountinfo "Sunrise Vista Management Corporation, Maybank 5140-1234-5678"
 *      facilities  11 BBQ Pit (needspayment 1, 10 AM-10 PM), 12 Tennis Court (0, 7 AM-10 PM),
 *                  13 Function Room (1, 9 AM-11 PM); hourly slots labelled "10:00 AM" ... "10:00 PM"
 *      visitor tags T01..T06 (T01 is in use by seeded visitor 5); walk-in types Delivery,
 *                  Contractor, Drop Off, Regular Visitor
 *      phone numbers 03-10 [0163334444], 05-01 [0122220002, 0135556666], 07-02 [0122220002],
 *                  08-08 [], 12-03 [0121110001]
 *      defect categories Plumbing, Electrical, Doors & Windows (3 subcategories each), Common Area (none)
 *      floor plans per unit: "<propertyid>-<unitno without '-'>-1" (unit layout) and "-2" (corridor),
 *                  e.g. 101-1203-1; url <base>/web/floorplan?floorplanid=...
 *      selfVP (key collection) slots 10:00 AM, 11:00 AM, 02:00 PM, 03:00 PM, 04:00 PM, one
 *                  appointment each; none on Sundays
 *      booking slots (any formtype) 09:00 AM 10 seats, 11:00 AM 10, 02:00 PM 6, 04:00 PM 4
 *   P2 "202" HRB "Harbour Residences"    units A-1-1, A-2-3, B-5-6
 *      facilities 21 Swimming Pool Lane, 22 Gym Studio (no payment); tags H01..H03; no tnccheckbox,
 *      no payment anywhere
 *
 * SETTINGS of P1 per formtype (propertyInfo "settings": message, tncmessage, tnccheckbox,
 * needspayment, reasons[], maxquantity, renovationtypes[], visitortypes[], walkinvisitortypes[])
 *   1 defect       tnccheckbox 1  needspayment 0
 *   2 moving in    tnccheckbox 1  needspayment 1  (image required)
 *   3 moving out   tnccheckbox 0  needspayment 0
 *   4 facility     tnccheckbox 1  (payment per facility: 11 and 13 need an image)
 *   5 VP           tnccheckbox 1  needspayment 1  (image required)
 *   6 access card  tnccheckbox 1  needspayment 0  reasons [New resident, Lost card, Additional card,
 *                  Damaged card]  maxquantity "3"
 *   7 renovation   tnccheckbox 1  needspayment 0  renovationtypes [Painting, Flooring, Plumbing,
 *                  Electrical, Carpentry, Air-conditioning]
 *   8 visitors     tnccheckbox 0  visitortypes [Regular Visitor, Overnight Visitor, Contractor, Event]
 *   9 supplier, 10 billing, 12 key collection: tnccheckbox 1, needspayment 0;  11 feedback: 0, 0
 *   other formtypes (bookings): tnccheckbox 0, needspayment 0
 *
 * FORMS: new ones get ids "100", "101", ... (again after each reset) and status "Open"; visitors
 *   "Registered" (registerVisitor, with a 6-digit passcode in the reply) or "Checked In" (walk-in);
 *   checkInVisitor with "id" turns a Registered one into Checked In; billing "Unpaid", "In-Progress"
 *   after billingUploadReceipt. Replies: {"success":"Y","message":"<Form> submitted (ref. no. N).",
 *   "id","status"}. Times: facility "10:00 AM"; selfVP/booking targetdatetime "2030-02-04 10:00 AM".
 * SEEDED FORMS
 *   "1" billing (type 10) of alice, P1 12-03, Unpaid, INV-101-0001, 120.00
 *   "2" billing (type 10) of bob,   P1 05-01, Unpaid, INV-101-0002, 250.00
 *   "3" defect  (type 1)  of alice, P1 12-03, Open, 2 images (gallery: api/attachments?formid=3)
 *   "4" visitor (type 8)  of alice, P1 12-03, Registered, passcode "123456", Charlie Ong
 *   "5" visitor (type 8)  walk-in,  P1 05-01, Checked In, tag T01, Dina Rahman
 *
 * RULES (a refusal is "success":"N" with a message; a missing field says "<field> is required")
 *   - every call that sends "token" needs a token from login; a "username" sent with it must match.
 *     Calls the app sends without a token (getCategory, facilityTimes, selfVPTimeSlots,
 *     bookingTimeSlots, sendUnitNoSummaryEmail) check it only when one is sent. update-fcm-token
 *     stores its "token" (the FCM one) per username.
 *   - forms need propertyid, unitno (existing; a resident's own unit; staff any unit) and their
 *     date fields (yyyy-MM-dd HH:mm, or yyyy-MM-dd for dates); an "image" part where the settings
 *     say needspayment 1. Required besides: reportDefect category, sub_category, floorplanid, lat,
 *     lng (at most 6 images); accessCard reason, quantity 1..maxquantity; renovation startdate,
 *     enddate, one renovationtypes[] at least; registerVisitor visitorname; checkInVisitor
 *     visitortag (free, or "No Tag") and visitorname; feedback message; supplierTicket supplierid,
 *     servicedatetime; facility/selfVP/booking times must be free (seats left).
 *   - visitor calls (tags, phone numbers, check-in, passcode, setVisitorStatus) need staff
 *     (guard, manager, admin); changeStatus needs a manager or admin; removeForm a manager, admin or
 *     the submitter; addComment, attachments and billing calls the unit's resident or staff.
 *   - calls naming a form (id, rid, formid, billingid) find only forms not removed, and only when a
 *     "type" sent along matches the form's type.
 *
 * API FOR TESTS: start(port), get(), reset(), lastFields(call), lastFiles(call), forms(), form(id),
 * tokenFor(username), fcmToken(username), stop(). call = "api/vpAdd", "web/reportDefect", ...
 * Form is backend.Form; files are served back at <base>/files/<key>/<name>.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class PortalBackend {

    // ------------------------------------------------------------------------------- model ---

    static final class User {
        String username, password, fullname, phone, imgPath = "";
        boolean admin, manager, guard;
        final List<String> staffOf = new ArrayList<>();
        final List<String[]> units = new ArrayList<>(); // {propertyid, unitno}

        boolean owns(String pid, String unitno) {
            for (String[] u : units) if (u[0].equals(pid) && u[1].equals(unitno)) return true;
            return false;
        }

        Set<String> propertyIds() {
            Set<String> s = new LinkedHashSet<>(staffOf);
            for (String[] u : units) s.add(u[0]);
            return s;
        }
    }

    static final class Property {
        String id, code, name, bank;
        List<String> units, tags, walkin, visitorTypes, reasons, renovationTypes, selfVpSlots;
        String maxQuantity;
        final Map<String, Integer> bookingSlots = new LinkedHashMap<>();
        final Map<String, List<String>> phones = new LinkedHashMap<>();
        final Map<String, List<String>> categories = new LinkedHashMap<>();
        /** formtype -> {message, tncmessage, tnccheckbox, needspayment}; key 0 is the default. */
        final Map<Integer, String[]> settings = new LinkedHashMap<>();
    }

    static final class Facility {
        String id, propertyId, name, needsPayment;
        int open, close;
    }

    /** A refusal: answered as "success":"N" with this message. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String message) {
            super(message, null, false, false);
        }
    }

    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ENGLISH);
    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("MMM dd hh:mm a", Locale.ENGLISH);
    private static final String[] FORM_NAMES = {"Form", "Defect report", "Moving in request", "Moving out request",
            "Facility booking", "VP appointment", "Access card request", "Renovation application",
            "Visitor registration", "Supplier service request", "Billing", "Feedback", "Key collection appointment"};

    // ------------------------------------------------------------------------------- state ---

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Property> properties = new LinkedHashMap<>();
    private final Map<String, Facility> facilities = new LinkedHashMap<>();
    private final List<Form> forms = new ArrayList<>();
    private final Map<String, Form.Attachment> files = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();      // login token -> username
    private final Map<String, String> fcmTokens = new LinkedHashMap<>();   // username -> FCM token
    private final Map<String, Map<String, String>> lastFields = new LinkedHashMap<>();
    private final Map<String, List<Form.Attachment>> lastFiles = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId, nextFile;

    private static PortalBackend running;
    private HttpServer server;

    // ---------------------------------------------------------------------------- test API ---

    /** Starts the server once per class loader; later calls return the running one. */
    public static synchronized PortalBackend start(int port) {
        if (running != null) return running;
        PortalBackend b = new PortalBackend();
        b.reset();
        b.listen(port);
        running = b;
        return b;
    }

    /** The running stand-in of this class loader, or null. */
    public static synchronized PortalBackend get() {
        return running;
    }

    /** Stops the server; a later start() starts a new one. */
    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        synchronized (PortalBackend.class) { if (running == this) running = null; }
    }

    /** The last request's text fields (form, multipart or query) of a call such as "api/vpAdd";
     *  repeated fields joined with ","; null if never called. */
    public synchronized Map<String, String> lastFields(String call) {
        Map<String, String> m = lastFields.get(call);
        return m == null ? null : new LinkedHashMap<>(m);
    }

    /** File names of the last request's file parts (the part name where a file name is empty);
     *  a stored form's Form.Attachment.part keeps the part names ("image", "image2", ...). */
    public synchronized List<String> lastFiles(String call) {
        List<String> out = new ArrayList<>();
        for (Form.Attachment a : lastFiles.getOrDefault(call, Collections.emptyList()))
            out.add(a.filename == null || a.filename.isEmpty() ? a.part : a.filename);
        return out;
    }

    /** Every stored form, removed ones included (flag removed), oldest first. */
    public synchronized List<Form> forms() {
        return new ArrayList<>(forms);
    }

    /** The form with this id (removed or not), or null. */
    public synchronized Form form(String id) {
        for (Form f : forms) if (f.id.equals(id)) return f;
        return null;
    }

    /** Issues a login token for a seeded user without a login call (null for an unknown user). */
    public synchronized String tokenFor(String username) {
        User u = findUser(username);
        return u == null ? null : newToken(u);
    }

    /** The FCM token api/update-fcm-token stored for this username, or null. */
    public synchronized String fcmToken(String username) {
        return fcmTokens.get(username);
    }

    /** Back to the seeded state: users, properties, forms, no tokens, no recorded requests. */
    public synchronized void reset() {
        users.clear(); properties.clear(); facilities.clear(); forms.clear(); files.clear();
        tokens.clear(); fcmTokens.clear(); lastFields.clear(); lastFiles.clear();
        nextFile = 1;
        seed();
        nextId = 100;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        start(port);
        System.out.println("PortalBackend stand-in on http://127.0.0.1:" + port + "/admin");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------------------ server ---

    private void listen(int port) {
        for (int attempt = 0; ; attempt++) {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                s.createContext("/", this::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "PortalBackend-" + port);
                    t.setDaemon(true);
                    return t;
                }));
                s.start();
                server = s;
                return;
            } catch (BindException e) {
                // Held by a stand-in of another class loader in this JVM (a second Robolectric
                // sandbox)? Ask it to stop; one of another process is left alone.
                if (attempt >= 20 || (attempt == 0 && !askOtherToStop(port)))
                    throw new IllegalStateException("Port " + port + " is in use", e);
                try { Thread.sleep(100); } catch (InterruptedException ie) { throw new IllegalStateException(ie); }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean askOtherToStop(int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/admin/__stop?pid=" + ProcessHandle.current().pid()).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            return c.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith("/admin/")) {
                send(ex, 404, "application/json; charset=utf-8", Json.write(no("Not found: " + path)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String call = path.substring("/admin/".length());
            if (call.equals("__stop")) {
                String q = ex.getRequestURI().getQuery();
                boolean same = q != null && q.equals("pid=" + ProcessHandle.current().pid());
                send(ex, same ? 200 : 403, "text/plain", new byte[0]);
                if (same) new Thread(this::stop).start();
                return;
            }
            if (call.startsWith("files/")) {
                String key = call.substring(6).split("/")[0];
                Form.Attachment a;
                synchronized (this) { a = files.get(key); }
                if (a == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, a.bytes.length > 3 && a.bytes[1] == 'P' ? "image/png" : "image/jpeg", a.bytes);
                return;
            }
            if (call.startsWith("web/") && !call.equals("web/reportDefect")) { // floor plans, payment page
                send(ex, 200, "text/html; charset=utf-8", ("<html><body><h3>" + call + "</h3></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            Req r = new Req(ex, call);
            Map<String, Object> reply;
            synchronized (this) {
                lastFields.put(call, r.joinedFields());
                lastFiles.put(call, new ArrayList<>(r.files));
                try {
                    reply = dispatch(r);
                } catch (Fail f) {
                    reply = no(f.getMessage());
                }
            }
            send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            try {
                send(ex, 500, "application/json; charset=utf-8", Json.write(no("Server error: " + t)).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) { /* the client went away */ }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private Map<String, Object> dispatch(Req r) {
        switch (r.call) {
            case "api/login": return login(r);
            case "api/userResidences": return userResidences(r);
            case "api/update-fcm-token": return updateFcmToken(r);
            case "api/uploadUserImage": return uploadUserImage(r);
            case "api/propertyInfo": return propertyInfo(r);
            case "api/floorplans": return floorplans(r);
            case "api/getCategory": return getCategory(r);
            case "web/reportDefect": return reportDefect(r);
            case "api/movingInAdd": return movingAdd(r, 2);
            case "api/movingOutAdd": return movingAdd(r, 3);
            case "api/facilities": return facilitiesCall(r);
            case "api/facilityTimes": return facilityTimes(r);
            case "api/facilityBookingAdd": return facilityBookingAdd(r);
            case "api/vpAdd": return submit(r, 5, (u, p) -> dateTime(r, "targetdatetime"));
            case "api/selfVPTimeSlots": return selfVPTimeSlots(r);
            case "api/selfVPAdd": return selfVPAdd(r);
            case "api/accessCardAdd": return accessCardAdd(r);
            case "api/renovationAdd": return renovationAdd(r);
            case "api/registerVisitor": return registerVisitor(r);
            case "api/getVisitorTags": return getVisitorTags(r);
            case "api/phoneNumbersForUnitNo": return phoneNumbersForUnitNo(r);
            case "api/checkInVisitor": return checkInVisitor(r);
            case "api/findVisitorByPasscode": return findVisitorByPasscode(r);
            case "api/setVisitorStatus": return setVisitorStatus(r);
            case "api/feedbackAdd": return submit(r, 11, (u, p) -> need(r, "message"));
            case "api/supplierTicketAdd": return submit(r, 9, (u, p) -> { need(r, "supplierid"); dateTime(r, "servicedatetime"); });
            case "api/bookingTimeSlots": return bookingTimeSlots(r);
            case "api/bookingAdd": return bookingAdd(r);
            case "api/changeStatus": return changeStatus(r);
            case "api/addComment": return addComment(r);
            case "api/removeForm": return removeForm(r);
            case "api/getBillingInfo": return getBillingInfo(r);
            case "api/billingUploadReceipt": return billingUploadReceipt(r);
            case "api/getBillingPaymentURL": return getBillingPaymentURL(r);
            case "api/attachments": return attachments(r);
            case "api/sendUnitNoSummaryEmail": return sendUnitNoSummaryEmail(r);
            default: throw new Fail("Unknown call " + r.call);
        }
    }

    // ----------------------------------------------------------------------------- helpers ---

    private static Map<String, Object> ok(String message, Object... kv) {
        Map<String, Object> m = Json.obj("success", "Y", "message", message);
        m.putAll(Json.obj(kv));
        return m;
    }

    private static Map<String, Object> no(String message) {
        return Json.obj("success", "N", "message", message);
    }

    private static String need(Req r, String name) {
        if (r.blank(name)) throw new Fail(name + " is required");
        return r.get(name);
    }

    private User findUser(String name) {
        if (name == null) return null;
        for (User u : users.values()) if (u.username.equalsIgnoreCase(name.trim())) return u;
        return null;
    }

    private String newToken(User u) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        tokens.put(sb.toString(), u.username);
        return sb.toString();
    }

    /** The caller, from "token" (and "username" when sent). */
    private User auth(Req r) {
        if (r.blank("token")) throw new Fail("token is required. Please log in again.");
        User u = users.get(tokens.get(r.get("token")));
        if (u == null) throw new Fail("Invalid or expired token. Please log in again.");
        if (!r.blank("username") && !u.username.equalsIgnoreCase(r.get("username")))
            throw new Fail("The token does not belong to " + r.get("username") + ". Please log in again.");
        return u;
    }

    /** Checks a token only when one was sent (calls the app sends without one). */
    private void authIfSent(Req r) {
        if (!r.blank("token")) auth(r);
    }

    private Property property(String pid) {
        Property p = properties.get(pid);
        if (p == null) throw new Fail("Unknown property " + pid);
        return p;
    }

    /** The property named by "propertyid", which the user must live in or work for. */
    private Property access(User u, Req r) {
        Property p = property(need(r, "propertyid"));
        if (!u.propertyIds().contains(p.id)) throw new Fail("You have no access to " + p.name);
        return p;
    }

    private static boolean staff(User u, String pid) {
        return u.staffOf.contains(pid);
    }

    private static boolean manages(User u, String pid) {
        return staff(u, pid) && (u.admin || u.manager);
    }

    private void mustGuard(User u, Property p) {
        if (!staff(u, p.id)) throw new Fail("Only guards and the management office of " + p.name + " can do this");
    }

    private static String unitMissing(Property p, String unitno) {
        return "The unit no. \"" + unitno + "\" does not exist in " + p.name + ".";
    }

    /** "unitno", an existing unit of p, which a resident must live in. */
    private String unit(User u, Property p, Req r) {
        String unitno = need(r, "unitno");
        if (!p.units.contains(unitno)) throw new Fail(unitMissing(p, unitno));
        if (!staff(u, p.id) && !u.owns(p.id, unitno))
            throw new Fail("You are not registered as a resident of unit " + unitno + " in " + p.name);
        return unitno;
    }

    /** A required "yyyy-MM-dd HH:mm" field. */
    private static void dateTime(Req r, String name) {
        String v = need(r, name);
        try { LocalDateTime.parse(v, DATE_TIME); } catch (Exception e) { throw new Fail(name + " must look like 2025-01-31 14:30, not \"" + v + "\""); }
    }

    /** A required "yyyy-MM-dd" field. */
    private static LocalDate date(Req r, String name) {
        String v = need(r, name);
        try { return LocalDate.parse(v); } catch (Exception e) { throw new Fail(name + " must look like 2025-01-31, not \"" + v + "\""); }
    }

    /** The settings row of a form type: {message, tncmessage, tnccheckbox, needspayment}. */
    private static String[] settingRow(Property p, int formType) {
        String[] s = p.settings.get(formType);
        return s != null ? s : p.settings.get(0);
    }

    private static void needImageIfPaying(Req r, Property p, int formType) {
        if ("1".equals(settingRow(p, formType)[3]) && r.files.isEmpty())
            throw new Fail("Please attach the proof of payment (image is required)");
    }

    private void storeFile(Form.Attachment a) {
        a.key = "f" + (nextFile++);
        files.put(a.key, a);
    }

    private Form.Attachment seedFile(String key, String part, String filename) {
        Form.Attachment a = new Form.Attachment();
        a.part = part; a.filename = filename; a.contentType = "image/png"; a.bytes = PNG; a.key = key;
        files.put(key, a);
        return a;
    }

    private static String url(Req r, Form.Attachment a) {
        return r.base + a.path();
    }

    /** A new form from the request: every text field and file part as received. */
    private Form newForm(int type, String status, User u, Property p, String unitno, Req r) {
        Form f = new Form();
        f.id = String.valueOf(nextId++);
        f.formType = type;
        f.status = status;
        f.username = u == null ? null : u.username;
        f.propertyId = p.id;
        f.unitNo = unitno;
        for (Map.Entry<String, List<String>> e : r.fields.entrySet()) f.fields.put(e.getKey(), new ArrayList<>(e.getValue()));
        for (Form.Attachment a : r.files) { storeFile(a); f.attachments.add(a); }
        forms.add(f);
        return f;
    }

    private static String formName(int type) {
        return type >= 1 && type < FORM_NAMES.length ? FORM_NAMES[type] : "Booking";
    }

    private Map<String, Object> submitted(Form f, String extra) {
        return ok(formName(f.formType) + " submitted (ref. no. " + f.id + ")." + (extra == null ? "" : " " + extra),
                "id", f.id, "status", f.status);
    }

    /** A live form by id; a "type" sent with it must match its form type. */
    private Form liveForm(Req r, String idField) {
        String id = need(r, idField);
        for (Form f : forms) {
            if (f.id.equals(id) && !f.removed) {
                String t = r.get("type");
                if (t != null && t.matches("\\d+") && Integer.parseInt(t) != f.formType) break;
                return f;
            }
        }
        throw new Fail("Form " + id + " not found");
    }

    /** The resident of the form's unit, its submitter, or staff of its property. */
    private static void mustSee(User u, Form f) {
        if (staff(u, f.propertyId) || u.username.equals(f.username) || u.owns(f.propertyId, f.unitNo)) return;
        throw new Fail("You have no access to form " + f.id);
    }

    private static String hourLabel(int h) {
        int h12 = h % 12 == 0 ? 12 : h % 12;
        return String.format("%02d:00 %s", h12, h < 12 || h == 24 ? "AM" : "PM");
    }

    // ------------------------------------------------------------------- account and home ---

    private Map<String, Object> login(Req r) {
        String name = r.blank("username") ? r.get("email") : r.get("username");
        if (name == null || name.isEmpty()) throw new Fail("username is required");
        String password = r.fields.containsKey("password") ? r.fields.get("password").get(0) : "";
        if (password.isEmpty()) throw new Fail("password is required");
        User u = findUser(name);
        if (u == null || !u.password.equals(password)) throw new Fail("Invalid email or password");
        List<Map<String, Object>> ps = new ArrayList<>();
        for (String pid : u.propertyIds())
            ps.add(Json.obj("propertyid", pid, "condocode", properties.get(pid).code, "name", properties.get(pid).name));
        Map<String, Object> m = ok("Welcome, " + u.fullname, "token", newToken(u), "username", u.username,
                "email", u.username, "fullname", u.fullname, "phone", u.phone,
                "img", u.imgPath.isEmpty() ? "" : r.base + u.imgPath,
                "isadmin", u.admin ? "1" : "0", "ismanager", u.manager ? "1" : "0", "isguard", u.guard ? "1" : "0");
        m.put(u.admin ? "properties" : "residences", ps);
        return m;
    }

    private Map<String, Object> userResidences(Req r) {
        User u = auth(r);
        Property p = access(u, r);
        List<Map<String, Object>> residences = new ArrayList<>();
        for (String[] un : u.units)
            if (un[0].equals(p.id)) residences.add(Json.obj("unitno", un[1], "propertyid", p.id, "condocode", p.code, "name", p.name));
        boolean st = staff(u, p.id);
        return ok("OK", "isadmin", st && u.admin ? "1" : "0", "ismanager", st && u.manager ? "1" : "0",
                "isguard", st && u.guard ? "1" : "0", "residences", residences, "allunitnos", p.units,
                "settings", Json.obj("walkinvisitortypes", p.walkin));
    }

    private Map<String, Object> updateFcmToken(Req r) {
        String username = need(r, "username");
        User u = findUser(username);
        if (u == null) throw new Fail("Unknown user " + username);
        fcmTokens.put(u.username, need(r, "token"));
        return ok("Push token updated");
    }

    private Map<String, Object> uploadUserImage(Req r) {
        User u = auth(r);
        Form.Attachment a = r.files.stream().filter(f -> f.part.equals("photo")).findFirst().orElse(r.files.isEmpty() ? null : r.files.get(0));
        if (a == null || a.bytes.length == 0) throw new Fail("photo is required");
        storeFile(a);
        u.imgPath = a.path();
        return ok("Profile picture updated", "img", r.base + u.imgPath);
    }

    private Map<String, Object> propertyInfo(Req r) {
        User u = auth(r);
        Property p = access(u, r);
        String ft = need(r, "formtype");
        if (!ft.matches("\\d+")) throw new Fail("formtype must be a number");
        int type = Integer.parseInt(ft);
        String[] s = settingRow(p, type);
        Map<String, Object> settings = Json.obj("message", s[0], "tncmessage", s[1], "tnccheckbox", s[2],
                "needspayment", s[3],
                "reasons", type == 6 ? p.reasons : Collections.emptyList(),
                "maxquantity", type == 6 ? p.maxQuantity : "0",
                "renovationtypes", type == 7 ? p.renovationTypes : Collections.emptyList(),
                "visitortypes", type == 8 ? p.visitorTypes : Collections.emptyList(),
                "walkinvisitortypes", p.walkin);
        return ok("OK", "propertyid", p.id, "name", p.name, "condocode", p.code, "formtype", ft,
                "bankaccountinfo", p.bank, "settings", settings);
    }

    // ---------------------------------------------------------------------- report defect ---

    private static List<String[]> floorPlanRows(Property p, String unitno) {
        String id = p.id + "-" + unitno.replaceAll("[^A-Za-z0-9]", "");
        String level = unitno.contains("-") ? unitno.substring(0, unitno.lastIndexOf('-')) : unitno;
        return Arrays.asList(new String[]{id + "-1", "Unit " + unitno + " layout"},
                new String[]{id + "-2", "Corridor, level " + level});
    }

    private Map<String, Object> floorplans(Req r) {
        User u = auth(r);
        Property p = access(u, r);
        String unitno = unit(u, p, r);
        List<Map<String, Object>> out = new ArrayList<>();
        for (String[] fp : floorPlanRows(p, unitno))
            out.add(Json.obj("floorplanid", fp[0], "url", r.base + "/web/floorplan?floorplanid=" + fp[0], "label", fp[1]));
        return ok("OK", "floorplans", out);
    }

    private Map<String, Object> getCategory(Req r) {
        authIfSent(r);
        Property p = property(need(r, "propertyid"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : p.categories.entrySet())
            out.add(Json.obj("maincategory", e.getKey(), "subcategory", e.getValue()));
        return ok("OK", "category", out);
    }

    private Map<String, Object> reportDefect(Req r) {
        return submit(r, 1, (u, p) -> {
            String unitno = r.get("unitno"), fp = need(r, "floorplanid");
            boolean planOk = false;
            for (String[] row : floorPlanRows(p, unitno)) planOk |= row[0].equals(fp);
            if (!planOk) throw new Fail("Floor plan " + fp + " is not a floor plan of unit " + unitno);
            String cat = need(r, "category"), sub = need(r, "sub_category");
            if (!p.categories.containsKey(cat)) throw new Fail("Unknown defect category " + cat);
            if (!p.categories.get(cat).contains(sub)) throw new Fail("Unknown sub category " + sub + " of " + cat);
            if (r.blank("lat") || r.blank("lng")) throw new Fail("Please mark the defect location on the floor plan (lat and lng are required)");
        });
    }

    // -------------------------------------------------------------- simple resident forms ---

    /** The checks of one form call, run after token, property and unit are checked. */
    interface Checks {
        void run(User u, Property p);
    }

    /** Stores a form after auth, access, unit, the call's own checks and the payment rule. */
    private Map<String, Object> submit(Req r, int type, Checks checks) {
        User u = auth(r);
        Property p = access(u, r);
        String unitno = unit(u, p, r);
        checks.run(u, p);
        if (r.files.size() > 6) throw new Fail("At most 6 images can be attached");
        needImageIfPaying(r, p, type);
        return submitted(newForm(type, "Open", u, p, unitno, r), null);
    }

    private Map<String, Object> movingAdd(Req r, int type) {
        return submit(r, type, (u, p) -> dateTime(r, r.blank("movingindatetime") && !r.blank("movingdatetime") ? "movingdatetime" : "movingindatetime"));
    }

    private Map<String, Object> accessCardAdd(Req r) {
        return submit(r, 6, (u, p) -> {
            if (!p.reasons.isEmpty()) need(r, "reason");
            String q = need(r, "quantity");
            int max = Integer.parseInt(p.maxQuantity);
            if (!q.matches("\\d+") || Integer.parseInt(q) < 1 || Integer.parseInt(q) > max)
                throw new Fail("quantity must be between 1 and " + max);
        });
    }

    private Map<String, Object> renovationAdd(Req r) {
        return submit(r, 7, (u, p) -> {
            LocalDate start = date(r, "startdate"), end = date(r, "enddate");
            if (end.isBefore(start)) throw new Fail("enddate must not be before startdate");
            List<String> types = new ArrayList<>(r.all("renovationtypes[]"));
            if (types.isEmpty() && !r.blank("renovationtype")) types.add(r.get("renovationtype"));
            if (types.isEmpty()) throw new Fail("renovationtypes[] is required: choose at least one renovation type");
            for (String t : types) if (!p.renovationTypes.contains(t)) throw new Fail("Unknown renovation type " + t);
        });
    }

    // ------------------------------------------------------------------ facility booking ---

    private Map<String, Object> facilitiesCall(Req r) {
        User u = auth(r);
        Property p = access(u, r);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Facility f : facilities.values())
            if (f.propertyId.equals(p.id))
                out.add(Json.obj("facilityid", f.id, "name", f.name, "image", r.base + "/files/facility-" + f.id + "/facility.png",
                        "needspayment", f.needsPayment, "opentime", hourLabel(f.open), "closetime", hourLabel(f.close)));
        return ok("OK", "results", out);
    }

    private Facility facility(String id) {
        Facility f = facilities.get(id);
        if (f == null) throw new Fail("Facility " + id + " not found");
        return f;
    }

    /** Hours [h, h+1) of a facility already booked on a date, from the stored bookings. */
    private boolean[] bookedHours(Facility fac, String date) {
        boolean[] booked = new boolean[25];
        for (Form f : forms) {
            if (f.removed || f.formType != 4 || !fac.id.equals(f.field("facilityid")) || !date.equals(f.field("selecteddate"))) continue;
            if ("Cancelled".equalsIgnoreCase(f.status) || "Rejected".equalsIgnoreCase(f.status)) continue;
            int s = hourOf(fac, f.field("starttime"), false), e = hourOf(fac, f.field("endtime"), true);
            for (int h = s; h >= 0 && h < e; h++) booked[h] = true;
        }
        return booked;
    }

    /** The hour of a slot label ("10:00 AM"), or -1 when it is no start (end) time of the facility. */
    private static int hourOf(Facility fac, String label, boolean end) {
        if (label == null) return -1;
        for (int h = end ? fac.open + 1 : fac.open; h <= (end ? fac.close : fac.close - 1); h++)
            if (hourLabel(h).equalsIgnoreCase(label.trim())) return h;
        return -1;
    }

    private Map<String, Object> facilityTimes(Req r) {
        authIfSent(r);
        Facility fac = facility(need(r, "facilityid"));
        String day = date(r, "yyyymmdd").toString();
        boolean[] booked = bookedHours(fac, day);
        List<Map<String, Object>> starts = new ArrayList<>(), ends = new ArrayList<>();
        for (int h = fac.open; h < fac.close; h++) starts.add(Json.obj("time", hourLabel(h), "available", booked[h] ? "N" : "Y"));
        for (int h = fac.open + 1; h <= fac.close; h++) ends.add(Json.obj("time", hourLabel(h), "available", booked[h - 1] ? "N" : "Y"));
        return ok("OK", "facilityid", fac.id, "date", day, "starttimes", starts, "endtimes", ends);
    }

    private Map<String, Object> facilityBookingAdd(Req r) {
        return submit(r, 4, (u, p) -> {
            Facility fac = facility(need(r, "facilityid"));
            if (!fac.propertyId.equals(p.id)) throw new Fail("Facility " + fac.id + " is not in " + p.name);
            String day = date(r, "selecteddate").toString(), st = need(r, "starttime"), et = need(r, "endtime");
            int s = hourOf(fac, st, false), e = hourOf(fac, et, true);
            if (s < 0) throw new Fail("Invalid start time " + st + " for " + fac.name);
            if (e < 0) throw new Fail("Invalid end time " + et + " for " + fac.name);
            if (e <= s) throw new Fail("The end time must be after the start time");
            boolean[] booked = bookedHours(fac, day);
            for (int h = s; h < e; h++) if (booked[h]) throw new Fail(fac.name + " is already booked at " + hourLabel(h) + " on " + day);
            if ("1".equals(fac.needsPayment) && r.files.isEmpty()) throw new Fail("Please attach the proof of payment (image is required)");
        });
    }

    // ------------------------------------------------------------- key collection, booking ---

    private List<String> freeSelfVpSlots(Property p, LocalDate day) {
        List<String> free = new ArrayList<>();
        if (day.getDayOfWeek() == DayOfWeek.SUNDAY) return free;
        for (String slot : p.selfVpSlots) {
            boolean taken = false;
            for (Form f : forms)
                taken |= !f.removed && f.formType == 12 && f.propertyId.equals(p.id)
                        && (day + " " + slot).equalsIgnoreCase(String.valueOf(f.field("targetdatetime")).trim());
            if (!taken) free.add(slot);
        }
        return free;
    }

    private Map<String, Object> selfVPTimeSlots(Req r) {
        authIfSent(r);
        Property p = property(need(r, "propertyid"));
        LocalDate day = date(r, "yyyymmdd");
        List<String> free = freeSelfVpSlots(p, day);
        return ok(free.isEmpty() ? "No time slots available on " + day : "OK", "times", free);
    }

    /** "targetdatetime" split into {day, slot label}: "2025-01-31 10:00 AM". */
    private static Object[] daySlot(Req r) {
        String t = need(r, "targetdatetime");
        int sp = t.indexOf(' ');
        try {
            return new Object[]{LocalDate.parse(sp < 0 ? t : t.substring(0, sp)), sp < 0 ? "" : t.substring(sp + 1).trim()};
        } catch (Exception e) {
            throw new Fail("targetdatetime must look like 2025-01-31 10:00 AM, not \"" + t + "\"");
        }
    }

    private Map<String, Object> selfVPAdd(Req r) {
        return submit(r, 12, (u, p) -> {
            Object[] ds = daySlot(r);
            boolean free = false;
            for (String s : freeSelfVpSlots(p, (LocalDate) ds[0])) free |= s.equalsIgnoreCase((String) ds[1]);
            if (!free) throw new Fail("The time slot " + ds[1] + " on " + ds[0] + " is not available");
        });
    }

    private int seatsLeft(Property p, int formType, LocalDate day, String slot) {
        int left = p.bookingSlots.get(slot);
        for (Form f : forms) {
            if (f.removed || f.formType != formType || !f.propertyId.equals(p.id) || f.field("seats") == null) continue;
            if (!(day + " " + slot).equalsIgnoreCase(String.valueOf(f.field("targetdatetime")).trim())) continue;
            try { left -= Integer.parseInt(f.field("seats").trim()); } catch (NumberFormatException ignored) { }
        }
        return Math.max(left, 0);
    }

    private static int formType(Req r) {
        String ft = need(r, "formtype");
        if (!ft.matches("\\d+")) throw new Fail("formtype must be a number");
        return Integer.parseInt(ft);
    }

    private Map<String, Object> bookingTimeSlots(Req r) {
        authIfSent(r);
        Property p = property(need(r, "propertyid"));
        LocalDate day = date(r, "yyyymmdd");
        int ft = formType(r);
        List<Map<String, Object>> out = new ArrayList<>();
        for (String slot : p.bookingSlots.keySet()) out.add(Json.obj("time", slot, "seatsLeft", String.valueOf(seatsLeft(p, ft, day, slot))));
        return ok("OK", "timeslots", out);
    }

    private Map<String, Object> bookingAdd(Req r) {
        int ft = formType(r);
        return submit(r, ft, (u, p) -> {
            Object[] ds = daySlot(r);
            if (!p.bookingSlots.containsKey((String) ds[1])) throw new Fail("There is no time slot " + ds[1]);
            String seats = need(r, "seats");
            if (!seats.matches("\\d+") || Integer.parseInt(seats) < 1) throw new Fail("seats must be a number of 1 or more");
            int left = seatsLeft(p, ft, (LocalDate) ds[0], (String) ds[1]);
            if (Integer.parseInt(seats) > left) throw new Fail("Only " + left + " seat(s) left at " + ds[1] + " on " + ds[0]);
        });
    }

    // ----------------------------------------------------------------------------- visitors ---

    private Set<String> tagsInUse(Property p) {
        Set<String> used = new LinkedHashSet<>();
        for (Form f : forms)
            if (!f.removed && f.formType == 8 && f.propertyId.equals(p.id) && "Checked In".equals(f.status)
                    && f.field("visitortag") != null && !"No Tag".equals(f.field("visitortag")))
                used.add(f.field("visitortag"));
        return used;
    }

    private Map<String, Object> registerVisitor(Req r) {
        User u = auth(r);
        Property p = access(u, r);
        String unitno = unit(u, p, r);
        need(r, "visitorname");
        dateTime(r, "targetdatetime");
        String passcode = null;
        while (passcode == null || passcodeUsed(passcode)) passcode = String.format("%06d", random.nextInt(1_000_000));
        Form f = newForm(8, "Registered", u, p, unitno, r);
        f.passcode = passcode;
        Map<String, Object> m = submitted(f, "Passcode for " + r.get("visitorname") + ": " + passcode);
        m.put("passcode", passcode);
        return m;
    }

    private boolean passcodeUsed(String code) {
        return forms.stream().anyMatch(f -> code.equals(f.passcode));
    }

    private Map<String, Object> getVisitorTags(Req r) {
        User u = auth(r);
        Property p = access(u, r);
        mustGuard(u, p);
        List<String> tags = new ArrayList<>(p.tags);
        if ("1".equals(r.get("notinuse"))) tags.removeAll(tagsInUse(p));
        return ok("OK", "tags", tags);
    }

    private Map<String, Object> phoneNumbersForUnitNo(Req r) {
        User u = auth(r);
        Property p = access(u, r);
        mustGuard(u, p);
        String unitno = need(r, "unitno");
        if (!p.units.contains(unitno)) throw new Fail(unitMissing(p, unitno));
        return ok("OK", "unitno", unitno, "phonenumbers", p.phones.getOrDefault(unitno, Collections.emptyList()));
    }

    private Map<String, Object> checkInVisitor(Req r) {
        User u = auth(r);
        Property p = access(u, r);
        mustGuard(u, p);
        String unitno = unit(u, p, r);
        String tag = need(r, "visitortag");
        if (!"No Tag".equals(tag)) {
            if (!p.tags.contains(tag)) throw new Fail("Unknown visitor tag " + tag);
            if (tagsInUse(p).contains(tag)) throw new Fail("Visitor tag " + tag + " is already in use");
        }
        if (!r.blank("id")) {
            Form f = liveForm(r, "id");
            if (f.formType != 8 || !f.propertyId.equals(p.id)) throw new Fail("Visitor " + r.get("id") + " not found");
            if (!"Registered".equals(f.status)) throw new Fail("Visitor has already been checked in/out (" + f.status + ")");
            for (Map.Entry<String, List<String>> e : r.fields.entrySet()) {
                if (Arrays.asList("id", "targetdatetime", "username", "token").contains(e.getKey())) continue;
                f.fields.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
            if (!r.blank("targetdatetime")) f.put("checkindatetime", r.get("targetdatetime"));
            for (Form.Attachment a : r.files) { storeFile(a); f.attachments.add(a); }
            f.status = "Checked In";
            return ok(f.field("visitorname") + " checked in.", "id", f.id, "status", f.status);
        }
        need(r, "visitorname");
        Form f = newForm(8, "Checked In", u, p, unitno, r);
        if (!r.blank("targetdatetime")) f.put("checkindatetime", r.get("targetdatetime"));
        return ok(r.get("visitorname") + " checked in.", "id", f.id, "status", f.status);
    }

    private static Map<String, Object> visitorJson(Form f) {
        String when = f.field("targetdatetime"), display = when;
        try { display = LocalDateTime.parse(when, DATE_TIME).format(DISPLAY); } catch (Exception ignored) { }
        return Json.obj("visitorid", f.id, "passcode", f.passcode, "propertyid", f.propertyId, "unitno", f.unitNo,
                "visitorname", f.field("visitorname"), "visitortype", f.field("visitortype"), "phone", f.field("phone"),
                "carnumber", f.field("carnumber"), "targetdatetime", when, "visitdatetimedisplay", display, "status", f.status);
    }

    private Map<String, Object> findVisitorByPasscode(Req r) {
        User u = auth(r);
        Property p = access(u, r);
        mustGuard(u, p);
        String passcode = need(r, "passcode");
        for (Form f : forms)
            if (!f.removed && f.formType == 8 && passcode.equals(f.passcode) && f.propertyId.equals(p.id))
                return ok("Visitor found", "visitor", visitorJson(f));
        throw new Fail("No visitor found for passcode " + passcode);
    }

    private Map<String, Object> setVisitorStatus(Req r) {
        User u = auth(r);
        Form f = liveForm(r, "id");
        if (f.formType != 8) throw new Fail("Visitor " + f.id + " not found");
        mustGuard(u, property(f.propertyId));
        String status = need(r, "status");
        if (!Arrays.asList("Registered", "Checked In", "Checked Out").contains(status)) throw new Fail("Unknown visitor status " + status);
        if ("Checked Out".equals(status) && !"Checked In".equals(f.status))
            throw new Fail("Visitor " + f.id + " is not checked in (" + f.status + ")");
        f.status = status;
        return ok(f.field("visitorname") + ": " + status, "id", f.id, "status", status);
    }

    // --------------------------------------------------------------- tickets and billing ---

    private Map<String, Object> changeStatus(Req r) {
        User u = auth(r);
        Form f = liveForm(r, "id");
        if (!manages(u, f.propertyId)) throw new Fail("Only the management office can change the status");
        f.status = need(r, "status");
        return ok("Status changed to " + f.status, "id", f.id, "status", f.status);
    }

    private Map<String, Object> addComment(Req r) {
        User u = auth(r);
        Form f = liveForm(r, "rid");
        mustSee(u, f);
        if (r.blank("message") && r.files.isEmpty()) throw new Fail("message is required");
        f.comments.add(r.blank("message") ? "" : r.get("message"));
        for (Form.Attachment a : r.files) {
            storeFile(a);
            a.part = "comment";
            f.attachments.add(a);
        }
        return ok("Comment added", "id", f.id, "status", f.status);
    }

    private Map<String, Object> removeForm(Req r) {
        User u = auth(r);
        Form f = liveForm(r, "formid");
        if (!manages(u, f.propertyId) && !u.username.equals(f.username)) throw new Fail("You cannot delete form " + f.id);
        f.removed = true;
        return ok(formName(f.formType) + " " + f.id + " deleted", "id", f.id);
    }

    private Form billing(Req r, User u) {
        Form f = liveForm(r, "billingid");
        if (f.formType != 10) throw new Fail("Billing " + f.id + " not found");
        mustSee(u, f);
        return f;
    }

    private static boolean paid(Form f) {
        return "Paid".equalsIgnoreCase(f.status) || "Resolved".equalsIgnoreCase(f.status);
    }

    private Map<String, Object> getBillingInfo(Req r) {
        User u = auth(r);
        Form f = billing(r, u);
        Property p = property(f.propertyId);
        boolean mg = manages(u, p.id), unpaid = "Unpaid".equalsIgnoreCase(f.status) && !mg;
        String[] s = settingRow(p, 10);
        List<String> receipts = new ArrayList<>();
        for (Form.Attachment a : f.attachments) if (!"comment".equals(a.part)) receipts.add(url(r, a));
        Map<String, Object> viewer = Json.obj("isadmin", u.admin && mg ? "Y" : "N", "ismanager", u.manager && mg ? "Y" : "N",
                "istenant", "N", "commentbutton", "Y", "submitbutton", unpaid ? "Y" : "N", "attachbutton", unpaid ? "Y" : "N",
                "statusbutton", mg ? "Y" : "N", "deletebutton", mg ? "Y" : "N", "fpxbutton", unpaid ? "Y" : "N");
        Map<String, Object> bill = Json.obj("id", f.id, "propertyid", f.propertyId, "unitno", f.unitNo, "status", f.status,
                "invoiceno", f.field("invoiceno"), "description", f.field("description"), "amount", f.field("amount"),
                "duedate", f.field("duedate"), "receipts", receipts,
                "webviewurl", r.base + "/web/viewBilling?formid=" + f.id + "&type=10",
                "webcommentsurl", r.base + "/web/billingComments?formid=" + f.id + "&type=10");
        return ok("OK", "settings", Json.obj("message", s[0], "tncmessage", s[1], "tnccheckbox", s[2]),
                "viewer", viewer, "billing", bill);
    }

    private Map<String, Object> billingUploadReceipt(Req r) {
        User u = auth(r);
        Form f = billing(r, u);
        if (r.files.isEmpty()) throw new Fail("image is required: please attach the receipt");
        if (paid(f)) throw new Fail("Billing " + f.field("invoiceno") + " is already paid");
        for (Form.Attachment a : r.files) { storeFile(a); f.attachments.add(a); }
        f.status = "In-Progress";
        return ok("Receipt uploaded. The management office will verify your payment.", "id", f.id, "status", f.status);
    }

    private Map<String, Object> getBillingPaymentURL(Req r) {
        User u = auth(r);
        Form f = billing(r, u);
        if (paid(f)) return ok("OK", "paymentnotneededmessage", "Billing " + f.field("invoiceno") + " is already paid.");
        return ok("OK", "paymentnotneededmessage", "", "billplzurl",
                r.base + "/web/payBilling?billingid=" + f.id + "&amount=" + f.field("amount"));
    }

    private Map<String, Object> attachments(Req r) {
        User u = auth(r);
        String idField = null;
        for (String k : new String[]{"formid", "id", "rid", "billingid"}) if (idField == null && !r.blank(k)) idField = k;
        Form f = liveForm(r, idField == null ? "formid" : idField);
        mustSee(u, f);
        List<String> urls = new ArrayList<>();
        for (Form.Attachment a : f.attachments) urls.add(url(r, a));
        String index = r.blank("index") ? "0" : r.get("index");
        if (!index.matches("\\d+") || (Integer.parseInt(index) >= urls.size() && !urls.isEmpty())) index = "0";
        return ok(urls.isEmpty() ? "No attachments" : "OK", "attachments", urls, "index", index);
    }

    private Map<String, Object> sendUnitNoSummaryEmail(Req r) {
        authIfSent(r);
        String email = need(r, "email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Please enter a valid email address");
        if (!r.blank("propertyid") && !r.blank("unitno")) {
            Property p = property(r.get("propertyid"));
            if (!p.units.contains(r.get("unitno"))) throw new Fail(unitMissing(p, r.get("unitno")));
        }
        return ok("The unit summary" + (r.blank("unitno") ? "" : " of " + r.get("unitno")) + " has been sent to " + email + ".");
    }

    // -------------------------------------------------------------------------------- seed ---

    /** A user; each place is "propertyid:unitno" (a resident's unit) or "propertyid" (staff). */
    private User user(String email, String password, String fullname, String phone, String role, String... places) {
        User u = new User();
        u.username = email; u.password = password; u.fullname = fullname; u.phone = phone;
        u.admin = role.equals("admin"); u.manager = role.equals("manager"); u.guard = role.equals("guard");
        for (String pl : places) if (pl.contains(":")) u.units.add(pl.split(":", 2)); else u.staffOf.add(pl);
        users.put(email, u);
        return u;
    }

    private static List<String> list(String... s) {
        return new ArrayList<>(Arrays.asList(s));
    }

    private void facility(String id, String pid, String name, String needsPayment, int open, int close) {
        Facility f = new Facility();
        f.id = id; f.propertyId = pid; f.name = name; f.needsPayment = needsPayment; f.open = open; f.close = close;
        facilities.put(id, f);
        seedFile("facility-" + id, "image", "facility.png");
    }

    private Form seedForm(String id, int type, String status, String username, String pid, String unitno, String... kv) {
        Form f = new Form();
        f.id = id; f.formType = type; f.status = status; f.username = username; f.propertyId = pid; f.unitNo = unitno;
        f.put("username", username); f.put("propertyid", pid); f.put("unitno", unitno);
        for (int i = 0; i + 1 < kv.length; i += 2) f.put(kv[i], kv[i + 1]);
        forms.add(f);
        return f;
    }

    private void seed() {
        Property p1 = new Property();
        p1.id = "101"; p1.code = "SUNV"; p1.name = "Sunrise Vista";
        p1.bank = "Sunrise Vista Management Corporation, Maybank 5140-1234-5678";
        p1.units = list("03-10", "05-01", "07-02", "08-08", "12-03");
        p1.tags = list("T01", "T02", "T03", "T04", "T05", "T06");
        p1.walkin = list("Delivery", "Contractor", "Drop Off", "Regular Visitor");
        p1.visitorTypes = list("Regular Visitor", "Overnight Visitor", "Contractor", "Event");
        p1.reasons = list("New resident", "Lost card", "Additional card", "Damaged card");
        p1.maxQuantity = "3";
        p1.renovationTypes = list("Painting", "Flooring", "Plumbing", "Electrical", "Carpentry", "Air-conditioning");
        p1.selfVpSlots = list("10:00 AM", "11:00 AM", "02:00 PM", "03:00 PM", "04:00 PM");
        p1.bookingSlots.put("09:00 AM", 10); p1.bookingSlots.put("11:00 AM", 10);
        p1.bookingSlots.put("02:00 PM", 6); p1.bookingSlots.put("04:00 PM", 4);
        p1.phones.put("03-10", list("0163334444")); p1.phones.put("05-01", list("0122220002", "0135556666"));
        p1.phones.put("07-02", list("0122220002")); p1.phones.put("08-08", list()); p1.phones.put("12-03", list("0121110001"));
        p1.categories.put("Plumbing", list("Leaking pipe", "Clogged drain", "Low water pressure"));
        p1.categories.put("Electrical", list("Power trip", "Faulty socket", "Lighting"));
        p1.categories.put("Doors & Windows", list("Door lock", "Window hinge", "Sliding door"));
        p1.categories.put("Common Area", list());
        String[][] s1 = {
                {"Choose a booking time slot and the number of seats.", "I agree to the booking terms", "0", "0"},
                {"Mark the defect location on the floor plan, then describe it.", "I confirm the defect is in my unit or a common area", "1", "0"},
                {"Moving in is allowed 9am-6pm, Monday to Saturday. A refundable deposit of RM300 applies.", "I agree to the moving in rules", "1", "1"},
                {"Moving out is allowed 9am-6pm, Monday to Saturday.", "I agree to the moving out rules", "0", "0"},
                {"Facility bookings are confirmed by the management office.", "I agree to the facility rules", "1", "0"},
                {"VP inspections are held on weekdays. An inspection fee of RM100 applies.", "I agree to the VP terms", "1", "1"},
                {"Replacement cards cost RM50 each.", "I agree to the access card terms", "1", "0"},
                {"Renovation works are allowed 9am-5pm on weekdays.", "I agree to the renovation guidelines", "1", "0"},
                {"Visitors show their passcode at the guardhouse.", "I will accompany my visitors", "0", "0"},
                {"Suppliers are independent of the management office.", "I agree to the supplier terms", "1", "0"},
                {"Pay by the due date to avoid late charges.", "I confirm the payment details are correct", "1", "0"},
                {"The management office replies within 2 working days.", "", "0", "0"},
                {"Bring your IC for the key collection.", "I agree to the key collection terms", "1", "0"}};
        for (int i = 0; i < s1.length; i++) p1.settings.put(i, s1[i]);
        properties.put(p1.id, p1);

        Property p2 = new Property();
        p2.id = "202"; p2.code = "HRB"; p2.name = "Harbour Residences";
        p2.bank = "Harbour Residences JMB, CIMB 8001-2233-4455";
        p2.units = list("A-1-1", "A-2-3", "B-5-6");
        p2.tags = list("H01", "H02", "H03");
        p2.walkin = list("Delivery", "Regular Visitor");
        p2.visitorTypes = list("Regular Visitor", "Contractor");
        p2.reasons = list("New resident", "Lost card");
        p2.maxQuantity = "2";
        p2.renovationTypes = list("Painting", "Flooring");
        p2.selfVpSlots = list("10:00 AM", "02:00 PM");
        p2.bookingSlots.put("10:00 AM", 8); p2.bookingSlots.put("03:00 PM", 8);
        p2.phones.put("A-1-1", list("0177778888"));
        p2.categories.put("Plumbing", list("Leaking pipe", "Clogged drain"));
        p2.categories.put("Lift", list("Lift breakdown", "Lift noise"));
        for (int i = 0; i <= 12; i++) p2.settings.put(i, new String[]{"Harbour Residences: " + formName(i).toLowerCase() + ".", "", "0", "0"});
        properties.put(p2.id, p2);

        facility("11", "101", "BBQ Pit", "1", 10, 22);
        facility("12", "101", "Tennis Court", "0", 7, 22);
        facility("13", "101", "Function Room", "1", 9, 23);
        facility("21", "202", "Swimming Pool Lane", "0", 6, 21);
        facility("22", "202", "Gym Studio", "0", 6, 23);

        User alice = user("alice@example.com", "alice123", "Alice Tan", "0121110001", "resident", "101:12-03");
        User bob = user("bob@example.com", "bob123", "Bob Lim", "0122220002", "resident", "101:05-01", "101:07-02");
        user("admin@example.com", "admin123", "Admin Lee", "0312345678", "admin", "101", "202");
        user("manager@example.com", "manager123", "Mandy Wong", "0312345679", "manager", "101");
        User guard = user("guard@example.com", "guard123", "Gopal Singh", "0312345680", "guard", "101");

        seedForm("1", 10, "Unpaid", alice.username, "101", "12-03", "invoiceno", "INV-101-0001",
                "description", "Maintenance fee and sinking fund, January", "amount", "120.00", "duedate", "2025-01-31");
        seedForm("2", 10, "Unpaid", bob.username, "101", "05-01", "invoiceno", "INV-101-0002",
                "description", "Maintenance fee and sinking fund, January", "amount", "250.00", "duedate", "2025-01-31");
        Form defect = seedForm("3", 1, "Open", alice.username, "101", "12-03", "category", "Plumbing",
                "sub_category", "Leaking pipe", "message", "Water leaking under the kitchen sink",
                "floorplanid", "101-1203-1", "lat", "120", "lng", "80");
        defect.attachments.add(seedFile("seed-3-1", "image", "img1.png"));
        defect.attachments.add(seedFile("seed-3-2", "image2", "img2.png"));
        Form visitor = seedForm("4", 8, "Registered", alice.username, "101", "12-03", "visitorname", "Charlie Ong",
                "visitortype", "Regular Visitor", "phone", "0129990000", "carnumber", "WXY 1234",
                "targetdatetime", "2030-01-15 14:30");
        visitor.passcode = "123456";
        seedForm("5", 8, "Checked In", guard.username, "101", "05-01", "visitorname", "Dina Rahman",
                "visitortype", "Delivery", "carnumber", "", "visitortag", "T01", "walkin", "1",
                "targetdatetime", "2030-01-15 10:00", "checkindatetime", "2030-01-15 10:00");
    }
}

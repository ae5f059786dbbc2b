package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One stored form (ticket) of the stand-in backend: what a form call received, and what later
 * calls (changeStatus, addComment, removeForm, setVisitorStatus, billingUploadReceipt, ...) did
 * to it. Tests read these through PortalBackend.forms() / form(id).
 */
public class Form {

    /** A file part as received: part name ("image", "image2", "photo", ...), file name, bytes. */
    public static class Attachment {
        public String part;
        public String filename;
        public String contentType;
        public byte[] bytes;
        /** Key under which the file is served: GET /admin/files/{key}/{filename}. */
        public String key;

        /** Path below /admin under which the file is served. */
        public String path() {
            String name = filename == null || filename.isEmpty() ? part : filename;
            return "/files/" + key + "/" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        }
    }

    public String id;
    /** App.FORM_TYPE_*: 1 defect, 2 moving in, 3 moving out, 4 facility booking, 5 VP, 6 access card,
     *  7 renovation, 8 visitor, 9 supplier ticket, 10 billing, 11 feedback, 12 self VP (key
     *  collection); a booking (api/bookingAdd) keeps the formtype it was sent with. */
    public int formType;
    public String status;
    /** The submitter (username), the property id and unit no. the form belongs to. */
    public String username;
    public String propertyId;
    public String unitNo;
    /** Every text field as received, in order; repeated fields (renovationtypes[]) keep all values. */
    public Map<String, List<String>> fields = new LinkedHashMap<>();
    /** File parts of the form, then receipts and comment images added later (part "comment"). */
    public List<Attachment> attachments = new ArrayList<>();
    /** Comment texts, oldest first. */
    public List<String> comments = new ArrayList<>();
    /** Set by api/removeForm; removed forms stay in forms() but no call finds them any more. */
    public boolean removed;
    /** Visitors (type 8) registered with api/registerVisitor: the passcode given to the visitor. */
    public String passcode;

    /** First value of a field, or null. */
    public String field(String name) {
        List<String> v = fields.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    void put(String name, String value) {
        fields.put(name, new ArrayList<>(List.of(value)));
    }

    @Override
    public String toString() {
        return "Form{id=" + id + ", type=" + formType + ", status=" + status + ", unit=" + unitNo
                + ", fields=" + fields.keySet() + ", attachments=" + attachments.size()
                + ", comments=" + comments.size() + (removed ? ", removed" : "") + "}";
    }
}

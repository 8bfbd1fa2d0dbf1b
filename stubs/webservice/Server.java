// Replacement for the app's SOAP 1.1 back-end /Service.asmx (ns http://www.webservice.example/), written for this project from the app's calls (not the real service).
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.tukaani.xz.LZMAInputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One handler for /Service.asmx, served over HTTP and optionally HTTPS on loopback. Accounts, the
 * app version and base data come from a JSON data file; reports, photos and dictionaries are kept
 * in memory. Single values go back as untyped text, lists as child elements of the Result element.
 */
public class Server
{
    public static final String NS = "http://www.webservice.example/";
    public static final String DATA_FILE = "stubs/webservice/server-data.json";

    private static final String SOAP_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
            + "<soap:Body>";
    private static final String SOAP_TAIL = "</soap:Body></soap:Envelope>";

    // Fields the app reads as java.util.Date: they arrive in Gson's text form and go back as /Date(ms)/.
    private static final List<String> DATE_FIELDS = Arrays.asList("LocalCreatedDateTime", "ExportedDateTime",
            "CompletedDateTime", "ActionLogDate", "SignatureDate");

    // Index = GetInventoryDownload property; {ExportReport parameter, the device's own row key}.
    // 0 is the header and 8 the photo list.
    private static final String[][] TABLES = {
            null,
            {"ExportReportCategories", "ReportCategoriesID"},
            {"ExportReportSections", "ReportSectionsID"},
            {"ExportReportItemHeader", "ReportItemHeaderID"},
            {"ExportReportItem", "ReportItemID"},
            {"ExportReportSectionColumns", "ReportSectionColumnsID"},
            {"ExportReportActionLog", "ReportActionLogID"},
            {"ExportReportSignatures", "ReportSignaturesID"},
            null,
            {"ExportReportOptions", "ReportOptionsID"},
            {"ExportReportTransfer", "ReportTransferID"}};

    static class Account
    {
        int accountNo;
        String user, password, serverAddress;
        JsonArray baseData;
    }

    static class Report
    {
        int id;
        Account owner;
        JsonObject header;
        JsonArray[] tables = new JsonArray[TABLES.length];
        List<JsonObject> photos = new ArrayList<>();

        boolean isTemplate()
        {
            return header.has("IsTemplate") && header.get("IsTemplate").getAsBoolean();
        }
    }

    static class Snapshot
    {
        int id;
        long added;
        Account owner;
        JsonArray items, notes;
    }

    static class Fault extends Exception
    {
        private static final long serialVersionUID = 1L;
        final String code;

        Fault(String code, String message)
        {
            super(message);
            this.code = code;
        }
    }

    private final String appVersion;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<Integer, Report> reports = new LinkedHashMap<>();   // oldest first
    private final Map<Integer, Account> issuedIds = new HashMap<>();      // from getNewReportID
    private final List<Snapshot> dictionaries = new ArrayList<>();
    // Server ids start far above the app's local ids, which count up from 1.
    private int nextReportId = 1000000, nextPhotoId = 1, nextDictionaryId = 1;

    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;

    Server(String dataFile) throws IOException
    {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        appVersion = data.get("appVersion").getAsString();
        // The app splits the version on '.' and parses three numbers; anything else crashes it.
        if (!appVersion.matches("\\d+\\.\\d+\\.\\d+"))
            throw new IOException("appVersion must be three numbers: " + appVersion);
        for (JsonElement e : data.getAsJsonArray("accounts"))
        {
            JsonObject o = e.getAsJsonObject();
            Account a = new Account();
            a.accountNo = accounts.size() + 1;
            a.user = o.get("user").getAsString();
            a.password = o.get("password").getAsString();
            a.serverAddress = o.get("serverAddress").getAsString();
            a.baseData = o.has("baseData") ? o.getAsJsonArray("baseData") : null;
            accounts.add(a);
        }
    }

    public static Server start(int httpPort, int httpsPort, String keystorePath, String password) throws Exception
    {
        return start(httpPort, httpsPort, keystorePath, password, DATA_FILE);
    }

    /**
     * Serves /Service.asmx on 127.0.0.1: HTTP on httpPort (0 = any free port) and, when keystorePath
     * is not null, HTTPS on httpsPort with the key in that PKCS12 file.
     */
    public static Server start(int httpPort, int httpsPort, String keystorePath, String password, String dataFile) throws Exception
    {
        Server s = new Server(dataFile);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        s.executor = Executors.newCachedThreadPool();
        s.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        s.http.createContext("/", s::handle);
        s.http.setExecutor(s.executor);
        s.http.start();
        if (keystorePath != null)
        {
            try
            {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(keystorePath))
                {
                    ks.load(in, password.toCharArray());
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, password.toCharArray());
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                s.https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
                s.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                s.https.createContext("/", s::handle);
                s.https.setExecutor(s.executor);
                s.https.start();
            }
            catch (Exception e)
            {
                s.stop();
                throw e;
            }
        }
        return s;
    }

    public int getHttpPort()
    {
        return http.getAddress().getPort();
    }

    public int getHttpsPort()
    {
        return https == null ? -1 : https.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
        if (https != null)
            https.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: httpPort [httpsPort keystore.p12 password [data file]]. */
    public static void main(String[] args) throws Exception
    {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Server s = args.length >= 4
                ? start(httpPort, Integer.parseInt(args[1]), args[2], args[3], args.length > 4 ? args[4] : DATA_FILE)
                : start(httpPort, 0, null, null);
        System.out.println("Service.asmx on http://127.0.0.1:" + s.getHttpPort()
                + (s.https != null ? " and https://127.0.0.1:" + s.getHttpsPort() : ""));
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP / SOAP

    private void handle(HttpExchange ex) throws IOException
    {
        try
        {
            if (!ex.getRequestURI().getPath().equalsIgnoreCase("/Service.asmx"))
                send(ex, 404, "text/plain; charset=utf-8", "Not found");
            else if (ex.getRequestMethod().equals("GET"))
                send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Service</h1><p>SOAP 1.1 service, namespace " + NS + "</p></body></html>");
            else if (!ex.getRequestMethod().equals("POST"))
                send(ex, 405, "text/plain; charset=utf-8", "Use POST");
            else
            {
                String body;
                try
                {
                    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                    f.setNamespaceAware(true);
                    Document doc = f.newDocumentBuilder().parse(ex.getRequestBody());
                    Element call = firstChild(firstChild(doc.getDocumentElement(), "Body"), null);
                    if (call == null)
                        throw new Fault("soap:Client", "No method in the SOAP body");
                    String method = call.getLocalName();
                    if (!NS.equals(call.getNamespaceURI()))
                        throw new Fault("soap:Client", "Unknown namespace: " + call.getNamespaceURI());
                    Map<String, String> params = new HashMap<>();
                    for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
                        if (n instanceof Element)
                            params.put(n.getLocalName(), isNil((Element) n) ? null : n.getTextContent());
                    Object result;
                    synchronized (this)
                    {
                        result = call(method, params);
                    }
                    body = SOAP_HEAD + "<" + method + "Response xmlns=\"" + NS + "\"><" + method + "Result>"
                            + resultXml(result) + "</" + method + "Result></" + method + "Response>" + SOAP_TAIL;
                }
                catch (Fault e)
                {
                    send(ex, 500, "text/xml; charset=utf-8", fault(e.code, e.getMessage()));
                    return;
                }
                catch (Exception e)
                {
                    send(ex, 500, "text/xml; charset=utf-8", fault("soap:Server", e.toString()));
                    return;
                }
                send(ex, 200, "text/xml; charset=utf-8", body);
            }
        }
        finally
        {
            ex.close();
        }
    }

    private static Element firstChild(Element parent, String localName)
    {
        if (parent == null)
            return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
                return (Element) n;
        return null;
    }

    private static boolean isNil(Element e)
    {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
            String name = attrs.item(i).getLocalName();
            if (("nil".equals(name) || "null".equals(name)) && "true".equals(attrs.item(i).getNodeValue()))
                return true;
        }
        return false;
    }

    /** A String is one untyped value; a List gives one child element per entry (null = nil). */
    private static String resultXml(Object result)
    {
        if (!(result instanceof List))
            return esc(result.toString());
        StringBuilder sb = new StringBuilder();
        for (Object v : (List<?>) result)
        {
            if (v == null)
                sb.append("<string xsi:nil=\"true\"/>");
            else if (v.toString().isEmpty())
                sb.append("<string xsi:type=\"xsd:string\"></string>");
            else
                sb.append("<string>").append(esc(v.toString())).append("</string>");
        }
        return sb.toString();
    }

    private static String fault(String code, String message)
    {
        return SOAP_HEAD + "<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + esc(String.valueOf(message))
                + "</faultstring></soap:Fault>" + SOAP_TAIL;
    }

    private static String esc(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Operations

    private Object call(String method, Map<String, String> p) throws Exception
    {
        Account a = login(p.get("UN"), p.get("PW"));
        switch (method)
        {
            case "getVersion":
                return a == null ? "Login Failed" : appVersion;
            // The licence is never granted: the app takes any other word as success.
            case "ValidateLoginLicence":
                return a == null ? "Failed" : "UnApproved";
            case "ValidateLoginSubscription":
                return Arrays.asList(a == null ? "Failed" : "UnApproved", "-1");
            case "ValidateLogin":
                return a == null ? "Failed" : "OK";
            case "GetServerAddress":
                return need(a).serverAddress;
            case "obtainDate":
                need(a);
                return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
            case "getNewReportID":
                issuedIds.put(nextReportId, need(a));
                return String.valueOf(nextReportId++);
            case "ExportReport":
                return exportReport(a, p);
            case "ExportPhoto":
                return exportPhoto(a, p);
            case "GetReportHeaderData":
                return reportHeaders(need(a), p);
            case "GetInventoryDownload":
                return inventory(need(a), intParam(p, "ReportID"));
            case "GetPhoto":
                return photo(need(a), intParam(p, "ReportID"), intParam(p, "id"));
            case "BackupDictionary":
                return backupDictionary(a, p);
            case "GetDictionaryList":
                return dictionaryList(need(a));
            case "GetDictionary":
                return dictionary(need(a), intParam(p, "DictionaryID"));
            case "GetBaseData":
                return Collections.singletonList(need(a).baseData == null ? null : a.baseData.toString());
            default:
                throw new Fault("soap:Client", "Unknown method: " + method);
        }
    }

    private Account login(String user, String password)
    {
        for (Account a : accounts)
            if (a.user.equalsIgnoreCase(user) && a.password.equals(password))
                return a;
        return null;
    }

    private static Account need(Account a) throws Fault
    {
        if (a == null)
            throw new Fault("soap:Client", "Login Failed");
        return a;
    }

    private static int intParam(Map<String, String> p, String name) throws Fault
    {
        try
        {
            return Integer.parseInt(p.get(name).trim());
        }
        catch (RuntimeException e)
        {
            throw new Fault("soap:Client", "Bad " + name + ": " + p.get(name));
        }
    }

    /** Result: [0] server id, [1] dd/MM/yyyy HH:mm:ss, [2] error text ("" = stored). */
    private Object exportReport(Account a, Map<String, String> p)
    {
        if (a == null)
            return Arrays.asList("", "", "Login Failed");
        try
        {
            long now = System.currentTimeMillis();
            JsonObject header = JsonParser.parseString(p.get("ExportReportHeader")).getAsJsonObject();
            int id = header.has("ReportID") ? header.get("ReportID").getAsInt() : 0;
            Report old = reports.get(id);
            // Kept under the header's id only when this account owns it; else a new id.
            if (old != null ? old.owner != a : issuedIds.get(id) != a)
            {
                id = nextReportId++;
                old = null;
            }
            Report r = new Report();
            r.id = id;
            r.owner = a;
            r.header = header;
            if (old != null)
                r.photos = old.photos;   // the photo calls that follow replace them
            header.remove("ReportHeaderID");
            header.addProperty("ReportID", id);
            fixDates(header);
            if (!header.has("LocalCreatedDateTime"))
                header.addProperty("LocalCreatedDateTime", "/Date(" + now + ")/");
            header.addProperty("ExportedDateTime", "/Date(" + now + ")/");
            String info = p.get("ExportInfo");
            if (info != null && info.contains(":Complete:"))
                header.addProperty("CompletedDateTime", "/Date(" + now + ")/");
            for (int i = 1; i < TABLES.length; i++)
            {
                if (TABLES[i] == null)
                    continue;
                r.tables[i] = readTable(p.get(TABLES[i][0]));
                for (JsonElement row : r.tables[i])
                {
                    JsonObject o = row.getAsJsonObject();
                    o.remove(TABLES[i][1]);
                    o.addProperty("ReportID", id);
                    fixDates(o);
                }
            }
            reports.remove(id);
            reports.put(id, r);
            return Arrays.asList(String.valueOf(id), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(now)), "");
        }
        catch (Exception e)
        {
            return Arrays.asList("", "", "Export failed: " + e);
        }
    }

    /** A JSON array, or (PUWER tables) Base64 of LZMA-alone of one. */
    private static JsonArray readTable(String s) throws IOException
    {
        if (s == null || s.trim().isEmpty())
            return new JsonArray();
        if (!s.trim().startsWith("["))
        {
            try (InputStream in = new LZMAInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(s))))
            {
                s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return JsonParser.parseString(s).getAsJsonArray();
    }

    /** Gson's default date text (device local time, read in this server's zone) to /Date(ms)/. */
    private static void fixDates(JsonObject o) throws java.text.ParseException
    {
        for (String f : DATE_FIELDS)
        {
            if (!o.has(f))
                continue;
            if (o.get(f).isJsonNull())
            {
                o.remove(f);
                continue;
            }
            String s = o.get(f).getAsString();
            if (s.startsWith("/Date("))
                continue;
            String t = s.replaceAll("[\\s\\u202F\\u00A0,]+", " ").trim();
            long ms = new SimpleDateFormat("MMM d yyyy h:mm:ss a", Locale.US).parse(t).getTime();
            o.addProperty(f, "/Date(" + ms + ")/");
        }
    }

    /** Codes the app knows: 0 ok, 1 login, 4 report not found, 5 bad photo JSON. */
    private Object exportPhoto(Account a, Map<String, String> p) throws Fault
    {
        if (a == null)
            return "1";
        int id = intParam(p, "NewReportID");
        Report r = reports.get(id);
        if (r == null || r.owner != a)
            return "4";
        int total = intParam(p, "PhotoTotal");
        int current = intParam(p, "CurrentPhoto");
        // Every export resends all photos, starting at 1 (or one call with none).
        if (current <= 1 || total == 0)
            r.photos.clear();
        String json = p.get("ExportPhotos");
        if (json != null && !json.trim().isEmpty())
        {
            JsonObject photo;
            try
            {
                photo = JsonParser.parseString(json).getAsJsonObject();
                if (photo.has("ItemPhoto"))
                    photo.addProperty("ItemPhoto", Base64.getEncoder().encodeToString(
                            Base64.getMimeDecoder().decode(photo.get("ItemPhoto").getAsString())));
            }
            catch (RuntimeException e)
            {
                return "5";
            }
            photo.addProperty("ReportPhotoID", nextPhotoId++);
            photo.addProperty("ReportID", id);
            r.photos.add(photo);
        }
        if (intParam(p, "CompleteReport") == 1 && current >= total && !r.header.has("CompletedDateTime"))
            r.header.addProperty("CompletedDateTime", "/Date(" + System.currentTimeMillis() + ")/");
        return "0";
    }

    /** [0] = JSON array of headers, newest first, at most 100. */
    private Object reportHeaders(Account a, Map<String, String> p) throws Fault
    {
        boolean templates = "true".equalsIgnoreCase(String.valueOf(p.get("IsTemplate")).trim());
        String type = String.valueOf(p.get("SearchType"));
        String text = p.get("SearchText") == null ? "" : p.get("SearchText").trim();
        if (!type.equals("All") && !type.equals("Report Number") && !type.equals("Report Reference"))
            throw new Fault("soap:Client", "Unknown SearchType: " + type);
        List<Report> list = new ArrayList<>(reports.values());
        Collections.reverse(list);
        JsonArray out = new JsonArray();
        for (Report r : list)
        {
            // Templates form one library for every account; reports belong to their account.
            if (r.isTemplate() != templates || (!templates && r.owner != a))
                continue;
            if (type.equals("Report Number") && !String.valueOf(r.id).equals(text))
                continue;
            if (type.equals("Report Reference") && !(r.header.has("ReportReference")
                    && r.header.get("ReportReference").getAsString().toLowerCase().contains(text.toLowerCase())))
                continue;
            out.add(r.header);
            if (out.size() == 100)
                break;
        }
        return Collections.singletonList(out.toString());
    }

    private Report readable(Account a, int id) throws Fault
    {
        Report r = reports.get(id);
        if (r == null || (r.owner != a && !r.isTemplate()))
            throw new Fault("soap:Client", "Report not found: " + id);
        return r;
    }

    /** 0 header, 1 categories, 2 sections, 3 item headers, 4 items, 5 section columns, 6 action log,
     *  7 signatures, 8 photo list (no image), 9 options, 10 transfers. */
    private Object inventory(Account a, int id) throws Fault
    {
        Report r = readable(a, id);
        List<String> out = new ArrayList<>();
        out.add(r.header.toString());
        for (int i = 1; i < TABLES.length; i++)
        {
            if (i != 8)
            {
                // PUWER reports get their structure tables back as the app sends them: Base64 of LZMA.
                boolean puwer = r.header.has("ReportTitle") && r.header.get("ReportTitle").getAsString().startsWith("PUWER RISK ASSESSMENT");
                out.add(puwer && i != 1 && i != 6 && i != 7 ? lzmaBase64(r.tables[i].toString()) : r.tables[i].toString());
                continue;
            }
            JsonArray list = new JsonArray();
            for (JsonObject photo : r.photos)
            {
                JsonObject o = photo.deepCopy();
                o.remove("ItemPhoto");
                list.add(o);
            }
            out.add(list.toString());
        }
        return out;
    }

    private static String lzmaBase64(String json) throws Fault
    {
        try
        {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (OutputStream out = new org.tukaani.xz.LZMAOutputStream(bytes, new org.tukaani.xz.LZMA2Options(), -1))
            {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        }
        catch (IOException e)
        {
            throw new Fault("soap:Server", e.toString());
        }
    }

    private Object photo(Account a, int reportId, int photoId) throws Fault
    {
        for (JsonObject photo : readable(a, reportId).photos)
            if (photo.get("ReportPhotoID").getAsInt() == photoId)
                return Collections.singletonList("[" + photo + "]");
        throw new Fault("soap:Client", "Photo not found: " + photoId);
    }

    private Object backupDictionary(Account a, Map<String, String> p)
    {
        if (a == null)
            return "1";
        Snapshot d = new Snapshot();
        try
        {
            d.items = readTable(p.get("InspectionItemDictionary"));
            d.notes = readTable(p.get("InspectionNotesDictionary"));
        }
        catch (Exception e)
        {
            return "1";
        }
        d.id = nextDictionaryId++;
        d.added = System.currentTimeMillis();
        d.owner = a;
        dictionaries.add(d);
        return "0";
    }

    private Object dictionaryList(Account a)
    {
        JsonArray out = new JsonArray();
        for (Snapshot d : dictionaries)
        {
            if (d.owner != a)
                continue;
            JsonObject o = new JsonObject();
            o.addProperty("DictionaryID", d.id);
            o.addProperty("AddedDateTime", "/Date(" + d.added + ")/");
            o.addProperty("AccountNo", a.accountNo);
            out.add(o);
        }
        return Collections.singletonList(out.toString());
    }

    private Object dictionary(Account a, int id) throws Fault
    {
        for (Snapshot d : dictionaries)
            if (d.id == id && d.owner == a)
                return Arrays.asList(d.items.toString(), d.notes.toString());
        throw new Fault("soap:Client", "Dictionary not found: " + id);
    }
}

/*
 * Stands in for the media servers on the local network that the app browses: the PC media server
 * ("MediaHome", model name "MediaHome") and third-party DLNA/UPnP MediaServers. A small UPnP
 * MediaServer (plain Java, no dependencies) that serves one folder, on 127.0.0.1 only:
 * - SSDP: answers M-SEARCH (ST ssdp:all, upnp:rootdevice, urn:schemas-upnp-org:device:MediaServer:1
 *   or its uuid) on UDP <port>, with LOCATION = its device description;
 * - HTTP on TCP <port> (the same number): /description.xml (friendlyName, modelName, modelNumber,
 *   UDN, the ContentDirectory service), /ContentDirectory/control (SOAP Browse with BrowseFlag
 *   BrowseDirectChildren, StartingIndex and RequestedCount, answered in DIDL-Lite; an unknown object
 *   id gives UPnP error 701), /media/<relative path> (the files).
 * The tree is read from the folder at each Browse, so files added later show.
 *
 * Start: java stubs/mediaserver/StubMediaServer.java <folder> <port> [friendlyName] [modelName] [modelNumber]
 * (defaults "MediaHome Stand-in", "MediaHome", "2"). In process: new StubMediaServer(...).start(), stop().
 *
 * THE OBJECT-ID SCHEME (the app's MediaNode relies on it):
 * As a MediaHome (model name "MediaHome"): root "0" holds the containers (upnp:class object.container)
 *   "photos" ("Photos"), "videos" ("Videos"), "music" ("Music"), "folders" ("Folders").
 *   - "photos" -> one container per month, id "photos/<yyyy-MM>" (title e.g. "March 2024", default
 *     locale, from the file's last-modified date), newest first, each holding that month's image items.
 *   - "videos" -> the video items of the whole folder directly.
 *   - "music" -> artist containers "music/<artist>" (object.container.person.musicArtist) -> album
 *     containers "music/<artist>/<album>" (object.container.album.musicAlbum) -> audio items; from the
 *     folder layout Music/<artist>/<album>/ (a top-level folder named "Music", any case).
 *   - "folders" -> the folder tree: a folder is a container "folder/<relative path>"
 *     (object.container.storageFolder); the files in it are items.
 *   Ids that a real MediaHome also uses and this stand-in does not offer: "movies", "tvshows",
 *   "slideshows", "photosvideos", "faces", "places".
 * As a third-party server (any other model name): root "0" holds the folder's tree as it is, with the
 *   same "folder/<relative path>" containers (object.container.storageFolder) and items.
 * Items: id "item/<relative path>"; res http://127.0.0.1:<port>/media/<relative path> (segments
 *   URL-encoded), protocolInfo http-get:*:<mime>:*, the MIME type from the extension, size, and for
 *   images resolution; images get upnp:albumArtURI = their own URL; audio items under Music get
 *   upnp:artist and upnp:album; dc:date is the last-modified time. Relative paths are "/" separated,
 *   from the served folder. Only image, audio and video files are offered; no duration is given.
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class StubMediaServer {
    public static final String MEDIA_HOME = "MediaHome";
    private static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";
    private static final String MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
    private static final Map<String, String> MIME = new TreeMap<>();

    static {
        String[] table = {"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "bmp", "image/bmp", "webp", "image/webp", "mp4", "video/mp4", "m4v", "video/x-m4v",
                "mkv", "video/x-matroska", "avi", "video/x-msvideo", "mov", "video/quicktime", "3gp", "video/3gpp",
                "webm", "video/webm", "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac",
                "flac", "audio/flac", "wav", "audio/wav", "ogg", "audio/ogg"};
        for (int i = 0; i < table.length; i += 2) {
            MIME.put(table[i], table[i + 1]);
        }
    }

    private final File folder;
    private final int port;
    private final String friendlyName;
    private final String modelName;
    private final String modelNumber;
    private final String udn;
    private DatagramSocket ssdp;
    private Thread ssdpThread;
    private HttpServer http;

    public StubMediaServer(File folder, int port, String friendlyName, String modelName, String modelNumber) {
        this.folder = folder.getAbsoluteFile();
        this.port = port;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.modelNumber = modelNumber;
        this.udn = "uuid:" + UUID.nameUUIDFromBytes((friendlyName + ":" + port).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java StubMediaServer.java <folder> <port> [friendlyName] [modelName] [modelNumber]");
            System.exit(2);
        }
        StubMediaServer server = new StubMediaServer(new File(args[0]), Integer.parseInt(args[1]),
                args.length > 2 ? args[2] : "MediaHome Stand-in", args.length > 3 ? args[3] : MEDIA_HOME,
                args.length > 4 ? args[4] : "2");
        server.start();
        System.out.println(server.friendlyName + " (" + server.modelName + " " + server.modelNumber + ") serves "
                + server.folder + " on 127.0.0.1:" + server.port + " (SSDP on UDP, HTTP on TCP)");
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", this::handle);
        http.start();
        ssdp = new DatagramSocket(new InetSocketAddress(loopback, port));
        ssdpThread = new Thread(this::answerSearches, "StubMediaServer SSDP " + port);
        ssdpThread.setDaemon(true);
        ssdpThread.start();
    }

    /** Stops answering; the ports are free again when it returns. */
    public void stop() {
        if (ssdp != null) {
            ssdp.close();
            try {
                // a socket closed while a thread receives on it is released when that thread leaves
                ssdpThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (http != null) {
            http.stop(0);
        }
    }

    private String base() {
        return "http://127.0.0.1:" + port;
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String st = header(request, "ST");
                if (!request.startsWith("M-SEARCH") || st == null || !(st.equals("ssdp:all")
                        || st.equals("upnp:rootdevice") || st.equals(MEDIA_SERVER) || st.equals(udn))) {
                    continue;
                }
                String usn = st.equals(udn) ? udn : udn + "::" + st;
                byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: " + base() + "/description.xml\r\nSERVER: Java UPnP/1.0 StubMediaServer/1.0\r\n"
                        + "ST: " + st + "\r\nUSN: " + usn + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                // Answers at once, whereas a UPnP device waits a random delay of up to the
                // request's MX seconds before answering.
                ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (SocketException e) {
                return;
            } catch (IOException e) {
                System.err.println("SSDP: " + e);
            }
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/description.xml")) {
                send(exchange, 200, "text/xml; charset=\"utf-8\"", description().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ContentDirectory/control") && exchange.getRequestMethod().equals("POST")) {
                browse(exchange);
            } else if (path.startsWith("/media/") && inFolder(path.substring(7)).isFile()) {
                File file = inFolder(path.substring(7));
                // The whole file is read into memory and sent with status 200, and Range headers
                // are not read, whereas DLNA media servers commonly answer byte ranges with 206 so
                // players can seek.
                send(exchange, 200, mime(file), Files.readAllBytes(file.toPath()));
            } else {
                // The SCPD and event URLs that description() advertises end here with 404, whereas
                // a UPnP device serves its service description and takes event subscriptions.
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String description() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>" + MEDIA_SERVER + "</deviceType><friendlyName>" + esc(friendlyName) + "</friendlyName>"
                + "<manufacturer>Stand-in</manufacturer><modelName>" + esc(modelName) + "</modelName>"
                + "<modelNumber>" + esc(modelNumber) + "</modelNumber><UDN>" + udn + "</UDN><serviceList><service>"
                + "<serviceType>" + CDS + "</serviceType><serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId>"
                + "<SCPDURL>/ContentDirectory/scpd.xml</SCPDURL><controlURL>/ContentDirectory/control</controlURL>"
                + "<eventSubURL>/ContentDirectory/event</eventSubURL></service></serviceList></device></root>";
    }

    private void browse(HttpExchange exchange) throws IOException {
        String objectId;
        String flag;
        int start;
        int count;
        try {
            Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
            objectId = request.getElementsByTagName("ObjectID").item(0).getTextContent();
            flag = request.getElementsByTagName("BrowseFlag").item(0).getTextContent();
            start = Integer.parseInt(request.getElementsByTagName("StartingIndex").item(0).getTextContent().trim());
            count = Integer.parseInt(request.getElementsByTagName("RequestedCount").item(0).getTextContent().trim());
        } catch (Exception e) {
            fault(exchange, 402, "Invalid Args");
            return;
        }
        // Only BrowseDirectChildren is served; BrowseMetadata, which a ContentDirectory must
        // support, gets error 720 here.
        List<String> children = flag.equals("BrowseDirectChildren") ? children(objectId) : null;
        if (children == null) {
            fault(exchange, flag.equals("BrowseDirectChildren") ? 701 : 720,
                    flag.equals("BrowseDirectChildren") ? "No such object" : "Cannot process the request");
            return;
        }
        int from = Math.min(Math.max(start, 0), children.size());
        int to = count <= 0 ? children.size() : Math.min(children.size(), from + count);
        StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        for (String child : children.subList(from, to)) {
            didl.append(child);
        }
        didl.append("</DIDL-Lite>");
        // UpdateID stays 1 even though the tree is read again at each Browse, whereas a
        // ContentDirectory changes it when its content changes.
        send(exchange, 200, "text/xml; charset=\"utf-8\"", envelope("<u:BrowseResponse xmlns:u=\"" + CDS + "\"><Result>"
                + esc(didl.toString()) + "</Result><NumberReturned>" + (to - from) + "</NumberReturned><TotalMatches>"
                + children.size() + "</TotalMatches><UpdateID>1</UpdateID></u:BrowseResponse>"));
    }

    private static void fault(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, 500, "text/xml; charset=\"utf-8\"", envelope("<s:Fault><faultcode>s:Client</faultcode>"
                + "<faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                + "<errorCode>" + code + "</errorCode><errorDescription>" + text + "</errorDescription>"
                + "</UPnPError></detail></s:Fault>"));
    }

    private static byte[] envelope(String body) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** The DIDL-Lite elements of the children of objectId, or null when there is no such container. */
    private List<String> children(String id) {
        List<String> out = new ArrayList<>();
        boolean mediaHome = MEDIA_HOME.equals(modelName);
        if (id.equals("0") && mediaHome) {
            out.add(container("photos", id, "Photos", "object.container", months().size()));
            out.add(container("videos", id, "Videos", "object.container", files(folder, "video/", true).size()));
            out.add(container("music", id, "Music", "object.container", dirs(musicFolder()).size()));
            out.add(container("folders", id, "Folders", "object.container", entries(folder).size()));
        } else if (id.equals("0") || (id.equals("folders") && mediaHome)) {
            folderChildren(folder, id, out);
        } else if (id.startsWith("folder/") && inFolder(id.substring(7)).isDirectory()) {
            folderChildren(inFolder(id.substring(7)), id, out);
        } else if (!mediaHome) {
            return null;
        } else if (id.equals("photos")) {
            for (Map.Entry<String, List<File>> month : months().descendingMap().entrySet()) {
                out.add(container("photos/" + month.getKey(), id, String.format("%1$tB %1$tY", month.getValue().get(0).lastModified()),
                        "object.container", month.getValue().size()));
            }
        } else if (id.startsWith("photos/") && months().containsKey(id.substring(7))) {
            for (File file : months().get(id.substring(7))) {
                out.add(item(file, id, null, null));
            }
        } else if (id.equals("videos")) {
            for (File file : files(folder, "video/", true)) {
                out.add(item(file, id, null, null));
            }
        } else if (id.equals("music")) {
            for (File artist : dirs(musicFolder())) {
                out.add(container("music/" + artist.getName(), id, artist.getName(),
                        "object.container.person.musicArtist", dirs(artist).size()));
            }
        } else if (id.startsWith("music/") && new File(musicFolder(), id.substring(6)).isDirectory()
                && id.split("/").length <= 3 && !id.contains("..")) {
            File dir = new File(musicFolder(), id.substring(6));
            String[] parts = id.split("/");
            if (parts.length == 2) {
                for (File album : dirs(dir)) {
                    out.add(container(id + "/" + album.getName(), id, album.getName(),
                            "object.container.album.musicAlbum", files(album, "audio/", false).size()));
                }
            } else {
                for (File file : files(dir, "audio/", false)) {
                    out.add(item(file, id, parts[1], parts[2]));
                }
            }
        } else {
            return null;
        }
        return out;
    }

    private void folderChildren(File dir, String parentId, List<String> out) {
        for (File entry : entries(dir)) {
            out.add(entry.isDirectory()
                    ? container("folder/" + relative(entry), parentId, entry.getName(), "object.container.storageFolder", entries(entry).size())
                    : item(entry, parentId, null, null));
        }
    }

    private File musicFolder() {
        for (File dir : dirs(folder)) {
            if (dir.getName().equalsIgnoreCase("Music")) {
                return dir;
            }
        }
        return new File(folder, "Music");
    }

    private TreeMap<String, List<File>> months() {
        TreeMap<String, List<File>> months = new TreeMap<>();
        for (File image : files(folder, "image/", true)) {
            months.computeIfAbsent(new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date(image.lastModified())),
                    k -> new ArrayList<>()).add(image);
        }
        return months;
    }

    /** The sub-folders and media files of dir, by name. */
    private static List<File> entries(File dir) {
        List<File> out = new ArrayList<>(dirs(dir));
        out.addAll(files(dir, "", false));
        return out;
    }

    private static List<File> dirs(File dir) {
        File[] list = dir.listFiles(File::isDirectory);
        List<File> out = list == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(list));
        out.sort(null);
        return out;
    }

    /** The media files of dir (and below it when deep) whose MIME type starts with kind. */
    private static List<File> files(File dir, String kind, boolean deep) {
        List<File> out = new ArrayList<>();
        File[] list = dir.listFiles();
        if (list != null) {
            Arrays.sort(list);
            for (File file : list) {
                if (file.isFile() && mime(file) != null && mime(file).startsWith(kind)) {
                    out.add(file);
                }
            }
            for (File sub : deep ? list : new File[0]) {
                if (sub.isDirectory()) {
                    out.addAll(files(sub, kind, true));
                }
            }
        }
        return out;
    }

    private static String mime(File file) {
        String name = file.getName();
        return MIME.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
    }

    private String relative(File file) {
        return folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    /** The file at a relative path, or a file that is not there when the path leaves the folder. */
    private File inFolder(String relativePath) {
        File file = new File(folder, relativePath);
        try {
            String root = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(root) || path.startsWith(root + File.separator) ? file : new File("");
        } catch (IOException e) {
            return new File("");
        }
    }

    private static String container(String id, String parentId, String title, String clazz, int childCount) {
        return "<container id=\"" + esc(id) + "\" parentID=\"" + esc(parentId) + "\" childCount=\"" + childCount
                + "\" restricted=\"1\"><dc:title>" + esc(title) + "</dc:title><upnp:class>" + clazz + "</upnp:class></container>";
    }

    private String item(File file, String parentId, String artist, String album) {
        String mime = mime(file);
        StringBuilder url = new StringBuilder(base()).append("/media");
        for (String segment : relative(file).split("/")) {
            url.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        String name = file.getName();
        String clazz = mime.startsWith("image/") ? "object.item.imageItem.photo"
                : mime.startsWith("video/") ? "object.item.videoItem" : "object.item.audioItem.musicTrack";
        StringBuilder xml = new StringBuilder("<item id=\"" + esc("item/" + relative(file)) + "\" parentID=\""
                + esc(parentId) + "\" restricted=\"1\"><dc:title>" + esc(name.substring(0, name.lastIndexOf('.')))
                + "</dc:title><upnp:class>" + clazz + "</upnp:class><dc:date>"
                + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(file.lastModified())) + "</dc:date>");
        if (artist != null) {
            xml.append("<upnp:artist>").append(esc(artist)).append("</upnp:artist><upnp:album>").append(esc(album)).append("</upnp:album>");
        }
        String resolution = "";
        if (mime.startsWith("image/")) {
            xml.append("<upnp:albumArtURI>").append(esc(url.toString())).append("</upnp:albumArtURI>");
            try {
                BufferedImage image = ImageIO.read(file);
                resolution = image == null ? "" : " resolution=\"" + image.getWidth() + "x" + image.getHeight() + "\"";
            } catch (IOException e) {
                resolution = "";
            }
        }
        return xml.append("<res protocolInfo=\"http-get:*:").append(mime).append(":*\" size=\"").append(file.length())
                .append('"').append(resolution).append('>').append(esc(url.toString())).append("</res></item>").toString();
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

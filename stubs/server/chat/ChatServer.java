/*
 * Serves the MIDlet's HTTP requests on loopback: an acceptor thread hands each connection to a
 * thread of its own, serve reads one request and answers 503 for a host switched down, and handle
 * decodes the binary body and builds the reply. For page requests, page turns an event number into
 * a Script of items. Users and chat lines are kept in memory under the handle lock, while the set
 * of hosts switched down is a synchronized set of its own. A body that cannot be read gives 400; a
 * refused request still gives 200, with result 14 in the reply.
 */
package chat;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * A stand-in for the Live Chat server the MIDlet talks to, used in development and
 * tests (the real server cannot be had). Replies are built from the requests and the
 * server's state: users (number, nick, sex, colour, dates) and chat lines.
 *
 * Run: java -cp CLASSES chat.ChatServer PORT [--down HOST]...  (PORT 0 = any free port).
 * In tests: ChatServer.start(port), port(), setDown(host, down), stop().
 * The MIDlet's JVM uses it as HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort), so a
 * request line carries the whole URL: "POST http://www.primary-host.example HTTP/1.1".
 * Any host is served; a host switched down gets HTTP 503.
 *
 * Wire format (java.io.DataOutputStream / DataInputStream), HTTP body both ways:
 *   request: int kind, UTF user ("0" = none), UTF text, int n, n bytes of payload;
 *            kinds: 2 client info, 11 page, 22 server list, 23 language list,
 *            24 dictionary, 50 registration code.
 *   reply:   int result (0 ok, else the number of the MIDlet's string naming the
 *            error, 14 "Error:"), UTF text, then any remaining bytes = payload.
 * A page (kind 11, text "event|rest") is answered with a script: items joined by '&',
 * each of 12 fields joined by '|':
 *   id|type|style|title|cacheMinutes|replaceTop|event1|button1|event2|button2|icon|data
 * Data rows are joined by '^', cells by '='; free text is written ~hex~hex (enc()).
 */
public class ChatServer {
    static final String PRIMARY = "http://www.primary-host.example", BACKUP = "http://www.backup-host.example";
    static final long ONLINE = 5 * 60000L; // online = seen in the last five minutes
    static final String[] COLOURS = {"2EBB03", "1E6FD9", "C0392B", "8E44AD", "D35400", "16A085"};

    /** Language 2, Russian: the MIDlet's own default table, copied from IxtezaMidlet.initConfig(). */
    static final String RU_TABLE =
        "0=|1=~4f~6b|2=~414~430|3=~41d~435~442|6=~412~44b~445~43e~434|8=~41b~438~446~435~43d~437~438~440~43e~432~430~43d~43e|"
        + "9=~41d~435~43b~438~446~435~43d~437~438~440~43e~432~430~43d~43e|14=~41e~448~438~431~43a~430~3a|16=~412~43a~43b|17=~412~44b~43a~43b|"
        + "20=~41d~430~437~430~434|25=~414~43e~441~442~443~43f~20~432~20~418~43d~442~435~440~43d~435~442~20~43d~435~20~440~430~437~440~435~448~435~43d|"
        + "26=~421~435~440~432~435~440~20~43d~435~20~43d~430~439~434~435~43d|"
        + "27=~41e~448~438~431~43a~430~20~432~20~43e~442~43f~440~430~432~43b~44f~435~43c~44b~445~2f~43f~43e~43b~443~447~435~43d~43d~44b~445~20~434~430~43d~43d~44b~445|"
        + "28=~41e~448~438~431~43a~430~20~432~20~43f~43e~43b~443~447~435~43d~43d~44b~445~20~434~430~43d~43d~44b~445|"
        + "29=~41d~435~43b~44c~437~44f~20~43f~43e~43b~443~447~438~442~44c~20~432~441~435~20~434~430~43d~43d~44b~435|"
        + "30=~418~43d~442~435~440~43d~435~442~20~43e~448~438~431~43a~430|"
        + "32=~421~43e~435~434~438~43d~435~43d~438~435~20~441~20~441~435~440~432~435~440~43e~43c|"
        + "35=~41f~435~440~435~434~430~447~430~20~434~430~43d~43d~44b~445|60=~417~430~433~440~443~437~43a~430~20~441~43b~43e~432~430~440~44f|"
        + "61=~412~44b~431~43e~440~20~44f~437~44b~43a~430|"
        + "62=~41d~435~43b~44c~437~44f~20~441~43e~435~434~438~43d~438~442~44c~441~44f~20~441~20~441~435~440~432~435~440~43e~43c|"
        + "63=~41d~435~43b~44c~437~44f~20~441~43e~435~434~438~43d~438~442~44c~441~44f~20~441~20~441~435~440~432~435~440~43e~43c~2e~a~412~43e~437~43c~43e~436~43d~44b~435~20~43f~440~438~447~438~43d~44b~3a~a~31~2e~41d~435~43f~440~430~432~438~43b~44c~43d~44b~435~20~43d~430~441~442~440~43e~439~43a~438~20~418~43d~442~435~440~43d~435~442~2d~434~43e~441~442~443~43f~430~20~442~435~43b~435~444~43e~43d~430~20~434~43b~44f~20~4a~61~76~61~2d~43f~440~438~43b~43e~436~435~43d~438~439~2e~a~32~2e~412~44b~20~43d~435~20~43f~43e~434~43f~438~441~430~43d~44b~20~43d~430~20~418~43d~442~435~440~43d~435~442~20~443~441~43b~443~433~438~20~443~20~432~430~448~435~433~43e~20~41e~43f~435~440~430~442~43e~440~430~2e~a~33~2e~41e~442~441~443~442~441~442~432~443~435~442~20~441~432~44f~437~44c~20~441~20~441~43e~442~43e~432~43e~439~20~441~435~442~44c~44e~2e~a~41d~430~441~442~440~43e~439~43a~438~20~442~435~43b~435~444~43e~43d~430~20~434~43b~44f~20~432~44b~445~43e~434~430~20~432~20~438~43d~442~435~440~43d~435~442~20~432~44b~20~43c~43e~436~435~442~435~20~443~437~43d~430~442~44c~20~443~20~432~430~448~435~433~43e~20~43e~43f~435~440~430~442~43e~440~430~20~438~43b~438~20~43d~430~439~442~438~20~43d~430~20~441~430~439~442~435~20~77~61~70~2e~61~76~61~63~73~2e~6e~65~74|"
        + "64=~41e~448~438~431~43a~430~20~48~54~54~50~3a|65=~41e~448~438~431~43a~430~20~432~20~55~52~4c~20~438~43b~438~20~434~430~43d~43d~44b~445|"
        + "66=~41f~43e~434~43a~43b~44e~447~438~442~44c~441~44f|68=~41d~430~441~442~440~43e~439~43a~438|69=~41f~43e~43c~43e~449~44c|"
        + "70=~41e~20~43f~440~43e~433~440~430~43c~43c~435|71=~420~435~433~438~441~442~440~430~446~438~44f|"
        + "72=~413~43b~430~432~43d~43e~435~20~43c~435~43d~44e|"
        + "73=~414~430~43d~43d~430~44f~20~444~443~43d~43a~446~438~44f~20~43d~435~20~43f~43e~434~434~435~440~436~438~432~430~435~442~441~44f~20~442~435~43b~435~444~43e~43d~43e~43c|"
        + "74=~411~43e~43b~44c~448~435|75=~412~432~435~434~438~442~435~20~43a~43e~434|77=~418~437~43c~435~43d~438~442~44c|78=~417~432~443~43a|"
        + "79=~42f~437~44b~43a|80=~42d~43a~440~430~43d~43d~44b~439~20~431~443~444~435~440|"
        + "81=~421~435~440~432~435~440~430~2c~20~43e~431~43d~43e~432~438~442~44c|82=~421~435~440~432~435~440~430~2c~20~43e~431~43d~43e~432~438~442~44c|"
        + "83=~41f~440~438~43d~44f~442~44c|84=~41d~430~437~432~430~43d~438~435~20~43a~43e~43c~43f~430~43d~438~438~3a|"
        + "86=~412~44b~431~440~430~43d~43d~44b~439~20~433~440~430~444~438~447~435~441~43a~438~439~20~444~43e~440~43c~430~442~20~43d~435~20~43f~43e~434~434~435~440~436~438~432~430~435~442~441~44f~20~442~435~43b~435~444~43e~43d~43e~43c|"
        + "87=~3a~70~43f~43e~434~43a~43b~44e~447~430~439~442~435~441~44c~2c~20~437~43d~430~43a~43e~43c~44c~442~435~441~44c~20~438~20~43e~431~449~430~439~442~435~441~44c~20~432~20~41~56~41~43~53~20~4c~69~76~65~20~43~68~61~74~3a~70|"
        + "88=~41f~440~438~432~435~442~20~21|90=~428~440~438~444~442~2c~20~440~430~437~43c~435~440|91=~421~440~435~434~43d~438~439|"
        + "92=~41c~430~43b~435~43d~44c~43a~438~439|93=~411~43e~43b~44c~448~43e~439|94=~428~440~438~444~442~2c~20~433~430~440~43d~438~442~443~440~430|"
        + "95=~421~438~441~442~435~43c~43d~44b~439|96=~41c~43e~43d~43e~448~438~440~438~43d~43d~44b~439|"
        + "97=~41f~440~43e~43f~43e~440~446~438~43e~43d~430~43b~44c~43d~44b~439|"
        + "98=~41a~443~43f~438~442~44c~20~44d~442~443~20~43f~440~43e~433~440~430~43c~43c~443|100=~4c~69~76~65~20~43~68~61~74|"
        + "101=~43~6f~70~79~72~69~67~68~74~20~28~63~29~20~32~30~30~36~20~41~56~41~43~53~2e~20~41~6c~6c~20~72~69~67~68~74~73~20~72~65~73~65~72~76~65~64~2e~20~421~430~439~442~20~440~430~437~440~430~431~43e~442~447~438~43a~430~20~77~77~77~2e~61~76~61~63~73~2e~6e~65~74|"
        + "102=~41f~43e~43b~44c~437~43e~432~430~442~435~43b~44c~20~4e~3a|"
        + "103=~41f~440~43e~433~440~430~43c~43c~430~20~43f~440~435~434~43d~430~437~43d~430~447~435~43d~430~20~434~43b~44f~20~436~438~432~43e~433~43e~20~43e~431~449~435~43d~438~44f~20~43b~44e~434~435~439~20~43f~43e~441~440~435~434~441~442~432~43e~43c~20~447~430~442~430~20~438~20~43b~438~447~43d~43e~439~20~43f~435~440~435~43f~438~441~43a~438~2e~d~412~20~43f~440~430~432~43e~43c~20~432~435~440~445~43d~435~43c~20~443~433~43b~443~20~43e~442~43e~431~440~430~436~430~435~442~441~44f~20~43a~43e~43b~438~447~435~441~442~432~43e~20~43b~44e~434~435~439~20~432~20~43e~43d~43b~430~439~43d~435~20~28~41c~3a~416~29~2e~d~423~43f~440~430~432~43b~435~43d~438~435~20~434~436~43e~439~441~442~438~43a~43e~43c~20~438~43b~438~20~446~438~444~440~430~43c~438~2e~20~422~430~43a~436~435~20~43a~43b~430~432~438~448~438~3a~d~2a~2c~20~41b~435~432~430~44f~20~2d~20~433~43b~430~432~43d~43e~435~20~43c~435~43d~44e~2c~d~30~20~2d~20~437~430~43a~440~44b~442~44c~20~43e~43a~43d~43e~2c~d~23~20~2d~20~432~44b~431~440~430~442~44c~2e~d~412~20~43e~441~43d~43e~432~43d~43e~43c~20~447~430~442~435~3a~d~41a~43b~2e~412~43b~435~432~43e~20~2d~20~432~44b~437~43e~432~20~432~435~440~445~43d~435~433~43e~20~43c~435~43d~44e~3b~d~41a~43b~2e~412~43f~440~430~432~43e~20~2d~20~43c~435~43d~44e~20~440~430~431~43e~442~44b~20~441~20~432~44b~431~440~430~43d~43d~43e~439~20~441~442~440~43e~43a~43e~439~3b~d~41a~43b~2e~426~435~43d~442~440~430~43b~44c~43d~430~44f~2c~20~41f~440~430~432~430~44f~20~2d~20~441~43e~43e~431~449~435~43d~438~435~20~432~20~447~430~442~3b~d~30~20~2d~20~43e~431~43d~43e~432~438~442~44c~20~447~430~442~2e|"
        + "105=~414~43b~44f~20~43f~440~438~43e~431~440~435~442~435~43d~438~44f~20~43f~43e~43b~43d~43e~439~20~432~435~440~441~438~438~20~43f~440~43e~433~440~430~43c~43c~44b~2c~20~43f~43e~436~430~43b~443~439~441~442~430~2c~20~43e~442~43f~440~430~432~44c~442~435~20~421~41c~421|"
        + "106=~20~441~20~43a~43e~434~43e~43c~20|107=~20~43d~430~20~43d~43e~43c~435~440~20|"
        + "109=~2e~20~421~442~43e~438~43c~43e~441~442~44c~20~421~41c~421~20~2d~20|110=~41a~443~43f~438~442~44c|";

    /** Language 3, English, with the same indexes; encoded when sent. */
    static final String[] EN_TABLE = {
        "0=", "1=Ok", "2=Yes", "3=No", "6=Exit", "8=Licensed", "9=Unlicensed", "14=Error:",
        "16=On", "17=Off", "20=Back", "25=Internet access is not allowed", "26=Server not found",
        "27=Error in the sent/received data", "28=Error in the received data",
        "29=Could not receive all the data", "30=Internet error", "32=Connecting to server",
        "35=Sending data", "60=Loading the dictionary", "61=Choose a language",
        "62=Cannot connect to the server",
        "63=Cannot connect to the server.\nPossible reasons:\n1.Wrong Internet access settings of the"
            + " phone for Java applications.\n2.You have no Internet service from your operator.\n"
            + "3.No connection to the mobile network.\nYour operator can tell you the phone's"
            + " Internet settings, or find them at wap.avacs.net",
        "64=HTTP error:", "65=Error in the URL or data", "66=Connect", "68=Settings", "69=Help",
        "70=About", "71=Registration", "72=Main menu", "73=The phone does not support this function",
        "74=More", "75=Enter the code", "77=Change", "78=Sound", "79=Language", "80=Screen buffer",
        "81=Servers, refresh", "82=Servers, refresh", "83=Accept", "84=Company name:",
        "86=The phone does not support the chosen image format",
        "87=:pconnect, meet people and chat in AVACS Live Chat:p", "88=Hello !",
        "90=Font, size", "91=Medium", "92=Small", "93=Large", "94=Font, typeface", "95=System",
        "96=Monospace", "97=Proportional", "98=Buy this program", "100=Live Chat",
        "101=Copyright (c) 2006 AVACS. All rights reserved. Developer's site www.avacs.net",
        "102=User N:",
        "103=The program is for live talk between people through the chat and private messages.\r"
            + "The top right corner shows how many people are online (M:F).\r"
            + "Use the joystick or the digit keys. Also the keys:\r*, Left soft key - main menu,\r"
            + "0 - close the window,\r# - select.\rIn the main chat:\rLeft - the top menu;\r"
            + "Right - the menu for the selected line;\rCentre, Right soft key - a message to the chat;\r"
            + "0 - refresh the chat.",
        "105=To buy the full version of the program, please send an SMS", "106= with the code ",
        "107= to the number ", "109=. SMS price - ", "110=Buy"};

    /** A chat user, known by the number the server handed out. */
    static class User {
        final String no;
        String nick, colour;
        int sex, width = 176, height = 208, notified; // sex: 0 not set, 1 male, 2 female
        long seen, inChat, birthday;
        User(String no) {
            this.no = no;
            nick = "User" + no;
            colour = COLOURS[Math.abs(no.hashCode()) % COLOURS.length];
        }
        String icon() { return sex == 1 ? "male" : sex == 2 ? "female" : "icon"; }
        String sexName() { return sex == 1 ? "male" : sex == 2 ? "female" : "not set"; }
    }

    /** A chat line; from == null for server notices, to == null for public lines. */
    static class Msg {
        final int id; final User from, to; final String text;
        Msg(int id, User from, User to, String text) { this.id = id; this.from = from; this.to = to; this.text = text; }
    }

    /** A script being built, and the binary payload sent along with it. */
    static class Script {
        final StringBuilder sb = new StringBuilder();
        byte[] payload;
        Script add(int id, int type, int style, String title, int cache, boolean replace,
                   int ev1, String b1, int ev2, String b2, String icon, String data) {
            if (sb.length() > 0) sb.append('&');
            sb.append(id + "|" + type + "|" + style + "|" + enc(title) + "|" + cache + "|" + (replace ? 1 : 0) + "|"
                    + ev1 + "|" + enc(b1) + "|" + ev2 + "|" + enc(b2) + "|" + icon + "|" + data);
            return this;
        }
        /** An item that shows nothing: 101 pop, 102/107 sound, 110 poll interval, 111 status. */
        Script cmd(int type, String data) { return add(type, type, 1, "", 0, false, 0, "", 0, "", "", data); }
        /** A type 2 message with one Ok button. */
        Script note(String title, String text, boolean replace) {
            return add(90, 2, 1, title, 0, replace, 1, "Ok", 0, "", "info", enc(text) + "=");
        }
        public String toString() { return sb.toString(); }
    }

    private ServerSocket socket;
    private Thread acceptor;
    private final Set<String> down = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Msg> lines = new ArrayList<>();
    private int nextUser = 1001, nextLine = 1;

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static ChatServer start(int port) throws IOException {
        ChatServer server = new ChatServer();
        server.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        server.acceptor = new Thread(server::acceptLoop, "ChatServer");
        server.acceptor.setDaemon(true);
        server.acceptor.start();
        return server;
    }

    public int port() { return socket.getLocalPort(); }

    public void stop() { try { socket.close(); } catch (IOException ignored) { } }

    /** Switches a host ("www.backup-host.example" or a URL) down (HTTP 503) or up. */
    public void setDown(String host, boolean isDown) {
        if (isDown) down.add(hostName(host)); else down.remove(hostName(host));
    }

    public static void main(String[] args) throws Exception {
        int port = 0;
        List<String> downHosts = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--down") && i + 1 < args.length) downHosts.add(args[++i]);
            else port = Integer.parseInt(args[i]);
        }
        ChatServer server = start(port);
        for (String host : downHosts) server.setDown(host, true);
        System.out.println("ChatServer listening on " + server.port());
        server.acceptor.join();
    }

    // ---- HTTP ---------------------------------------------------------------

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                Thread t = new Thread(() -> serve(connection), "ChatServer connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) { /* closed by stop() */ }
        }
    }

    /** One request per connection: request line (proxy or plain form), headers, body. */
    private void serve(Socket connection) {
        try (Socket c = connection) {
            c.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            String[] request = readLine(in).split(" ");
            String url = request.length > 1 ? request[1] : "/", host = hostName(url);
            int length = 0;
            for (String h; !(h = readLine(in)).isEmpty(); ) {
                String name = h.toLowerCase();
                if (name.startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
                if (name.startsWith("host:") && url.startsWith("/")) host = hostName(h.substring(5).trim());
            }
            byte[] body = new byte[length];
            new DataInputStream(in).readFully(body);
            if (down.contains(host)) { respond(out, "503 Service Unavailable", new byte[0]); return; }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try {
                DataInputStream req = new DataInputStream(new ByteArrayInputStream(body));
                int kind = req.readInt();
                String user = req.readUTF(), text = req.readUTF();
                byte[] payload = new byte[req.readInt()];
                req.readFully(payload);
                handle(host, kind, user, text, payload, new DataOutputStream(reply));
            } catch (IOException | RuntimeException e) {
                respond(out, "400 Bad Request", new byte[0]);
                return;
            }
            respond(out, "200 OK", reply.toByteArray());
        } catch (IOException | RuntimeException e) { /* the client went away */ }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new EOFException();
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    private static void respond(OutputStream out, String status, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    /** "http://www.x.example:80/path" or "www.x.example" -> "www.x.example". */
    static String hostName(String s) {
        s = s.substring(s.indexOf("://") < 0 ? 0 : s.indexOf("://") + 3);
        return s.split("[/:?]", 2)[0].toLowerCase();
    }

    // ---- requests -----------------------------------------------------------

    /** Thrown for a request the server refuses: result 14 with the message. */
    static class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Refused(String message) { super(plain(message)); }
    }

    /** Error details go out as plain ASCII without separators. */
    static String plain(String s) { return s.replaceAll("[^A-Za-z0-9 ,.]", " "); }

    /** Answers one request; all state is guarded by this object's lock. */
    synchronized void handle(String host, int kind, String no, String text, byte[] payload, DataOutputStream out)
            throws IOException {
        User u = user(no);
        u.seen = System.currentTimeMillis();
        Script s = new Script();
        String reply;
        try {
            switch (kind) {
                case 2: // client info "version|langId|editionTime|extra|unreg": keep or hand out a number
                    if (u.no.length() <= 2) {
                        u = user(String.valueOf(nextUser));
                        u.seen = System.currentTimeMillis();
                    }
                    reply = u.no;
                    break;
                case 22: reply = PRIMARY + "|" + BACKUP; break;
                case 23: reply = "2=~420~443~441~441~43a~438~439|3=" + enc("English"); break;
                case 24: reply = dictionary(text.trim()); break;
                case 50: throw new Refused("code refused");
                case 11: reply = page(host, u, text, payload, s).toString(); break;
                default: throw new Refused("unknown request " + kind);
            }
        } catch (RuntimeException e) {
            out.writeInt(14);
            out.writeUTF(e instanceof Refused ? e.getMessage() : plain("bad request " + text));
            return;
        }
        out.writeInt(0);
        out.writeUTF(reply);
        if (s.payload != null) out.write(s.payload);
    }

    private static String dictionary(String lang) {
        if (lang.equals("2")) return RU_TABLE;
        if (!lang.equals("3")) throw new Refused("unknown language");
        StringBuilder sb = new StringBuilder();
        for (String entry : EN_TABLE) {
            int eq = entry.indexOf('=');
            sb.append(entry, 0, eq + 1).append(enc(entry.substring(eq + 1))).append('|');
        }
        return sb.toString();
    }

    private User user(String no) {
        no = no == null || no.trim().isEmpty() ? "0" : no.trim();
        User u = users.get(no);
        if (u == null) {
            users.put(no, u = new User(no));
            if (no.matches("\\d{1,9}")) nextUser = Math.max(nextUser, Integer.parseInt(no) + 1);
        }
        return u;
    }

    /** An existing user other than the guest "0". */
    private User known(String no) {
        User u = users.get(no.trim());
        if (u == null || u.no.length() <= 2) throw new Refused("no user " + no);
        return u;
    }

    /** A line written by a user, by id; null when there is none. */
    private Msg line(String id) {
        for (Msg m : lines) if (m.from != null && String.valueOf(m.id).equals(id.trim())) return m;
        return null;
    }

    private void post(User from, User to, String text) {
        lines.add(new Msg(nextLine++, from, to, text));
        if (lines.size() > 500) lines.remove(0);
    }

    private boolean visible(Msg m, User u) { return m.to == null || m.to == u || m.from == u; }

    private boolean online(User u) { return u.no.length() > 2 && System.currentTimeMillis() - u.seen < ONLINE; }

    // ---- pages --------------------------------------------------------------

    /** A page request "event|rest"; returns its script (payload, if any, set on it). */
    private Script page(String host, User u, String text, byte[] payload, Script s) {
        String[] f = text.split("\\|", -1);
        String a = f.length > 1 ? f[1] : "";
        long now = System.currentTimeMillis();
        switch (Integer.parseInt(f[0].trim())) {
            case 1: { // Connect, "W=H": the chat, the menus it keeps for later, the poll interval
                String[] size = a.split("\\D+");
                if (size.length > 1) { u.width = Integer.parseInt(size[0]); u.height = Integer.parseInt(size[1]); }
                if (now - u.inChat > ONLINE) post(null, null, u.nick + " entered the chat");
                return chat(s, u)
                    .add(82, 33, 1, "Message", 0, false, 20, "Ok", 1, "Back", "icon",
                        rows("1=To everyone=", "2=Privately to the line's author="))
                    .add(85, 1, 1, "Line", 0, false, 40, "Ok", 1, "Back", "info",
                        rows("1=Write privately=", "2=Who wrote it=", "3=Author's picture="))
                    .add(31, 31, 1, "Menu", 0, false, 30, "Ok", 1, "Back", "sicon",
                        rows("1=Private=excl", "2=Online=male", "3=Profile=icon", "4=Services=sound"))
                    .cmd(110, "20");
            }
            case 15: { // poll and refresh; a melody when private lines came since the last poll
                int newest = u.notified;
                for (Msg m : lines) if (m.to == u) newest = Math.max(newest, m.id);
                if (newest > u.notified) s.cmd(102, "message");
                u.notified = newest;
                return chat(s, u);
            }
            case 20: { // the message menu: "row|selected line id"
                if (a.equals("1")) return input(s, "To everyone", "0");
                Msg m = line(f.length > 2 ? f[2] : "");
                if (m == null) return s.note("Message", "Select a line written by a user first.", true);
                return privately(s, u, m.from);
            }
            case 21: { // send: "~hex text=target" (target 0 = everyone, else a user number)
                int eq = a.lastIndexOf('=');
                String line = dec(a.substring(0, Math.max(eq, 0))).trim(), target = a.substring(eq + 1);
                User to = target.equals("0") ? null : known(target);
                if (line.isEmpty()) s.note("Message", "An empty message is not sent.", false);
                else post(u, to, line);
                return chat(s, u);
            }
            case 22: return privately(s, u, known(a)); // write privately to a user number
            case 30: // the top menu
                switch (a) {
                    case "1": { // private lines to and from the user; OK answers the last correspondent
                        List<Msg> mine = new ArrayList<>();
                        for (Msg m : lines) if (m.to != null && (m.to == u || m.from == u)) mine.add(m);
                        if (mine.isEmpty()) return s.note("Private", "No private messages yet.", false);
                        Msg last = mine.get(mine.size() - 1);
                        String rows = paneRows(mine.subList(Math.max(0, mine.size() - 20), mine.size()));
                        return s.add(50, 5, 9, "Private", 0, false, 22, "Reply", 1, "Back", "excl",
                                (last.from == u ? last.to : last.from).no + rows.substring(rows.indexOf('^')));
                    }
                    case "2": { // who is online: id=nick=details
                        StringBuilder rows = new StringBuilder();
                        int count = 0;
                        for (User o : users.values()) {
                            if (!online(o)) continue;
                            long idle = (now - o.seen) / 60000;
                            rows.append(count++ > 0 ? "^" : "").append(o.no + "=" + enc(o.nick) + "="
                                + enc(o.sexName() + ", #" + o.colour + (idle > 0 ? ", idle " + idle + " min" : "")));
                        }
                        return s.add(51, 11, 1, "Online: " + count, 0, false, 42, "Info", 1, "Back", "male",
                                rows.toString());
                    }
                    case "3": return profile(s, u);
                    case "4": return s.add(53, 1, 1, "Services", 0, false, 36, "Ok", 1, "Back", "sound", rows(
                        "1=Play a tone=sound", "2=Play a melody=sound", "3=Reminder=info", "4=My chat page=info",
                        "5=Update the program (closes it)=excl", "6=Licence=info",
                        "7=Reset the licence=excl", "8=Send a photo=icon", "9=Extra module=icon", "10=Invite by SMS=icon"));
                }
                break;
            case 31: // the profile menu
                switch (a) {
                    case "1": return s.add(60, 12, 1, "Nick", 0, false, 32, "Ok", 1, "Cancel", "", enc(u.nick) + "=16=nick");
                    case "2": return s.add(61, 1, 1, "Sex", 0, false, 33, "Ok", 1, "Back", "icon",
                            rows("1=Male=male", "2=Female=female"));
                    case "3": return s.add(62, 6, 1, "Nick colour", 0, false, 34, "Ok", 1, "Back", "", u.colour);
                    case "4": return s.add(63, 13, 1, "Birthday", 0, false, 35, "Ok", 1, "Cancel", "",
                            (u.birthday != 0 ? u.birthday : now - 20 * 365 * 86400000L) + "=1=birthday");
                    case "5": return picture(s, u, u, false);
                }
                break;
            case 32: { // new nick "~hex nick=nick"
                String nick = dec(a.substring(0, Math.max(a.lastIndexOf('='), 0))).trim();
                if (nick.isEmpty() || nick.length() > 16) throw new Refused("a nick has 1 to 16 characters");
                if (!nick.equals(u.nick)) post(null, null, u.nick + " is now called " + nick);
                u.nick = nick;
                return profileChanged(s, u);
            }
            case 33: u.sex = a.equals("2") ? 2 : 1; return profileChanged(s, u);
            // the colour comes from Integer.toHexString: not always six digits
            case 34:
                u.colour = String.format("%06X", Integer.parseInt(a.trim(), 16) & 0xFFFFFF);
                return profileChanged(s, u);
            case 35: u.birthday = Long.parseLong(a.split("=")[0]); return profileChanged(s, u);
            case 36: // the services menu, one row for each remaining item type
                switch (a) {
                    case "1": s.payload = wav(u); return s.cmd(107, "audio/x-wav");
                    case "2": return s.cmd(102, "message");
                    case "3": return s.add(65, 13, 1, "Reminder time", 0, false, 37, "Ok", 1, "Cancel", "",
                            (now + 5 * 60000) + "=3=reminder");
                    case "4": return s.add(66, 17, 1, "", 0, false, 0, "", 0, "", "",
                            enc("http://" + host + "/users/" + u.no) + "=" + enc("The page cannot be opened"));
                    case "5": return s.add(67, 18, 1, "", 0, false, 0, "", 0, "", "",
                            enc("http://" + host + "/LiveChat.JAD") + "=" + enc("The update cannot be loaded"));
                    case "6": // the status stays unregistered: only a licence server could change it
                        return s.cmd(111, "1").note("Licence", "Demo version: user " + u.no + " is not registered.", false);
                    case "7":
                        return s.add(68, 104, 1, "Licence", 0, false, 1, "Ok", 0, "", "excl",
                                enc("The licence of user " + u.no + " was reset.") + "=");
                    case "8": return s.add(69, 14, 1, "Photo", 0, false, 38, "Send", 1, "Cancel", "", "");
                    case "9": return s.add(71, 16, 1, "Extra module", 0, false, 1, "Ok", 0, "", "info",
                            "chat=" + enc("The extra module for user " + u.no + " is not installed."));
                    case "10": return s.add(73, 19, 1, "Invite", 0, false, 1, "Send", 1, "Cancel", "",
                            "=" + enc("Join me in Live Chat: " + u.nick + ", user " + u.no) + "=");
                }
                break;
            case 37: { // reminder time "millis=reminder": a timer line
                long at = Long.parseLong(a.split("=")[0]);
                if (at <= now) return s.note("Reminder", "That time has passed.", false);
                return s.add(24, 24, 1, "Reminder at " + time(at, "HH:mm"), 0, false, 0, "", 0, "", "", "" + at);
            }
            case 38: return s.note("Photo", "Photo received, " + payload.length + " bytes.", false);
            case 40: { // the line menu: the MIDlet does not send the selected line, so pick it here
                StringBuilder rows = new StringBuilder();
                for (int i = lines.size() - 1, n = 0; i >= 0 && n < 10; i--) {
                    Msg m = lines.get(i);
                    if (m.from == null || !visible(m, u)) continue;
                    String t = m.from.nick + ": " + m.text;
                    if (t.length() > 40) t = t.substring(0, 40);
                    rows.append(n++ > 0 ? "^" : "").append(a + "-" + m.id + "=" + enc(t) + "=" + m.from.icon());
                }
                if (rows.length() == 0) return s.note("Line", "No lines written by users yet.", true);
                return s.add(72, 1, 1, "Which line?", 0, true, 41, "Ok", 1, "Back", "info", rows.toString());
            }
            case 41: { // "action-lineId" from the line picker
                String[] pick = a.split("-");
                Msg m = line(pick[1]);
                if (m == null) throw new Refused("no line " + pick[1]);
                if (pick[0].equals("1")) return privately(s, u, m.from);
                if (pick[0].equals("2")) return card(s, m.from, true);
                if (pick[0].equals("3")) return picture(s, u, m.from, true);
                break;
            }
            case 42: return card(s, known(a), false); // a user from the online table
            case 511: // Help -> More, kept five minutes in the MIDlet's cache
                long count = users.values().stream().filter(o -> o.no.length() > 2).count();
                return s.add(511, 2, 2, "More", 5, false, 1, "Ok", 0, "", "info", enc("Live Chat test server\r"
                    + count + " users, " + lines.size() + " lines\rYou: " + u.nick + ", user " + u.no) + "=");
        }
        throw new Refused("unknown page " + text);
    }

    /** The status line (online men^women) and the chat pane (lastId^rows) as u sees them. */
    private Script chat(Script s, User u) {
        int men = 0, women = 0;
        for (User o : users.values()) if (online(o)) { if (o.sex == 2) women++; else men++; }
        List<Msg> shown = new ArrayList<>();
        for (int i = lines.size() - 1; i >= 0 && shown.size() < 20; i--)
            if (visible(lines.get(i), u)) shown.add(0, lines.get(i));
        u.inChat = System.currentTimeMillis();
        return s.add(501, 32, 1, "", 0, false, 0, "", 0, "", "", men + "^" + women)
                .add(11, 30, 9, "", 0, false, -20, "", -40, "", "", paneRows(shown));
    }

    /** "lastId^id=RRGGBB=icon=nick=text^..." for the chat pane and the private list. */
    private static String paneRows(List<Msg> shown) {
        StringBuilder sb = new StringBuilder().append(shown.isEmpty() ? 0 : shown.get(shown.size() - 1).id);
        for (Msg m : shown) {
            String nick = m.from == null ? "* " : m.from.nick + (m.to != null ? " > " + m.to.nick : "") + ": ";
            sb.append("^" + m.id + "=" + (m.from == null ? "808080" : m.from.colour) + "="
                    + (m.from == null ? "info" : m.from.icon()) + "=" + enc(nick) + "=" + enc(m.text));
        }
        return sb.toString();
    }

    /** A text input for a chat line (OK sends "21|~hex text=target"); replaces the item below it. */
    private static Script input(Script s, String title, String target) {
        return s.add(12, 12, 1, title, 0, true, 21, "Send", 1, "Cancel", "", "=200=" + target);
    }

    private static Script privately(Script s, User from, User to) {
        if (to == from) return s.note("Message", "You cannot write privately to yourself.", true);
        return input(s, "Privately to " + to.nick, to.no);
    }

    /** A user's card (type 2); OK writes to the user privately (event 22). */
    private Script card(Script s, User o, boolean replace) {
        int count = 0;
        for (Msg m : lines) if (m.from == o) count++;
        long idle = (System.currentTimeMillis() - o.seen) / 60000;
        return s.add(70, 2, 1, o.nick, 0, replace, 22, "Write", 1, "Back", o.icon(), enc("Nick: " + o.nick
                + "\rUser: " + o.no + "\rSex: " + o.sexName() + "\rColour: #" + o.colour + "\rBirthday: "
                + (o.birthday == 0 ? "not set" : time(o.birthday, "d.MM.yyyy")) + "\rLines: " + count
                + "\rSeen: " + (idle == 0 ? "now" : idle + " min ago")) + "=" + o.no);
    }

    /** The profile menu: rows id=name=value=icon; event 31. */
    private static Script profile(Script s, User u) {
        return s.add(52, 1, 1, "Profile", 0, false, 31, "Change", 1, "Back", "icon",
                "1=" + enc("Nick") + "=" + enc(u.nick) + "=^2=" + enc("Sex") + "=" + enc(u.sexName())
                + "=^3=" + enc("Colour") + "=" + enc("#" + u.colour) + "=^4=" + enc("Birthday") + "="
                + enc(u.birthday == 0 ? "-" : time(u.birthday, "d.MM.yyyy")) + "=^5=" + enc("Picture") + "="
                + enc("show") + "=");
    }

    /** After a change: pop the editor and the old profile menu (101 pops 2 less the input
     *  the MIDlet has closed itself), then the new profile menu and the chat. */
    private Script profileChanged(Script s, User u) {
        return chat(profile(s.cmd(101, "2"), u), u);
    }

    /** A user's picture (type 15): a PNG sized for the viewer's screen. */
    private static Script picture(Script s, User viewer, User o, boolean replace) {
        s.payload = png(o, Math.max(32, Math.min(120, Math.min(viewer.width, viewer.height) / 2)) / 8 * 8);
        return o == viewer ? s.add(64, 15, 1, o.nick, 0, replace, 1, "Ok", 0, "", o.icon(), o.no)
                : s.add(64, 15, 1, o.nick, 0, replace, 22, "Write", 1, "Back", o.icon(), o.no);
    }

    // ---- media and text -----------------------------------------------------

    /** A symmetric 8x8 pattern in the user's colour, seeded by the user's number. */
    static byte[] png(User u, int side) {
        BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(u.no.hashCode());
        boolean[] on = new boolean[64];
        for (int i = 0; i < 32; i++) on[i / 4 * 8 + i % 4] = on[i / 4 * 8 + 7 - i % 4] = random.nextBoolean();
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                img.setRGB(x, y, x == 0 || y == 0 || x == side - 1 || y == side - 1 ? 0x404040
                        : on[y * 8 / side * 8 + x * 8 / side] ? Integer.parseInt(u.colour, 16) : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }

    /** A 0.4 s tone, 8 kHz 8-bit mono WAV, its pitch from the user's colour. */
    static byte[] wav(User u) {
        int n = 3200;
        double step = 2 * Math.PI * (400 + Integer.parseInt(u.colour, 16) % 600) / 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
         .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
         .put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) (128 + 90 * Math.min(1, Math.min(i, n - i) / 400.0) * Math.sin(step * i)));
        return b.array();
    }

    /** Every character as ~hex (lowercase): "Ok" -> "~4f~6b". */
    static String enc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) sb.append('~').append(Integer.toHexString(c));
        return sb.toString();
    }

    /** A plain start, then ~hex characters; a part that is not hex stays as written. */
    static String dec(String s) {
        String[] parts = s.split("~", -1);
        StringBuilder sb = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            try {
                sb.append((char) Integer.parseInt(parts[i], 16));
            } catch (NumberFormatException e) {
                sb.append('~').append(parts[i]);
            }
        }
        return sb.toString();
    }

    /** Menu rows "id=label=icon", the labels encoded. */
    static String rows(String... rows) {
        StringBuilder sb = new StringBuilder();
        for (String row : rows) {
            String[] c = row.split("=", -1);
            sb.append(sb.length() > 0 ? "^" : "").append(c[0] + "=" + enc(c[1]) + "=" + c[2]);
        }
        return sb.toString();
    }

    static String time(long millis, String pattern) { return new SimpleDateFormat(pattern).format(new Date(millis)); }
}

package dvr;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the DVR, a device that can't be had here: a plain HTTP server that answers what
 * the app asks (login with digest authentication, the settings table, events, playback, dome
 * moves and the channels' video) from its own state, the recorded clip stubs/clip.m4v and the
 * settings table stubs/dvr-config.txt. Channels 1 and 2 show the clip (channel 2 has a dome),
 * channel 3 is an IP camera sending JPEG pictures it draws itself, channel 4 has no camera.
 *
 * Start from the project's root: java stubs/dvr/DvrServer.java [port]
 */
public final class DvrServer {
    static final int CHANNELS = 4;
    static final int IP_CAMERA = 3;
    static final int NO_CAMERA = 4;
    static final String[] USERS = {"admin", "admin", "user", "user"};
    static final int EVENTS = 2500;
    static final int BATCH = 1000;

    final int port;
    final int maxSessions;
    final long recordStart;
    final List<byte[]> pictures = new ArrayList<>();
    final List<String[]> table = new ArrayList<>();
    final Map<String, Session> sessions = new HashMap<>();
    final String[] domeMoves = new String[CHANNELS + 1];
    final SecureRandom random = new SecureRandom();
    private ServerSocket server;

    static final class Session {
        String user;
        int batch = 0;
        long startTime = 0;
    }

    public DvrServer(int port, int maxSessions) throws IOException {
        this.port = port;
        this.maxSessions = maxSessions;
        this.recordStart = System.currentTimeMillis() / 1000 - 24 * 3600;
        byte[] clip = Files.readAllBytes(Paths.get("stubs", "clip.m4v"));
        // one picture per visual object sequence start code
        int start = 0;
        for (int i = 4; i + 3 < clip.length; i++) {
            if (clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 1 && (clip[i + 3] & 0xFF) == 0xB0) {
                pictures.add(java.util.Arrays.copyOfRange(clip, start, i));
                start = i;
            }
        }
        pictures.add(java.util.Arrays.copyOfRange(clip, start, clip.length));
        for (String line : Files.readAllLines(Paths.get("stubs", "dvr-config.txt"))) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                table.add(line.split("\\|", -1));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        DvrServer dvr = new DvrServer(port, 4);
        System.out.println("stand-in DVR on port " + dvr.start() + ", users admin/admin and user/user");
        Thread.currentThread().join();
    }

    /** Listens on the port (0: a free one) and returns it. */
    public int start() throws IOException {
        server = new ServerSocket(port);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** The last move sent to a channel's dome. */
    public synchronized String domeMove(int channel) {
        return domeMoves[channel];
    }

    public synchronized String tableValue(String name) {
        for (String[] row : table) {
            if (row[0].trim().equals("[" + name + "]")) {
                return row[4];
            }
        }
        return null;
    }

    public synchronized int sessionCount() {
        return sessions.size();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            if (requestLine == null || requestLine.split(" ").length < 2) {
                return;
            }
            String target = requestLine.split(" ")[1];
            OutputStream out = s.getOutputStream();
            if (target.startsWith("/ivop.get")) {
                stream(out, query(target));
            } else {
                answer(out, target, headers, s.getLocalAddress().getHostAddress());
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private void answer(OutputStream out, String target, Map<String, String> headers, String host)
            throws IOException {
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        Map<String, String> query = query(target);
        if (path.equals("/")) {
            // the DDNS step: the address of the DVR in the body, no Location header
            send(out, 302, "", "<HTML><A HREF=\"http://" + host + ":" + port + "/\">moved</A></HTML>");
            return;
        }
        if (path.equals("/info.get")) {
            send(out, 200, "", "StartTime=[" + recordStart + "]\nEndTime=[" + now() + "]\n");
            return;
        }
        if (path.startsWith("/auth/")) {
            String user = authenticate(headers.get("authorization"));
            if (user == null) {
                String nonce = Long.toHexString(random.nextLong() | Long.MIN_VALUE);
                // the client takes the nonce from characters 50 to 65 of the parameters
                send(out, 401, "WWW-Authenticate: Digest realm=\"DVR\", qop=\"auth\", opaque=\"0000000\", nonce=\""
                        + nonce + "\"\r\n", "<HTML>Authentication Error</HTML>");
                return;
            }
            if (path.equals("/auth/login")) {
                send(out, 200, "", login(user));
            } else if (path.equals("/auth/config.get")) {
                send(out, 200, "", configTable());
            } else if (path.equals("/auth/config.set")) {
                Session session = session(query);
                send(out, 200, "", session != null && session.user.startsWith("admin") && applyConfig(query)
                        ? "Success" : "Failed");
            } else {
                send(out, 404, "", "Not Found");
            }
            return;
        }
        Session session = session(query);
        if (session == null) {
            send(out, 200, "", "Failed: no such session");
            return;
        }
        synchronized (this) {
            if (path.equals("/event.get")) {
                send(out, 200, "", events(session, query));
                return;
            } else if (path.equals("/event.set")) {
                int index = Integer.parseInt(query.get("Index"));
                session.startTime = eventTime(index);
            } else if (path.equals("/Playback.set")) {
                session.startTime = Long.parseLong(query.get("StartTime"));
            } else if (path.equals("/dome.set")) {
                int channel = Integer.parseInt(query.get("CH"));
                String move = target.substring(target.indexOf('?') + 1, target.indexOf('&'));
                domeMoves[channel] = move;
                System.out.println("dome CH" + channel + " (id " + query.get("DOME_ID") + "): " + move);
            } else if (path.equals("/Forcekick.set")) {
                sessions.remove(query.get("THREAD_ID"));
            } else if (!path.equals("/bandwidth.set") && !path.equals("/showpbch.set")) {
                send(out, 404, "", "Not Found");
                return;
            }
        }
        send(out, 200, "", "Success");
    }

    private synchronized String login(String user) {
        if (sessions.size() >= maxSessions) {
            return "connecting full";
        }
        StringBuilder id = new StringBuilder();
        while (id.length() < 64) {
            id.append(Long.toHexString(random.nextLong() | Long.MIN_VALUE));
        }
        Session session = new Session();
        session.user = user;
        sessions.put(id.substring(0, 64), session);
        return "ID=[" + id.substring(0, 64) + "]MODEL_ID=[35]BRAND_ID=[1]CHANNELS=[" + CHANNELS
                + "]DOME_PROTOCOL=[0,2,0,0,]DOME_PROTOCOL_NAME=[,PELCO-D,,,]DOME_ID=[0,1,0,0,]"
                + "CAMERA_TITLE=[Gate,Dome,IP Camera,Garage,]TOTAL_PPS=[120]MJPEG=[0]TRANSCODER=[0]";
    }

    private synchronized Session session(Map<String, String> query) {
        return sessions.get(query.get("THREAD_ID"));
    }

    /** The user whose digest response matches, or null. */
    private String authenticate(String header) {
        if (header == null || !header.startsWith("Digest ")) {
            return null;
        }
        Map<String, String> p = new HashMap<>();
        for (String part : header.substring(7).split(",")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                p.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim().replace("\"", ""));
            }
        }
        for (int i = 0; i < USERS.length; i += 2) {
            if (USERS[i].equals(p.get("username"))) {
                String ha1 = md5(USERS[i] + ":DVR:" + USERS[i + 1]);
                String ha2 = md5("GET:" + p.get("uri"));
                String expected = md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce")
                        + ":auth:" + ha2);
                return expected.equals(p.get("response")) ? USERS[i] : null;
            }
        }
        return null;
    }

    private synchronized String configTable() {
        StringBuilder html = new StringBuilder("<table><tr><td>Menu</td></tr>\n");
        for (String[] row : table) {
            html.append("<tr><td>").append(String.join("</td><td>", row)).append("</td></tr>\n");
        }
        // the sentinel row, left uncounted by the client
        html.append("<tr><td>[END]</td><td>NONE</td><td>(null)</td><td></td><td></td><td></td><td></td>"
                + "<td></td><td></td><td></td><td></td></tr>\n</table>");
        return html.toString();
    }

    /** Applies Name=value and Name[i]=value pairs; false when a name is unknown. */
    private synchronized boolean applyConfig(Map<String, String> query) {
        for (Map.Entry<String, String> pair : query.entrySet()) {
            String key = pair.getKey();
            if (key.equals("THREAD_ID") || key.equals("PCLanguage")) {
                continue;
            }
            int index = 0;
            if (key.endsWith("]")) {
                index = Integer.parseInt(key.substring(key.indexOf('[') + 1, key.length() - 1));
                key = key.substring(0, key.indexOf('['));
            }
            String name = "[" + key.replace('_', ' ') + "]";
            String[] row = null;
            for (String[] candidate : table) {
                if (candidate[0].trim().equals(name)) {
                    row = candidate;
                }
            }
            if (row == null) {
                return false;
            }
            String[] values = row[4].split(",", -1);
            values[index] = pair.getValue();
            row[4] = String.join(",", values);
            System.out.println("config " + name + " = " + row[4]);
        }
        return true;
    }

    /** Event n (from 1): every 4th is a video loss on the channel without camera. */
    private long eventTime(int n) {
        return recordStart + (long) n * (24 * 3600) / (EVENTS + 1);
    }

    private String events(Session session, Map<String, String> query) {
        if (query.containsKey("START")) {
            session.batch = 0;
        } else if (query.containsKey("NEXT")) {
            session.batch = Math.min(session.batch + 1, (EVENTS - 1) / BATCH);
        } else if (query.containsKey("PRE")) {
            session.batch = Math.max(session.batch - 1, 0);
        }
        StringBuilder html = new StringBuilder("<table><tr><td>No</td><td></td><td>Time</td><td>CH</td>"
                + "<td>Index</td><td>Type</td></tr>\n");
        int first = session.batch * BATCH + 1;
        for (int n = first; n <= EVENTS && n < first + BATCH; n++) {
            int channel = n % 4 == 0 ? NO_CAMERA : 1 + n % 3;
            String type = n % 4 == 0 ? "L" : (n % 3 == 0 ? "A" : "M");
            html.append("<tr><td>").append(n).append("</td><td>0</td><td>").append(eventTime(n))
                    .append("</td><td>").append(channel).append("</td><td>").append(n)
                    .append("</td><td>").append(type).append("</td></tr>\n");
        }
        return html.append("</table>").toString();
    }

    /** Frames of the channel, a few a second, until the client goes away. */
    private void stream(OutputStream out, Map<String, String> query) throws IOException {
        Session session = session(query);
        String file = query.keySet().stream().filter(k -> k.startsWith("intra")).findFirst().orElse("intra1.mp4");
        int channel = Integer.parseInt(file.substring(5, file.indexOf('.')));
        if (session == null || channel < 1 || channel > CHANNELS) {
            send(out, 404, "", "Not Found");
            return;
        }
        if (channel == NO_CAMERA) {
            send(out, 200, "", "<HTML>NO VIDEO</HTML>");
            return;
        }
        out.write("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        long begin = System.currentTimeMillis();
        long first = session.startTime != 0 ? session.startTime : now();
        boolean playback = session.startTime != 0;
        for (int k = 0; ; k++) {
            long time = first + (System.currentTimeMillis() - begin) / 1000;
            byte[] picture = channel == IP_CAMERA ? drawPicture(time) : pictures.get(k % pictures.size());
            out.write(frame(picture, time, playback));
            out.flush();
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Header (16 bytes), block (16), trailer (32), then the picture. */
    public static byte[] frame(byte[] picture, long time, boolean recorded) {
        byte[] frame = new byte[64 + picture.length];
        frame[0] = '@';
        frame[1] = '2';
        writeInt(frame, 4, 32 + picture.length);
        writeInt(frame, 8, (int) time);
        frame[12] = 8;
        frame[14] = 1;
        for (int i = 0; i < 15; i++) {
            frame[15] ^= frame[i];
        }
        frame[16] = (byte) (recorded ? 1 : 0);
        frame[32 + 3] = (byte) 0xD0;
        System.arraycopy(picture, 0, frame, 64, picture.length);
        return frame;
    }

    private static byte[] drawPicture(long time) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 90, 140));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.ORANGE);
        g.fillRect((int) (time % 10) * 28, 150, 40, 40);
        g.setColor(Color.WHITE);
        g.drawString("IP camera " + new java.util.Date(time * 1000), 10, 40);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private static void writeInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Map<String, String> query(String target) {
        Map<String, String> query = new HashMap<>();
        int mark = target.indexOf('?');
        if (mark != -1) {
            for (String pair : target.substring(mark + 1).split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq == -1 ? pair : pair.substring(0, eq), eq == -1 ? "" : pair.substring(eq + 1));
            }
        }
        return query;
    }

    private static void send(OutputStream out, int code, String headers, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        String status = code == 200 ? "OK" : code == 302 ? "Found" : code == 401 ? "Unauthorized" : "Not Found";
        out.write(("HTTP/1.0 " + code + " " + status + "\r\n" + headers + "Content-Type: text/html\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                return line.length() == 0 ? null : line.toString();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

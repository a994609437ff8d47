/*
 * Runs a radio station on the loopback address. A daemon accept thread hands each connection to
 * its own daemon thread, which reads the request line and headers and then answers according to
 * the path. A /stream client gets one silent 417-byte frame after another, cut so that a title
 * block lands after every METAINT audio bytes when it asked for metadata. After each frame the
 * thread sleeps until sent × 8 / BITRATE milliseconds have passed since it began; one frame is
 * 3336 bits, so about 26 ms at 128 kbps. The listener, peak and unique counts are changed and read
 * under the object's lock, by stream and by /7.html.
 */
package station;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Stands in for the internet radio stations of the Radio screens, which cannot be reached here:
 * a small Shoutcast-style server on 127.0.0.1. It serves
 * - /stream: endless silent MP3 at 128 kbps; with "Icy-MetaData: 1" a StreamTitle block follows
 *   every METAINT bytes, and the title moves to the next song every songSeconds;
 * - /7.html: current listeners, status, peak, max, unique listeners, bitrate, song title;
 * - /listen.pls and /listen.m3u: playlists that list /stream;
 * - /archive.mp3: a short silent MP3 with ID3 tags.
 */
public final class ShoutcastStation {
    public static final int PORT = 18138;
    public static final int METAINT = 8192;
    /**
     * Only reported in /7.html; stream never turns a listener away, whereas a Shoutcast server
     * refuses listeners once it is full.
     */
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 128;
    public static final String[] SONGS = {
        "The Lanterns - Harbour Lights", "Mira Sol - Open Road", "Quiet Engines - Northbound", "Ada Vale - Paper Moons"
    };
    public static final String ARCHIVE_TITLE = "Last Show";
    public static final String ARCHIVE_ARTIST = "Mivorio Radio";
    public static final String ARCHIVE_ALBUM = "Recordings";
    public static final String ARCHIVE_YEAR = "2024";

    /** MPEG-1 layer III, 128 kbps, 44.1 kHz: a 417-byte frame whose zero data decodes to silence. */
    private static final byte[] FRAME = new byte[417];

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0x64;
    }

    private final ServerSocket server;
    private final long songMillis;
    private final long started = System.currentTimeMillis();
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int listeners;
    private int peakListeners;

    /** Starts the station on PORT; each song lasts songSeconds. */
    public static ShoutcastStation start(int songSeconds) throws IOException {
        return new ShoutcastStation(PORT, songSeconds);
    }

    public ShoutcastStation(int port, int songSeconds) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        songMillis = songSeconds * 1000L;
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "station");
        accept.setDaemon(true);
        accept.start();
    }

    public String getSongTitle() {
        return SONGS[(int) ((System.currentTimeMillis() - started) / songMillis % SONGS.length)];
    }

    public synchronized int getListeners() {
        return listeners;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread client = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "station-client");
                client.setDaemon(true);
                client.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            boolean icy = false;
            String agent = "";
            for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
                String lower = line.toLowerCase();
                icy |= lower.startsWith("icy-metadata:") && lower.endsWith("1");
                if (lower.startsWith("user-agent:")) {
                    agent = line.substring(11).trim();
                }
            }
            String path = request == null ? "" : request.split(" ")[1];
            OutputStream out = socket.getOutputStream();
            String base = "http://127.0.0.1:" + server.getLocalPort();
            if (path.equals("/stream")) {
                stream(out, icy, socket.getInetAddress().getHostAddress() + " " + agent);
            } else if (path.equals("/7.html")) {
                String body;
                synchronized (this) {
                    body = "<html><body>" + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                            + uniqueListeners.size() + "," + BITRATE + "," + getSongTitle() + "</body></html>";
                }
                reply(out, "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/listen.pls")) {
                reply(out, "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\nFile1=" + base + "/stream\nTitle1=Mivorio Radio\n"
                        + "Length1=-1\nVersion=2\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/listen.m3u")) {
                reply(out, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1,Mivorio Radio\n" + base + "/stream\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/archive.mp3")) {
                reply(out, "audio/mpeg", archive());
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            // The listener went away.
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    private static void reply(OutputStream out, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    /** Sends frames at the stream's bitrate, with a metadata block after every METAINT bytes. */
    private void stream(OutputStream out, boolean icy, String listener) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(listener);
        }
        try {
            // Answers with an HTTP/1.0 status line, where a Shoutcast v1 server answers "ICY 200
            // OK".
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Mivorio Radio\r\nicy-br: " + BITRATE + "\r\n"
                    + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            long sent = 0;
            long begin = System.currentTimeMillis();
            int untilMeta = METAINT;
            while (true) {
                for (int i = 0; i < FRAME.length; ) {
                    int n = icy ? Math.min(FRAME.length - i, untilMeta) : FRAME.length - i;
                    out.write(FRAME, i, n);
                    i += n;
                    untilMeta -= n;
                    if (icy && untilMeta == 0) {
                        out.write(metadata());
                        untilMeta = METAINT;
                    }
                }
                out.flush();
                sent += FRAME.length;
                long due = begin + sent * 8 / BITRATE;
                long wait = due - System.currentTimeMillis();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private byte[] metadata() {
        byte[] text = ("StreamTitle='" + getSongTitle() + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    /** An ID3v2.3 tag (title, artist, album, year) and ten seconds of silent frames. */
    private static byte[] archive() throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        String[][] tags = {{"TIT2", ARCHIVE_TITLE}, {"TPE1", ARCHIVE_ARTIST}, {"TALB", ARCHIVE_ALBUM}, {"TYER", ARCHIVE_YEAR}};
        for (String[] tag : tags) {
            byte[] value = tag[1].getBytes(StandardCharsets.ISO_8859_1);
            frames.write(tag[0].getBytes(StandardCharsets.ISO_8859_1));
            int size = value.length + 1;
            frames.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
            frames.write(value);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        int size = frames.size();
        file.write(new byte[] {'I', 'D', '3', 3, 0, 0,
            (byte) ((size >> 21) & 0x7F), (byte) ((size >> 14) & 0x7F), (byte) ((size >> 7) & 0x7F), (byte) (size & 0x7F)});
        frames.writeTo(file);
        for (int i = 0; i < 383; i++) {
            file.write(FRAME);
        }
        return file.toByteArray();
    }
}

/*
 * Starts the server once per class on a daemon thread and waits until its port accepts a
 * connection. The tests then check the server's answers over raw sockets and its Swing console
 * through the open frames. The request helper sends a bare request line and reads until the server
 * closes, so each check compares the whole response, head included. All tests share one server
 * with its queues and states, and each test uses its own ids.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the real program in this JVM, as main starts it, and speaks HTTP to it on port 8978. The
 * working directory is target/run/work (see pom.xml), so ../HB4-Plans and ../ lie under target/run.
 */
public class ServerTest {

    /**
     * The console label must reach this text once the server is bound; it is compared with equals,
     * so every character, the accented ones included, must match.
     */
    static final String STARTED = "Serveur d\u00e9marr\u00e9; Vous pouvez maintenant lancer votre HB Geomat.";

    @BeforeClass
    public static void startServer() throws Exception {
        // The fixture files are written before main runs, relative to the working directory, so
        // the server finds them under ../HB4-Plans and ../HB4-Data; ../secret.txt sits one level
        // above the plans folder for the path check.
        write("../HB4-Plans/index.html", "<html>plans</html>");
        write("../HB4-Plans/plan.svg", "<svg/>");
        write("../HB4-Data/a.xml", "<a/>");
        write("../secret.txt", "secret");

        Thread thread = new Thread(() -> Server.main(new String[0]));
        // As a daemon thread, the thread running main never keeps the test JVM alive after the
        // tests end.
        thread.setDaemon(true);
        thread.start();
        // Polls every 100 ms for up to 20 seconds: each refused connection is retried, and once
        // the deadline passes the last connection error is rethrown, failing the whole class.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket probe = new Socket("localhost", 8978)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > deadline) throw e;
                Thread.sleep(100);
            }
        }
    }

    static void write(String name, String text) throws Exception {
        Path path = Path.of(name);
        // The relative paths used here all have a parent, so their folders can be created; folders
        // that already exist are left as they are.
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    /** Sends one raw request and returns all that comes back before the server closes. */
    static String request(String requestLine) throws Exception {
        try (Socket socket = new Socket("localhost", 8978)) {
            // A 5-second read timeout makes a server that never closes fail the test with an
            // exception instead of hanging.
            socket.setSoTimeout(5000);
            // The empty line ends the header block; ISO-8859-1 maps each char to one byte, so the
            // text read back matches the bytes sent.
            socket.getOutputStream().write((requestLine + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // transferTo reads until end of stream, so the result holds the whole response only
            // once the server closes the connection.
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.ISO_8859_1);
        }
    }

    static String get(String path) throws Exception {
        return request("GET " + path + " HTTP/1.0");
    }

    /** The body of a 200 text/plain answer. */
    static String text(String path) throws Exception {
        String response = get(path);
        // The status line has an empty reason phrase and is followed only by Content-Type; on a
        // mismatch, the whole response becomes the assertion message.
        String head = "HTTP/1.0 200 \r\nContent-Type: text/plain\r\n\r\n";
        assertTrue(response, response.startsWith(head));
        return response.substring(head.length());
    }

    static <T extends Component> T find(Class<T> type) {
        for (Frame frame : Frame.getFrames()) {
            // Only a visible frame with the console title is searched, so other frames open in the
            // JVM are skipped.
            if (frame.isVisible() && frame.getTitle().equals("HB-Geomat, server console")) {
                T found = find(frame, type);
                if (found != null) return found;
            }
        }
        throw new AssertionError("no visible console with a " + type.getSimpleName());
    }

    static <T extends Component> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            // The search is depth-first in component order, and the first match wins.
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void consoleShowsStartedMessageOnceBound() throws Exception {
        JLabel label = find(JLabel.class);
        long deadline = System.currentTimeMillis() + 5000;
        // The label can show other text while the server starts, so it is polled every 50 ms for
        // up to 5 seconds before the final assertion.
        while (!STARTED.equals(label.getText()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(STARTED, label.getText());
    }

    @Test
    public void pollingTestAnswersGreeting() throws Exception {
        assertEquals("ECOHello CGI world !\r\n\r\n", text("/cgi/polling-test"));
    }

    @Test
    public void messageQueuesAreFirstInFirstOut() throws Exception {
        // A put answers with an empty response with no status line; the second put shows that
        // parameter order does not matter.
        assertEquals("", get("/cgi/put_message?id=q1&msg=first"));
        get("/cgi/put_message?msg=second&id=q1");
        assertEquals("first\r\n", text("/cgi/get_message?id=q1"));
        assertEquals("second\r\n", text("/cgi/get_message?id=q1"));
        // An emptied queue and a never-used id both read as NULL.
        assertEquals("NULL\r\n", text("/cgi/get_message?id=q1"));
        assertEquals("NULL\r\n", text("/cgi/get_message?id=nobody"));
    }

    @Test
    public void statesAreSetOverwrittenAndRead() throws Exception {
        assertEquals("", get("/cgi/set_state?id=s1&state=open"));
        assertEquals("open\r\n", text("/cgi/get_state?id=s1"));
        get("/cgi/set_state?id=s1&state=closed");
        assertEquals("closed\r\n", text("/cgi/get_state?id=s1"));
        assertEquals("NULL\r\n", text("/cgi/get_state?id=unknown"));
    }

    @Test
    public void initStateEmptiesQueuesAndStates() throws Exception {
        get("/cgi/put_message?id=r1&msg=kept");
        get("/cgi/set_state?id=r1&state=kept");
        assertEquals("", get("/cgi/init_state"));
        assertEquals("NULL\r\n", text("/cgi/get_message?id=r1"));
        assertEquals("NULL\r\n", text("/cgi/get_state?id=r1"));
    }

    @Test
    public void filesComeFromTheirBaseFolders() throws Exception {
        // The root maps to index.html in ../HB4-Plans, Content-Type follows the file extension,
        // and a path under /HB4-Data/ is served from ../HB4-Data instead.
        assertEquals("HTTP/1.0 200 \r\nContent-Type: text/html\r\n\r\n<html>plans</html>", get("/"));
        assertEquals("HTTP/1.0 200 \r\nContent-Type: image/svg+xml\r\n\r\n<svg/>", get("/plan.svg"));
        assertEquals("HTTP/1.0 200 \r\nContent-Type: text/xml\r\n\r\n<a/>", get("/HB4-Data/a.xml"));
        assertTrue(get("/missing.svg").startsWith("HTTP/1.0 404 \r\n"));
        // ../secret.txt exists, but lies outside ../HB4-Plans.
        assertTrue(get("/../secret.txt").startsWith("HTTP/1.0 404 \r\n"));
    }

    @Test
    public void otherMethodsAndIncompleteLinesGetNoResponse() throws Exception {
        // A POST, an empty line and a GET with no path each get the connection closed with no
        // bytes sent.
        assertEquals("", request("POST /cgi/polling-test HTTP/1.0"));
        assertEquals("", request(""));
        // A request line with no path is closed too, not left open.
        assertEquals("", request("GET"));
    }

    @Test
    public void stopButtonExitsWithStatusZero() throws Exception {
        JButton button = find(JButton.class);
        // A one-element array lets the anonymous class record the exit code; -1 remains if exit is
        // never requested.
        int[] status = {-1};
        // Catches the exit request, so that the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission keeps the rest of the test JVM working under this
            // manager.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing keeps System.exit from ending the JVM after the code has been recorded.
                throw new SecurityException("exit caught");
            }
        });
        try {
            button.doClick();
        } catch (SecurityException expected) {
        } finally {
            // The manager is cleared in finally, so no later test runs under it.
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
    }
}

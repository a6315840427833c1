/*
 * Tests the text-extraction HTTP service in two ways: one httpSrv runs in this JVM on a free
 * loopback port, started once while the class initializes, and Main runs in child JVMs to check
 * startup, idle exit and a port that is already taken. Requests go through send and assertAnswer,
 * which check the status and that the body contains the expected snippets. Child processes are
 * started by java, followed by assertReady, which blocks until the child prints its ready line,
 * and then assertExit.
 */
import static java.nio.charset.StandardCharsets.UTF_16BE;
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class httpSrvTest {

    /**
     * This field must stay above port, because static fields initialize in textual order and
     * start() calls srv.start; in the other order start would get a null srv.
     */
    static httpSrv srv = new httpSrv();

    // in-process server as Main starts it; the idle time outlasts the test run, since IdleImpl ends the JVM
    static int port = start();

    /**
     * Runs once during class initialization, so every test shares this server; checked exceptions
     * are rethrown unchecked because a static initializer cannot throw them.
     */
    static int start() {
        try {
            int p = freePort();
            srv.start("127.0.0.1", p, 3600);
            return p;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Port 0 makes the OS choose a free port, which is returned after the socket closes; another
     * process could still bind it before the server does.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static String fixture(String name) {
        return new File("src/test/resources/" + name).getAbsolutePath();
    }

    /**
     * Only the path is URL-encoded and the type is appended raw, so type ".txt" with path "/a b"
     * gives "?type=.txt&path=%2Fa+b".
     */
    static String query(String type, String path) {
        return "?type=" + type + "&path=" + URLEncoder.encode(path, UTF_8);
    }

    static HttpResponse<String> send(int p, String method, String target) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + p + target))
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        // The body is always decoded as UTF-8, whatever charset the response declares.
        return HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString(UTF_8));
    }

    static String assertAnswer(int p, String method, String target, int code, String... parts) throws Exception {
        HttpResponse<String> resp = send(p, method, target);
        // The body is the failure message, so the server's error text shows when the status
        // differs.
        assertEquals(code, resp.statusCode(), resp.body());
        // Each part only has to appear somewhere in the body; its order is not checked.
        for (String part : parts) {
            assertTrue(resp.body().contains(part), part + " not in " + resp.body());
        }
        return resp.body();
    }

    // a separate JVM on the test class path
    static Process java(String... args) throws Exception {
        // The child uses the running java executable and surefire's class path when it is set, so
        // it sees the compiled and test classes; get() throws if the command is unknown.
        List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().get(), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        cmd.addAll(List.of(args));
        // Stderr is merged into stdout so that assertReady and the busy-port check read both
        // streams.
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    static void assertReady(Process proc) throws Exception {
        BufferedReader out = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        String line;
        // If the child exits before printing the ready line, readLine returns null, the loop ends
        // and the assertion below fails instead of hanging.
        while ((line = out.readLine()) != null && !line.equals("server ready")) {
        }
        assertEquals("server ready", line);
    }

    static void assertExit(Process proc, int code) throws Exception {
        // A false result after 30 seconds fails here, before exitValue, which would throw for a
        // process that is still running.
        assertTrue(proc.waitFor(30, TimeUnit.SECONDS));
        assertEquals(code, proc.exitValue());
    }

    @ParameterizedTest
    @ValueSource(strings = {".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".pdf", ".rtf", ".txt"})
    void extractsEachDocumentType(String type) throws Exception {
        assertAnswer(port, "GET", "/extract" + query(type, fixture("memo" + type)), 200, "Alpha one", "Bravo two");
    }

    @Test
    void extractsXlsxInlineStrings() throws Exception {
        // written by POI's streaming workbook, which keeps text in the cells rather than in shared strings
        assertAnswer(port, "GET", "/extract" + query(".xlsx", fixture("inline.xlsx")), 200, "Alpha one", "Bravo two");
    }

    @Test
    void extractTxtDetectsEncoding() throws Exception {
        // The same text must come back from UTF-8 without a BOM, from three BOM-prefixed encodings
        // with the BOM dropped, and from GBK without a BOM.
        String s = "Grüße 你好";
        assertEquals(s, srv.extractTxt(new ByteArrayInputStream(s.getBytes(UTF_8))));
        for (Charset cs : new Charset[] {UTF_8, UTF_16LE, UTF_16BE}) {
            assertEquals(s, srv.extractTxt(new ByteArrayInputStream(("\uFEFF" + s).getBytes(cs))), cs.name());
        }
        assertEquals("你好", srv.extractTxt(new ByteArrayInputStream("你好".getBytes("GBK"))));
    }

    @Test
    void answersOtherRequests() throws Exception {
        String txt = fixture("memo.txt");
        assertEquals("ok\n", assertAnswer(port, "GET", "/ping", 200));
        assertAnswer(port, "GET", "/nothing", 404, "invalid url");
        // The path is not encoded here, so the server sees the raw absolute path.
        assertAnswer(port, "GET", "/extract?path=" + txt, 500, "request no type");
        assertAnswer(port, "GET", "/extract" + query(".xyz", txt), 500, "invalid doc type");
        assertAnswer(port, "POST", "/extract" + query(".txt", txt), 500, "invalid extract request");
        assertAnswer(port, "GET", "/extract" + query(".txt", txt + ".missing"), 500, "FileNotFoundException");
        String debug = assertAnswer(port, "GET", "/debug" + query(".txt", txt), 200, "Alpha one");
        // The debug body starts with an echo of the request, and the extracted text comes only
        // after its first newline.
        assertTrue(debug.startsWith("[debug] req: /debug?type=.txt") && debug.indexOf('\n') < debug.indexOf("Alpha one"), debug);
        String failed = assertAnswer(port, "GET", "/debug" + query(".doc", txt), 500, "[debug] req: ", "failed: ", "extractDoc");
        assertTrue(failed.matches("(?s).*, time: \\d{1,5}ms, .*"), failed);
    }

    @Test
    void mainStartsAndExitsWhenIdle() throws Exception {
        int p = freePort();
        // With an idle time of 2 seconds the child has to exit with 0 on its own after the ping.
        Process proc = java("Main", "--port", "" + p, "--idle", "2");
        assertReady(proc);
        assertAnswer(p, "GET", "/ping", 200, "ok");
        assertExit(proc, 0);

        // This reuses the port the in-process server holds, so the bind fails and the child must
        // exit with 1.
        Process busy = java("Main", "--port", "" + port, "--idle", "2");
        assertExit(busy, 1);
        assertTrue(new String(busy.getInputStream().readAllBytes()).contains("server failed"));
    }
}

/*
 * Checks image OCR through /extract and /debug using httpSrvTest's helpers: MacHost in a child JVM
 * loads the plug-in and must read the words, while the shared in-process server has none and must
 * answer 500.
 */
import org.junit.jupiter.api.Test;

class ocrTest {

    @Test
    void macHostReadsImagesThroughPlugin() throws Exception {
        int p = httpSrvTest.freePort();
        String png = httpSrvTest.fixture("ocr.png");
        Process proc = httpSrvTest.java("stubs/ocr/MacHost.java", "--port", "" + p, "--idle", "5");
        httpSrvTest.assertReady(proc);
        httpSrvTest.assertAnswer(p, "GET", "/extract" + httpSrvTest.query(".png", png), 200, "Hello", "World");
        // In debug mode the image path appears in brackets on a new line.
        httpSrvTest.assertAnswer(p, "GET", "/debug" + httpSrvTest.query(".png", png), 200, "\n[" + png + "]", "Hello");
        httpSrvTest.assertExit(proc, 0);
    }

    @Test
    void linuxHasNoPlugin() throws Exception {
        httpSrvTest.assertAnswer(httpSrvTest.port, "GET", "/extract" + httpSrvTest.query(".png", httpSrvTest.fixture("ocr.png")), 500, "init not impl");
    }
}

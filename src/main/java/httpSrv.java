/*
 * Local HTTP service that turns a file on disk into plain text. Each request reaches handle, which
 * resets the idle watchdog, routes /extract and /debug to handleExtract, and writes either the
 * result or the error text through respString. handleExtract reads the type and path query
 * parameters and picks an extractor by extension: Apache POI for Office formats, PDFBox for PDF,
 * an RTF converter, a decoder driven by the byte-order mark for text, and a lazily created native
 * OCR engine for images. start must run first, since it creates the watchdog that handle resets;
 * the watchdog later calls idleExit to shut OCR down and end the process.
 */
import com.rtfparserkit.converter.text.StringTextConverter;
import com.rtfparserkit.parser.RtfStreamSource;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.sl.extractor.SlideShowExtractor;
import org.apache.poi.sl.usermodel.SlideShowFactory;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;

/**
 * A single instance serves every request through a cached thread pool, so handle can run on
 * several threads at once; the state they share is idleImpl and the lazily set ocrInst.
 */
public class httpSrv implements HttpHandler {
    @Override
    public void handle(HttpExchange http) throws IOException {
        // The counter is reset on entry and again after the reply, so the idle window is measured
        // from the last finished response.
        idleImpl.reset();
        int respCode = 200;
        String respStr = null;
        long now = System.currentTimeMillis();
        URI uri = http.getRequestURI();
        boolean debug = false;

        // Error is caught as well as Exception, so failures such as out-of-memory or linkage
        // errors inside a parser become a 500 reply instead of ending the handler thread; the
        // /debug route reports the stack trace instead of the message.
        if (uri.getPath().equals("/extract")) {
            try {
                respStr = handleExtract(http, false);
            } catch (Exception | Error e) {
                respCode = 500;
                respStr = "failed: " + e + " " + e.getMessage();
            }
        } else if (uri.getPath().equals("/debug")) {
            debug = true;
            try {
                respStr = handleExtract(http, true);
            } catch (Exception | Error e) {
                respCode = 500;
                respStr = "failed: " + e + " " + Arrays.toString(e.getStackTrace());
            }
        } else if (uri.getPath().equals("/ping")) {
            respCode = 200;
            respStr = "ok";
        } else {
            respCode = 404;
            respStr = "invalid url";
        }
        // now is reused here: from this point it holds the elapsed milliseconds, not a timestamp.
        now = System.currentTimeMillis() - now;

        // One log line is written per request, for example "req: /ping ok, conn: <local>~<remote>,
        // time: 0ms, len: 2".
        String debugStr = "req: " + uri.toString() +
                (respCode == 200 ? " ok" : " failed") +
                ", conn: " + http.getLocalAddress().toString() + "~" + http.getRemoteAddress().toString() +
                ", time: " + now + "ms" +
                ", len: " + respStr.length();

        System.out.println(debugStr);

        // Only /debug puts the log line in front of the body; the len it reports is the length of
        // the text before this prefix was added.
        if (debug) {
            respStr = "[debug] " + debugStr + "\n" + respStr;
        }

        respString(http, respCode, respStr);
        idleImpl.reset();
    }

    /**
     * The query is split on & and then on =. A key with no = maps to an empty string, a later
     * duplicate key overwrites an earlier one, and values stay percent-encoded. Only the first two
     * pieces are used, so a=b=c gives a the value b.
     */
    Map<String, String> queryToMap(String query) {
        if(query == null) {
            return new HashMap<>();
        }
        Map<String, String> result = new HashMap<>();
        for(String param : query.split("&")) {
            String entry[] = param.split("=");
            if(entry.length > 1) {
                result.put(entry[0], entry[1]);
            } else {
                result.put(entry[0], "");
            }
        }
        return result;
    }

    void respString(HttpExchange http, int code, String str)
            throws IOException {
        // Besides the content type, the connection endpoint pair and the request URI are echoed
        // back as response headers.
        http.getResponseHeaders().add("Content-Type", "text/plain;charset=utf-8");
        if (http.getLocalAddress() != null && http.getRemoteAddress() != null) {
            http.getResponseHeaders().add("Connection:", http.getLocalAddress().toString() + "~" + http.getRemoteAddress().toString());
        }
        if (http.getRequestURI() != null) {
            http.getResponseHeaders().add("URI:", http.getRequestURI().toString());
        }

        byte[] data = str.getBytes(StandardCharsets.UTF_8);
        OutputStream os = http.getResponseBody();

        // The declared length counts the newline written after the payload, so "ok" goes out as 3
        // bytes.
        http.sendResponseHeaders(code, data.length+1);
        os.write(data);
        os.write('\n');
        os.flush();

        try {
            // The short pause before close ignores any interrupt, and the stream is closed either
            // way.
            Thread.sleep(100);
        } catch (Exception e) {
        }

        os.close();
    }

    int ioCopy(InputStream is, OutputStream os) throws Exception {
        byte[] buffer = new byte[10240];
        int total = 0;
        int len;
        while ((len = is.read(buffer)) > 0) {
            os.write(buffer, 0, len);
            total += len;
        }
        return total;
    }

    String handleExtract(HttpExchange http, boolean debug) throws Exception {
        String method = http.getRequestMethod();
        // The raw query keeps values encoded, so path is URL-decoded exactly once, here. type is
        // compared as given and must match an extension such as .pdf exactly, including the dot
        // and the case.
        Map<String, String> params = queryToMap(http.getRequestURI().getRawQuery());
        String type = params.get("type");
        String path = params.get("path");
        if (path != null) {
            path = URLDecoder.decode(path,"utf-8");
        }

        if (type != null && !type.isEmpty()) {
            // Only a GET that carries a path is served; any other method, or a missing path,
            // raises the invalid extract request error.
            if (method.equals("GET") && path != null) {
                String txt = "";
                // The file is opened for every type, so a missing file fails here before the type
                // is checked. try-with-resources closes the stream, even in the PDF and image
                // branches, which reopen the file by path.
                try (FileInputStream is = new FileInputStream(path)) {
                    switch (type) {
                    case ".doc":
                        txt = extractDoc(is);
                        break;
                    case ".docx":
                        txt = extractDocx(is);
                        break;
                    case ".xls":
                        txt = extractXls(is);
                        break;
                    case ".xlsx":
                        txt = extractXlsx(is);
                        break;
                    case ".ppt":
                    // .dps goes through the same content-detecting slideshow loader as .ppt.
                    case ".dps":
                        txt = extractPpt(is);
                        break;
                    case ".pptx":
                        txt = extractPptx(is);
                        break;
                    case ".pdf":
                        txt = extractPdf(path);
                        break;
                    case ".rtf":
                        txt = extractRtf(is);
                        break;
                    case ".txt":
                        txt = extractTxt(is);
                        break;
                    case ".png":
                    case ".jpg":
                    case ".bmp":
                    case ".gif":
                    case ".tif":
                        txt = extractImg(type, path, debug);
                        break;
                    default:
                        // handle turns this into a 500 reply carrying this message.
                        throw new Exception("invalid doc type");
                    }
                }
                return txt;
            } else {
                throw new Exception("invalid extract request");
            }
        } else {
            throw new Exception("request no type");
        }
    }

    // extract doc/docx
    String extractDoc(InputStream is) throws Exception {
        WordExtractor extractor = new WordExtractor(is);
        String txt = extractor.getText();
        extractor.close();
        return txt;
    }
    String extractDocx(InputStream is) throws Exception {
        OPCPackage pkg = OPCPackage.open(is);
        XWPFWordExtractor extractor = new XWPFWordExtractor(pkg);
        String txt = extractor.getText();
        extractor.close();
        pkg.close();
        return txt;
    }

    // extract xls/xlsx
    String extractXls(InputStream is) throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook(is);
        ExcelExtractor extractor = new ExcelExtractor(wb);
        String txt = extractor.getText();
        extractor.close();
        wb.close();
        return txt;
    }
    /**
     * The streaming SAX reader in xlsx is tried first: it writes UTF-8 text to a temporary file,
     * which is then decoded back through extractTxt. Any Exception or Error falls back to the
     * in-memory XSSFExcelExtractor on the same package.
     */
    String extractXlsx(InputStream is) throws Exception {
        String txt = "";
        OPCPackage pkg = OPCPackage.open(is);
        try {
            // The temporary file is deleted in finally, whether the SAX pass succeeds or fails.
            File tmpFile = Files.createTempFile("txt", ".tmp").toFile();
            try {
                try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                    new xlsx(pkg).getText(fos, "UTF8");
                }
                try (FileInputStream fis = new FileInputStream(tmpFile)) {
                    txt = extractTxt(fis);
                }
            } finally {
                tmpFile.delete();
            }
            pkg.close();
        } catch (Exception | Error e) {
            XSSFExcelExtractor extractor = new XSSFExcelExtractor(pkg);
            txt = extractor.getText();
            extractor.close();
            pkg.close();
        }
        return txt;
    }

    // extract ppt/pptx
    String extractPpt(InputStream is) throws Exception {
        // SlideShowFactory picks the slideshow implementation from the stream's content, so any
        // format it recognises is accepted here.
        SlideShowExtractor<?, ?> extractor = new SlideShowExtractor<>(SlideShowFactory.create(is));
        String txt = extractor.getText();
        extractor.close();
        return txt;
    }
    String extractPptx(InputStream is) throws Exception {
        // The XML slideshow class is built directly here, so only OOXML presentation content
        // parses.
        SlideShowExtractor<XSLFShape, XSLFTextParagraph> extractor = new SlideShowExtractor<>(new XMLSlideShow(is));
        String txt = extractor.getText();
        extractor.close();
        return txt;
    }

    // extract pdf
    String extractPdf(String path) throws Exception {
        // PDFBox loads from the file path rather than from the open stream, and try-with-resources
        // closes the document.
        try (PDDocument doc = PDDocument.load(new File(path))) {
            PDFTextStripper ts = new PDFTextStripper();
            // Sorting text by page position and dropping duplicate overlapping glyphs brings the
            // reading order closer to the visual layout.
            ts.setAddMoreFormatting(true);
            ts.setShouldSeparateByBeads(true);
            ts.setSuppressDuplicateOverlappingText(true);
            ts.setSortByPosition(true);
            return ts.getText(doc);
        }
    }

    // extract rtf
    String extractRtf(InputStream is) throws Exception {
        StringTextConverter converter = new StringTextConverter();
        converter.convert(new RtfStreamSource(is));
        return converter.getText();
    }

    // extract txt
    String extractTxt(InputStream is) throws Exception {
        // Decoding follows the byte-order mark: FF FE gives UTF-16LE, FE FF gives UTF-16BE, and EF
        // BB BF gives UTF-8, each with the mark stripped.
        String ret = "";
        byte bf[] = IOUtils.toByteArray(is);
        if (bf.length >= 2 && bf[0] == (byte)0xff && bf[1] == (byte)0xfe) {
            ret = new String(bf, 2, bf.length - 2, StandardCharsets.UTF_16LE);
        } else if (bf.length >= 2 && bf[0] == (byte)0xfe && bf[1] == (byte)0xff) {
            ret = new String(bf, 2, bf.length - 2, StandardCharsets.UTF_16BE);
        } else if (bf.length >= 3 && bf[0] == (byte)0xef && bf[1] == (byte)0xbb && bf[2] == (byte)0xbf) {
            ret = new String(bf, 3, bf.length - 3, StandardCharsets.UTF_8);
        } else {
            ret = new String(bf, 0, bf.length, StandardCharsets.UTF_8);
            // Without a mark, UTF-8 is tried first. If re-encoding does not give back the exact
            // same bytes, some sequence was invalid, and the bytes are decoded as GBK instead.
            // Empty input yields an empty string.
            if (!Arrays.equals(bf, ret.getBytes(StandardCharsets.UTF_8))) {
                ret = new String(bf, 0, bf.length, "GBK");
            }
        }
        return ret;
    }

    /**
     * Created on the first image request and kept for the life of the process. The volatile field
     * and the synchronized double check make sure only one ocr is initialised and that other
     * threads see it fully built.
     */
    private volatile ocr ocrInst = null;

    String extractImg(String type, String path, boolean debug) throws Exception {
        if (ocrInst == null) {
            synchronized (this) {
                if (ocrInst == null) {
                    ocr instance = new ocr();
                    // If Init throws, ocrInst stays null, so the next image request tries
                    // initialisation again.
                    instance.Init();
                    ocrInst = instance;
                }
            }
        }

        // on Windows, a gif is converted to a temporary png before OCR
        String ret = "";
        // ocrInst.os is the os.name value recorded during Init.
        if (ocrInst.os.startsWith("Windows") && type.equals(".gif")) {
            File tmpFile = Files.createTempFile("ocrtmp", ".png").toFile();
            try {
                ImageIO.write(ImageIO.read(new File(path)), "png", tmpFile);
                ret = ocrInst.Call(tmpFile.getPath(), debug);
            } finally {
                tmpFile.delete();
            }
        } else {
            ret = ocrInst.Call(path, debug);
        }
        return ret;
    }

    /**
     * Assigned in start before the HTTP server exists, so handle always finds it set.
     */
    IdleImpl idleImpl = null;

    /**
     * This runs on the watchdog thread. If OCR shutdown throws, System.exit is skipped; IdleImpl
     * ignores the error and calls again on its next tick.
     */
    void idleExit() throws Exception {
        if (ocrInst != null) {
            ocrInst.Exit();
        }
        System.exit(0);
    }

    /**
     * The watchdog starts before the socket is bound. If HttpServer.create fails, the exception
     * reaches main, which exits with status 1.
     */
    void start(String ip, int port, int idle) throws Exception {
        idleImpl = new IdleImpl();
        idleImpl.srv = this;
        idleImpl.idleTime = idle;
        idleImpl.start();
        HttpServer srv = HttpServer.create(new InetSocketAddress(ip, port), 0);
        srv.createContext("/", this);
        srv.setExecutor(Executors.newCachedThreadPool());
        srv.start();
    }

}

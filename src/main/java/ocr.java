/*
 * Wraps a native OCR library loaded through JNA. Init detects the platform and requires a 64-bit
 * OS. It then looks for the library in fixed install locations, only for 32-bit Java on Windows or
 * 64-bit Java on macOS, loads it, and calls ocr_init. Call and Exit throw until that load has
 * happened. Call passes an image path and copies the native result string before handing the
 * buffer to ocr_free.
 */
import com.sun.jna.Native;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;

class ocr {
    ocrLib lib = null;
    String os = null;
    String javaBit = null;
    String osBit = null;

    /**
     * Any machine with a Program Files (x86) folder counts as 64-bit whatever osArch says.
     * Otherwise an arch containing 64 is 64-bit, and everything else, such as x86, is 32.
     */
    String osBit(String osArch) {
        File f = new File("C:\\Program Files (x86)");
        if (f.exists()) {
            return "64";
        }
        if (osArch.contains("64")) {
            return "64";
        }
        if (osArch.contains("32") || osArch.contains("86")) {
            return "32";
        }
        return "32";
    }

    synchronized int Init() throws Exception {
        os = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");
        osBit = osBit(osArch);
        javaBit = System.getProperty("sun.arch.data.model");
        System.out.println("OCRInit, os.name: " + os + ", os.arch: " + osArch + ", os.bit: " + osBit + ", sun.arch.data.model: " + javaBit);

        // The OS bitness and the Java data model are checked separately, so on 64-bit Windows only
        // a 32-bit JVM gets a library path.
        if (!osBit.equals("64")) {
            throw new Exception("os not support: " + osArch);
        }

        String libPath = null;

        // find ocr lib plugin
        if (os.startsWith("Windows") && javaBit.equals("32")) {
            String prog = System.getenv("ProgramData");
            if (!prog.isEmpty()) {
                String path1 = prog + "\\Contoso\\DeskUpdate\\dlp\\ocr\\dlpocr.dll";
                String path2 = prog + "\\Fabrikam\\Basic\\dlp\\ocr\\dlpocr.dll";
                // The first candidate file that exists wins.
                if (new File(path1).exists()) {
                    libPath = path1;
                } else if (new File(path2).exists()) {
                    libPath = path2;
                } else {
                    System.out.println("not found " + path1);
                    System.out.println("not found " + path2);
                }
            }
        }
        if (os.startsWith("Mac OS") && javaBit.equals("64")) {
            String path1 = "/Library/Application Support/ContosoDesk/dlp/ocr/dlpocr.so";
            if (new File(path1).exists()) {
                libPath = path1;
            }
        }

        if (libPath == null) {
            throw new Exception("init not impl");
        }

        System.out.println("OCRInit, found ocrlib: " + libPath);
        // Set before loading, so Java strings such as the image path reach native code as UTF-8.
        System.setProperty("jna.encoding", "utf-8");
        lib = Native.load(libPath, ocrLib.class);
        return lib.ocr_init();
    }

    String Call(String path, boolean debug) throws Exception {
        if (lib == null) {
            throw new Exception("call not impl");
        }
        // The native result is read into a Java string first, and only then released with
        // ocr_free; the free must come after the read.
        PointerByReference rs = new PointerByReference();
        lib.ocr_do(path, rs);
        String retStr = rs.getValue().getString(0);
        if (debug) {
            retStr = "[" + path + "]" + retStr;
        }
        lib.ocr_free(rs.getValue());
        return retStr;
    }

    int Exit() throws Exception {
        if (lib == null) {
            throw new Exception("exit not impl");
        }
        return lib.ocr_exit();
    }

}

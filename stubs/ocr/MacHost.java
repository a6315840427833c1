// Stand-in for the macOS desktop host that starts this service: on Linux it makes ocr.Init take its
// macOS branch, which loads the plug-in stand-in that install.sh builds.
// Run: java -cp target/extract-server.jar stubs/ocr/MacHost.java [--port N] [--idle S]
public class MacHost {
    public static void main(String[] args) throws Exception {
        com.sun.jna.Platform.isLinux(); // JNA keeps its native part for the real OS
        Main.main(args); // the JDK opens its server socket for the real OS
        System.setProperty("os.name", "Mac OS X");
    }
}

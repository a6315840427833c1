/**
 * Reads the port and the idle limit in seconds from the value after --port and --idle, defaulting
 * to 12345 and 60, then starts the server on the loopback address. A flag given last with no
 * value, or a non-numeric value, throws; the error is caught, printed, and the process exits with
 * status 1. main returns once start does, and the non-daemon idle thread that start launches keeps
 * the JVM running.
 */
public class Main {

    static int parsePortArgs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) {
                return Integer.parseInt(args[i+1]);
            }
        }
        return 12345;
    }

    static int parseIdleArgs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--idle")) {
                return Integer.parseInt(args[i+1]);
            }
        }
        return 60;
    }

    public static void main(String[] args) throws Exception {
        try {
            int port = parsePortArgs(args);
            int idle = parseIdleArgs(args);
            System.out.println("use port " + port);
            System.out.println("use idle " + idle);
            httpSrv srv = new httpSrv();
            srv.start("127.0.0.1", port, idle);
        } catch (Exception e) {
            System.out.println("server failed: " + e.getMessage());
            System.exit(1);
        }
        System.out.println("server ready");
        System.out.flush();
    }

}

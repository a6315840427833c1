/**
 * Background watchdog thread that adds one tick about every second, requests garbage collection
 * every 600 ticks, and calls the server's idleExit on each tick once the count exceeds idleTime.
 * reset sets the count back to zero.
 */
class IdleImpl extends Thread {

    volatile long idleCount = 0;

    long idleTime = 60;

    httpSrv srv = null;

    @Override
    public void run() {
        while (true) {
            try {
                idleCount++;
                sleep(1000);
            } catch (Exception e) {
            }

            if (idleCount%600 == 599) {
                System.gc();
            }

            if (idleCount > idleTime) {
                try {
                    srv.idleExit();
                } catch (Exception e) {
                }
            }
        }
    }

    public void reset() {
        idleCount = 0;
    }

}

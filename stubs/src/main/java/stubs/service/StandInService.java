/*
 * Stand-in for a service of a TM component (the product's server programs, e.g. the CLAS server,
 * which are not in this repository). The sample component archive components/com.alterel.tm.clas.zip
 * holds this program as its one service jar, so the installer can extract, register, start and stop it.
 * It runs until it is stopped (SIGTERM / SIGINT).
 */
package stubs.service;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class StandInService {

    public static void main(String[] args) throws InterruptedException {
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            System.out.println("stand-in service stopping");
            stopped.countDown();
        }));
        System.out.println("stand-in service started, pid " + ProcessHandle.current().pid()
                + ", arguments " + Arrays.toString(args));
        stopped.await();
    }
}

/*
 * Command-line load driver. It builds a connector to one HSM port, creates a number of worker
 * threads that wait at a shared latch, releases them together and joins them all. main runs the
 * MyThread scenario with one thread. Test_PspUseCaseThread_01 runs the payment-message scenario
 * the same way and also prints the elapsed whole seconds. Any setup failure stops the run before
 * threads are made.
 */
package galtatra.etp.common.crypto.payshield9000.test;

import galtatra.etp.common.crypto.payshield9000.IPayShield9000;
import galtatra.etp.common.crypto.payshield9000.PayShield9000CommandError;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Connector;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Exception;
import galtatra.etp.common.crypto.payshield9000.net.RealHsmBase;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public class LoadTest {

    private static final boolean PCI_HSM_COMPLIANCE = false;

    private static final IPayShield9000.HashAlgorithm defaultHashAlgorithm = IPayShield9000.HashAlgorithm.SHA_256;
    private static final int defaultRsaKeyLength = 2048;
    private static final Integer defaultPublicExponent = 3;
    private static final IPayShield9000.PublicKeyEncodingRule defaultPkEncodingRule = IPayShield9000.PublicKeyEncodingRule.COMPLEMENT_OF_TWO;

    /**
     * Host and port come from the system properties hsm.host and hsm.port, falling back to the
     * literals here.
     */
    private static final String hsmIpAddress = System.getProperty("hsm.host", "10.35.1.100");
    private static final int hsmIpPort = Integer.getInteger("hsm.port", 1500);

    private static IPayShield9000 hsm = null;

    /**
     * Shared start gate with a count of one, so a single countDown releases every waiting worker.
     * Once open it stays open, so threads of a later run in the same process would pass await at
     * once.
     */
    private static final CountDownLatch countDownLatch = new CountDownLatch(1);

    public static void main(String[] args) {

        try {

            //==============================================================================================================
            // Init HSM
            //==============================================================================================================
            initHsm(hsmIpAddress, hsmIpPort, false);

            //==============================================================================================================
            // Threads qantity
            //==============================================================================================================
            final int threadsQuantity = 1;

            //==============================================================================================================
            // Run test scenario
            //==============================================================================================================
            Test_MyThread(threadsQuantity);

        } catch (Exception e) {
            // Failures in setup or while joining are printed, and main then returns normally.
            e.printStackTrace();
        }
    }


    /**
     * All threads are created and started before the gate opens, so they reach the HSM at about
     * the same time. The joins then wait for every one of them.
     */
    private static void Test_MyThread(int threadsQuantity) throws InterruptedException {
        Thread[] threads = new Thread[threadsQuantity];
        for (int i = 0; i < threadsQuantity; i++) {
            threads[i] = new Thread(new MyThread(i, countDownLatch, hsm));
        }

        //=================================================================================================================
        // Start the threads
        //=================================================================================================================
        for (int i = 0; i < threadsQuantity; i++) {
            threads[i].start();
        }
        // Printed after the threads start, so their waiting lines may appear before it.
        System.out.println(String.format("Starting %d threads...", threadsQuantity));

        // A thread that has not reached await yet still passes later, because the latch stays
        // open.
        countDownLatch.countDown(); // all theads started

        //=================================================================================================================
        // Wait for the threads
        //=================================================================================================================
        for (int i = 0; i < threadsQuantity; i++) {
            threads[i].join();
        }
        System.out.println(String.format("All the threads FINISHED!", threadsQuantity));

    }

    /**
     * Same pattern with the payment scenario, timed from the gate opening to the last join.
     */
    private static void Test_PspUseCaseThread_01(int threadsQuantity) throws InterruptedException {
        Thread[] threads = new Thread[threadsQuantity];
        for (int i = 0; i < threadsQuantity; i++) {
            threads[i] = new Thread(new PspUseCaseThread_01(i, countDownLatch, hsm));
        }

        //=================================================================================================================
        // Start the threads
        //=================================================================================================================
        for (int i = 0; i < threadsQuantity; i++) {
            threads[i].start();
        }
        System.out.println(String.format("Starting %d threads...", threadsQuantity));

        long t1 = System.currentTimeMillis();
        countDownLatch.countDown(); // all theads started

        //=================================================================================================================
        // Wait for the threads
        //=================================================================================================================
        for (int i = 0; i < threadsQuantity; i++) {
            threads[i].join();
        }
        long t2 = System.currentTimeMillis();
        System.out.println(String.format("All the threads FINISHED!", threadsQuantity));
        // Whole seconds, truncated by integer division: 2999 ms prints 2.
        System.out.println(String.format("Execution time: %d", (int) ((t2 - t1) / 1000)));

    }


    /**
     * The port allows four sockets and is unlocked, so the base gets four permits, and the timeout
     * is passed to the executor's registration unchanged. PayShield9000CommandError.fill runs
     * before the connector that the workers share is built.
     */
    private static void initHsm(String hsmIpAddress, int hsmIpPort, boolean pciCompliance) throws IOException, PayShield9000Exception {
        //==============================================================================================================
        // REAL HSM
        //==============================================================================================================
        RealHsmBase.RealHsmPort port = new RealHsmBase.RealHsmPort(hsmIpAddress, hsmIpPort, 4, 10000);
        RealHsmBase realHSM = new RealHsmBase(new RealHsmBase.RealHsmPort[]{port}, pciCompliance);
        PayShield9000CommandError.fill();
        hsm = new PayShield9000Connector(realHSM, pciCompliance);
    }
}

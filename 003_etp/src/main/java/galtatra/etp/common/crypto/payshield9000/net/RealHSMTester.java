/*
 * Runs a background loop that retests HSMs with inaccessible interfaces until all are reachable
 * again. doTest starts the loop thread if none is running; otherwise it only flags that another
 * round is wanted. The thread repeats once a minute while a new round was requested in the
 * meantime or an interface is still inaccessible. The tested HSM list is static and shared by the
 * single instance.
 */
package galtatra.etp.common.crypto.payshield9000.net;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class RealHSMTester implements IExchangeError {
	volatile boolean started = false;
	volatile boolean needStart = false;
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * The HSM array is static. The first getInstance sets it; later calls add the HSMs not yet in it.
	 */
	private static final ReentrantLock lock_instance = new ReentrantLock();
	private static RealHSMTester _instance;
	private static volatile RealHsmBase[] realHSMs;
	
	private RealHSMTester(RealHsmBase[] realHSMs) {
		RealHSMTester.realHSMs = realHSMs;
	}
	
	/**
	 * The first call's array becomes the list; later calls append only the HSMs not already
	 * contained, compared by equals.
	 */
	public static RealHSMTester getInstance(RealHsmBase[] realHSMs) {
		lock_instance.lock();
		try {
			if ( _instance == null ) {
				_instance = new RealHSMTester(realHSMs);
			}
			else {
				List<RealHsmBase> all = new ArrayList<RealHsmBase>(Arrays.asList(RealHSMTester.realHSMs));
				for( RealHsmBase hsm : realHSMs )
					if ( !all.contains(hsm) ) all.add(hsm);
				RealHSMTester.realHSMs = all.toArray(new RealHsmBase[0]);
			}
		}
		finally {
			lock_instance.unlock();
		}
		return _instance;
	}
	
	public void doTest() {
		lock.lock();
		try {
			needStart = true;
			if ( !started ) {
				started = true;
				new Thread(testHSMs).start();
			}
		}
		finally {
			lock.unlock();
		}
	}
	
	Runnable testHSMs = new Runnable() {
		@Override
		public void run() {
			boolean test_res;
			boolean do_test = true;
			while ( do_test ) {
				needStart = false;
				test_res = test();
				lock.lock();
				try {
					// Checked under the same lock that doTest uses. A doTest call is therefore
					// either seen here or finds started false and starts a new thread, so no
					// request is lost.
					do_test = needStart || !test_res;
					if ( !do_test ) {
						started = false;
						return;
					}
				}
				finally {
					lock.unlock();
				}
				try {
					Thread.sleep(1 * 60 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Returns true when no HSM still reports an inaccessible interface after its retest.
	 */
	public boolean test() {
		boolean hasUnavailable = false;
		if ( realHSMs != null ) {
			for( RealHsmBase hsm : realHSMs ) {
				if ( hsm.hasInaccessibleNetInterfaces() ) {
					hsm.testHSM(true);
				}
				if ( hsm.hasInaccessibleNetInterfaces() ) {
					hasUnavailable = true;
				}
			}
		}
		return !hasUnavailable;
	}
	
	void Log(String s) {
		System.out.println(s);
	}

	@Override
	public void onErrorOccured() {
		doTest();
	}
	
}

/*
 * Worker for the load test. It waits at the shared latch, generates a double-length DEK, encrypts
 * one eight-byte block in ECB mode without padding under that key, and decrypts the result. Each
 * step is logged with the worker id.
 */
package galtatra.etp.common.crypto.payshield9000.test;

import galtatra.etp.common.crypto.CipherMode;
import galtatra.etp.common.crypto.PaddingMode;
import galtatra.etp.common.crypto.payshield9000.IPayShield9000;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Key;

import java.util.concurrent.CountDownLatch;

public class MyThread implements Runnable {
	
	/**
	 * Worker number, zero-padded to two digits in every log line, so 3 prints as [03].
	 */
	private int id;
	private CountDownLatch countDownLatch = null;
	private IPayShield9000 hsm = null;

	public MyThread(int id, CountDownLatch countDownLatch, IPayShield9000 hsm) {
		super();
		this.id = id;
		this.countDownLatch = countDownLatch;
		this.hsm = hsm;
	}

	@Override
	public void run() {

		try {
            //============================================================================================================
            // Waiting for start
            //============================================================================================================
            System.out.println(String.format("[%02d]: Waiting for start...", id));
            // Blocks until the shared latch is counted down, so all workers begin together.
            countDownLatch.await();
            System.out.println(String.format("[%02d]: Started!", id));

            //============================================================================================================
            // Generate the key
            //============================================================================================================
			PayShield9000Key dataEncryptionKey = hsm.GenerateKey(
					PayShield9000Key.KeyType.DEK,
					PayShield9000Key.KeyLength.DOUBLE,
					PayShield9000Key.KeyType.NONE, null, null,
					PayShield9000Key.KeyType.NONE, null,
					PayShield9000Key.ExportFormat.NONE);

			// The generated key's KeyUnderLMK value is the key both later calls pass.
			System.out.println(String.format("[%02d]: Key Generated", id));
			// These 10 ms pauses put a gap between this worker's HSM calls.
			Thread.sleep(10);

            //============================================================================================================
            // Encrypt data
            //============================================================================================================
			byte[] encryptedData = hsm.Encrypt(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 },
					PaddingMode.MODE_NO_PADDING, CipherMode.MODE_ECB,
					PayShield9000Key.KeyType.DEK, dataEncryptionKey.KeyUnderLMK);

			System.out.println(String.format("[%02d]: Data encrypted", id));
			Thread.sleep(10);

            //============================================================================================================
            // Decrypt data
            //============================================================================================================
			byte[] decryptedData = hsm.Decrypt(encryptedData, PaddingMode.MODE_NO_PADDING,
					CipherMode.MODE_ECB, PayShield9000Key.KeyType.DEK,
					dataEncryptionKey.KeyUnderLMK);

			System.out.println(String.format("[%02d]: Data decrypted", id));

		} catch (Exception e) {
			// A failure skips the remaining steps. The id and message are printed, then the stack
			// trace.
			System.out.println(String.format("[%02d] EXCEPTION: %s", this.id, e.getLocalizedMessage()));
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike, so every started worker prints an end line.
			System.out.println(String.format("[%02d]: Ended!", id));
		}
	}
}

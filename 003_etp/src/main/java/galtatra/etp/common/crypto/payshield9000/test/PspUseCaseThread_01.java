/*
 * Worker for the payment scenario of the load test. After the shared latch opens, it makes five
 * HSM calls in a row. It computes a MAC over a 64-byte block under the TAK, translates a PIN block
 * from the TPK to the ZPK with ISO format 0 on both sides, then computes and verifies a MAC over
 * 320 bytes. Last, it computes the first MAC again. All keys and data are fixed, so every worker
 * sends identical requests.
 */
package galtatra.etp.common.crypto.payshield9000.test;

import galtatra.etp.common.Util;
import galtatra.etp.common.crypto.payshield9000.IPayShield9000;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Key;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class PspUseCaseThread_01 implements Runnable {
	
	private int id;
	private CountDownLatch countDownLatch = null;
	private IPayShield9000 hsm = null;

    /**
     * Each key is a 32-hex-character string passed straight to the connector calls.
     */
    private final String TAK = "70C545102B6938918156B552557D614B";
    private final String TPK = "B22355F119FCD77B9373702B162B5DC2";
    private final String ZPK = "A8B8724A2B403CC6BD8AD470E6B49F9E";
    /**
     * 128 hex characters, giving 64 bytes of MAC input.
     */
    private final byte[] dataForSecureIsoMac = Util.hexStringToByteArray("70C545102B6938918156B552557D614B70C545102B6938918156B552557D614B70C545102B6938918156B552557D614B70C545102B6938918156B552557D614B");
    /**
     * Both buffers are filled in the constructor, dataForHost with 0x1C and dataFromHost with
     * 0x1E. As instance fields, they belong to each worker separately.
     */
    private final byte[] dataForHost = new byte[320];
    private final byte[] dataFromHost = new byte[240];
    /**
     * Eight-byte PIN block parsed from 16 hex characters.
     */
    private final byte[] pinUnderTpk = Util.hexStringToByteArray("63A36C53E6E07B11");

    public PspUseCaseThread_01(int id, CountDownLatch countDownLatch, IPayShield9000 hsm) {
		super();
		this.id = id;
		this.countDownLatch = countDownLatch;
		this.hsm = hsm;
        Arrays.fill(dataForHost, (byte)0x1C);
        Arrays.fill(dataFromHost, (byte)0x1E);
	}

	@Override
	public void run() {

		try {
            //============================================================================================================
            // Waiting for start
            //============================================================================================================
            countDownLatch.await();

            //============================================================================================================
            // MAC calculation, PIN translation and MAC verification
            //============================================================================================================
            byte[] macForSecureIso = hsm.CalculateMac(true, PayShield9000Key.KeyType.TAK, TAK, dataForSecureIsoMac);
            hsm.RecryptPin(pinUnderTpk, IPayShield9000.PinBlockFormat.fromISO(0), TPK, "400000123456", IPayShield9000.PinBlockFormat.fromISO(0), ZPK);
            byte[] macForHost = hsm.CalculateMac(true, PayShield9000Key.KeyType.TAK, TAK, dataForHost);
            hsm.VerifyMac(true, PayShield9000Key.KeyType.TAK, TAK, dataForHost, macForHost);
            // Computes the first MAC again and overwrites the earlier result.
            macForSecureIso = hsm.CalculateMac(true, PayShield9000Key.KeyType.TAK, TAK, dataForSecureIsoMac);

		} catch (Exception e) {
			// There is no finally block, so nothing is printed when the worker ends normally.
			System.out.println(String.format("[%02d] EXCEPTION: %s", this.id, e.getLocalizedMessage()));
			e.printStackTrace();
		}
	}
}

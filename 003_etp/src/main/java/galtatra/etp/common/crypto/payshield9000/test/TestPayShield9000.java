/*
 * Standalone check against a real HSM. It connects through one port, prints the PCI HSM compliance
 * status and echoes a text payload. It then generates an RSA key, signs a fixed buffer with the
 * private key using SHA-256 and validates the signature with the public key. A failed validation
 * is reported separately, while any other failure ends main with a stack trace.
 */
package galtatra.etp.common.crypto.payshield9000.test;

import galtatra.etp.common.Util;
import galtatra.etp.common.crypto.payshield9000.IPayShield9000;
import galtatra.etp.common.crypto.payshield9000.PayShield9000CommandError;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Connector;
import galtatra.etp.common.crypto.payshield9000.PayShield9000RsaKey;
import galtatra.etp.common.crypto.payshield9000.net.RealHsmBase;

import java.util.Arrays;

/**
 * PayShield9000 test.
 */
public class TestPayShield9000 {

    private static final boolean PCI_HSM_COMPLIANCE = false;

    private static IPayShield9000	hsm 								= null;

    public static void main(String[] args) {
        try {
            initHsm(PCI_HSM_COMPLIANCE);

            PayShield9000RsaKey rsaKey;
            // 2048-bit key usable for both signatures and key management, with public exponent 3
            // and COMPLEMENT_OF_TWO public key encoding. SUCCESS is printed only once this
            // returns.
            rsaKey = hsm.GenerateRsaKey(IPayShield9000.RsaKeyUsage.BOTH_SIGNATURE_AND_KEY_MANAGEMENT, 2048, IPayShield9000.PublicKeyEncodingRule.COMPLEMENT_OF_TWO, Integer.valueOf(3));

            System.out.println("SUCCESS!!");

            //*** RSA sign/verify ***

            IPayShield9000.HashAlgorithm hashAlg = IPayShield9000.HashAlgorithm.SHA_256;
            // The signed data is 1024 bytes, all set to 0x27.
            byte[] data = new byte[1024];
            Arrays.fill(data, (byte)0x27);
            byte[] signature = hsm.RsaSignatureCalculate(data, rsaKey.PrivateExponent, hashAlg);
            System.out.println("Signature: "+Util.byteArrayToHexString(signature));
            System.out.println("Signature verification...");
            // Validation has its own catch, so a failed check prints FAILED and its stack trace
            // without reaching the outer handler.
            try {
                hsm.RsaSignatureValidate(data, signature, rsaKey.PublicKey, hashAlg);
                System.out.println("OK");
            } catch (Exception e) {
                System.out.println("FAILED!!!");
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static void initHsm(boolean pciCompliance) throws Exception {
        //==============================================================================================================
        // REAL HSM
        //==============================================================================================================
        RealHsmBase.RealHsmPort port = new RealHsmBase.RealHsmPort(System.getProperty("hsm.host", "10.35.1.100"), Integer.getInteger("hsm.port", 1500), 4, 10000);
        RealHsmBase realHSM = new RealHsmBase(new RealHsmBase.RealHsmPort[]{port}, pciCompliance);
        PayShield9000CommandError.fill();
        hsm = new PayShield9000Connector(realHSM, pciCompliance);

        //**************************************************************************************************************
        // Get PCI HSM compliance status
        //**************************************************************************************************************
        IPayShield9000.PciHsmComplianceStatus pciStatus = hsm.RetrievePciHsmComplianceStatus();
        System.out.println(String.format("PCI HSM Compliance Status: %s (%d)", pciStatus, pciStatus.toInt()));


        // The payload is the bytes of a fixed text in the platform default charset, and printArray
        // prints whatever Echo returns.
        Util.printArray(hsm.Echo(new String("HSM will be used for SAM personalization").getBytes()));

    }
}

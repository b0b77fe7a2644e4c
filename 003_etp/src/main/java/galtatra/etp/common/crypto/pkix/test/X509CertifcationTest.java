/*
 * Runs a two-level certificate chain end to end against a live hardware security module from a
 * main method. After connecting and echoing a test message, it generates a root RSA key, builds
 * and signs a request, writes it to a file, reads it back and verifies it. It then issues and
 * checks a self-signed root certificate the same way. Next it repeats the steps for a second key,
 * whose certificate is signed with the root key and checked against the root certificate. Results
 * are printed rather than asserted, and every helper relies on the static hsm set by initHsm.
 */
package galtatra.etp.common.crypto.pkix.test;

import galtatra.etp.common.Util;
import galtatra.etp.common.crypto.payshield9000.IPayShield9000;
import galtatra.etp.common.crypto.payshield9000.PayShield9000CommandError;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Connector;
import galtatra.etp.common.crypto.payshield9000.PayShield9000ContentSigner;
import galtatra.etp.common.crypto.payshield9000.PayShield9000ContentVerifier;
import galtatra.etp.common.crypto.payshield9000.PayShield9000RsaKey;
import galtatra.etp.common.crypto.payshield9000.net.RealHsmBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifier;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

public class X509CertifcationTest {
    /**
     * Any exception ends the run with only its message printed; files written by earlier steps
     * stay on disk.
     */
    public static void main(String[] args) {
        try {
            initHsm(PCI_HSM_COMPLIANCE);

            // Parses an existing certificate from the Data directory to exercise the reader; only
            // its printout is used.
            ReadCertificate("Data/MS.Root.CA.2011.cer");

            // Generating our Root key
            PayShield9000RsaKey rootRsaKey = hsm.GenerateRsaKey(IPayShield9000.RsaKeyUsage.SIGNATURE_ONLY, 2048,
                    IPayShield9000.PublicKeyEncodingRule.COMPLEMENT_OF_TWO,
                    3);
            System.out.println("SUCCESS!!");

            // Generating test self-signed certificate to check root's private key
            String subjectName = "CN=STP Root Certification Authority,O=Sample Corp,OU=DRPP,OU=STP";
            // SHA-256 is used for both requests and both certificates.
            IPayShield9000.HashAlgorithm hashAlg = IPayShield9000.HashAlgorithm.SHA_256;
            String requestFileName = "Req_SS_01.csr";
            // Also writes the request's DER to Req_SS_01.csr in the working directory.
            PKCS10CertificationRequest req = CreateCertficationRequest(subjectName, rootRsaKey, hashAlg, requestFileName);

            // Replacing req with the copy read back from disk makes the checks below run on the
            // written bytes, so a bad write or parse shows up here.
            req = ReadCertificationRequest(requestFileName);

            boolean isValid = ValidateCertificationRequest(req);

            if (isValid)
                System.out.println("Request's signature is OK");
            else
                System.out.println("Request's signature is CORRUPTED!");

            String certFileName = "Cert_SS_01";
            // Using the subject name as the issuer makes the certificate self-signed.
            String issuerName = subjectName; // self-signed
            // Serial 1, signed with the root's own private key.
            X509Certificate rootCert = CreateCertificate(req, new BigInteger("1"), issuerName, rootRsaKey.PrivateExponent, hashAlg, certFileName);

            // The certificate is likewise replaced by its on-disk copy before checking.
            rootCert = ReadCertificate(certFileName);

            // Same certificate as subject and issuer, so its signature is checked against its own
            // public key.
            isValid = ValidateCertificate(rootCert, rootCert);

            if (isValid)
                System.out.println("Certificate's signature is OK");
            else
                System.out.println("Certificate's signature is CORRUPTED!");

            // Generating CAD signing certificate
            PayShield9000RsaKey cadRsaKey = hsm.GenerateRsaKey(IPayShield9000.RsaKeyUsage.BOTH_SIGNATURE_AND_KEY_MANAGEMENT, 2048,
                    IPayShield9000.PublicKeyEncodingRule.COMPLEMENT_OF_TWO,
                    3);
            System.out.println("SUCCESS!!");

            // The second key is generated for both signature and key management use.
            subjectName = "CN=CAD Certification Authority,O=Sample Corp,OU=DRPP,OU=STP";
            requestFileName = "Req_CAD_01";

            // This request has no extensions, and this file's CreateCertificate adds none either,
            // so the resulting certificate carries no CA flag.
            req = CreateCertficationRequest(subjectName, cadRsaKey, hashAlg, requestFileName);

            req = ReadCertificationRequest(requestFileName);

            isValid = ValidateCertificationRequest(req);

            if (isValid)
                System.out.println("Request's signature is OK");
            else
                System.out.println("Request's signature is CORRUPTED!");

            certFileName = "Cert_CAD_01";
            // The issuer is taken from the root certificate's subject, so the new certificate
            // names the root as its issuer.
            issuerName = X500Name.getInstance(rootCert.getSubjectX500Principal().getEncoded()).toString();
            // Serial 2, signed with the root's private key rather than the new key, which makes
            // the root the issuer.
            X509Certificate cadCert = CreateCertificate(req, new BigInteger("2"), issuerName, rootRsaKey.PrivateExponent, hashAlg, certFileName);

            cadCert = ReadCertificate(certFileName);

            // Checks the new certificate's signature with the root certificate's public key.
            isValid = ValidateCertificate(cadCert, rootCert);

            if (isValid)
                System.out.println("Certificate's signature is OK");
            else
                System.out.println("Certificate's signature is CORRUPTED!");

        }
        catch (UnsupportedEncodingException e) {
            System.out.println(e.getMessage());
        }
        catch (IOException e) {
            System.out.println(e.getMessage());
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Works like CertificateBuilder's request builder, but adds no extensions and takes the hash
     * from the caller. It prints the encoding and subject and writes the DER to fileName when that
     * is not null.
     */
    private static PKCS10CertificationRequest CreateCertficationRequest(String subjectName, PayShield9000RsaKey rsaKey, IPayShield9000.HashAlgorithm hashAlg, String fileName) throws Exception, IOException, UnsupportedEncodingException, FileNotFoundException {
        ContentSigner signer = new PayShield9000ContentSigner(hsm, hashAlg, rsaKey.PrivateExponent);
        SubjectPublicKeyInfo subjPubKeyInfo = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), rsaKey.PublicKey);
        PKCS10CertificationRequestBuilder b = new PKCS10CertificationRequestBuilder(
                new X500Name(subjectName),
                subjPubKeyInfo
        );

        PKCS10CertificationRequest req = b.build(signer);

        // Sanity check
        System.out.println(Util.byteArrayToHexString(req.getEncoded()));
        System.out.println(req.getSubject().toString());

        // Reparsing the encoded request and printing it again gives two hex dumps that should be
        // identical.
        PKCS10CertificationRequest reqReparsed = new PKCS10CertificationRequest(req.getEncoded());

        // Sanity check
        System.out.println(Util.byteArrayToHexString(reqReparsed.getEncoded()));
        System.out.println(reqReparsed.getSubject().toString());

        if (fileName != null) {
            FileOutputStream fos = new FileOutputStream(fileName);
            fos.write(req.getEncoded());
            fos.flush();
            fos.close();
        }

        return req;
    }

    private static X509Certificate CreateCertificate(PKCS10CertificationRequest req, BigInteger sn, String issuerName, byte[] issuerPrivateKey, IPayShield9000.HashAlgorithm hashAlg, String fileName) throws Exception {
        // Validity runs from now to 360 days later.
        X509v3CertificateBuilder certGen = new X509v3CertificateBuilder(
                new X500Name(issuerName),
                sn,
                new Date(System.currentTimeMillis()),
                new Date(System.currentTimeMillis() + (long)30 * 24 * 60 * 60 * 1000 * 12),
                req.getSubject(),
                req.getSubjectPublicKeyInfo()
        );

        ContentSigner signer = new PayShield9000ContentSigner(hsm, hashAlg, issuerPrivateKey);

        X509CertificateHolder certHolder = certGen.build(signer);
        // Turns the library holder into a platform X509Certificate through its DER encoding.
        ByteArrayInputStream bIn = new ByteArrayInputStream(certHolder.getEncoded());
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) certFactory.generateCertificate(bIn);

        if (fileName != null) {
            FileOutputStream fos = new FileOutputStream(fileName);
            fos.write(cert.getEncoded());
            fos.flush();
            fos.close();
        }

        return cert;
    }

    /**
     * Reads the file into a buffer sized from its length, parses it as a DER PKCS#10 request and
     * prints its hex and subject.
     */
    private static PKCS10CertificationRequest ReadCertificationRequest(String fileName) throws FileNotFoundException, IOException {
        File f = new File(fileName);
        byte[] buf = new byte[(int)f.length()];
        FileInputStream fis = new FileInputStream(f);
        fis.read(buf);
        fis.close();

        PKCS10CertificationRequest req_parsed = new PKCS10CertificationRequest(buf);

        System.out.println(Util.byteArrayToHexString(req_parsed.getEncoded()));
        System.out.println(req_parsed.getSubject().toString());

        return req_parsed;
    }

    /**
     * Reads the file into a buffer sized from its length, parses it through the platform X.509
     * factory and prints its hex and subject.
     */
    private static X509Certificate ReadCertificate(String fileName) throws FileNotFoundException, IOException, CertificateException {
        File f = new File(fileName);
        byte[] buf = new byte[(int)f.length()];
        FileInputStream fis = new FileInputStream(f);
        fis.read(buf);
        fis.close();
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        ByteArrayInputStream bIn = new ByteArrayInputStream(buf);
        X509Certificate cert = (X509Certificate) certFactory.generateCertificate(bIn);

        System.out.println(Util.byteArrayToHexString(cert.getEncoded()));
        System.out.println(cert.getSubjectX500Principal().toString());

        return cert;
    }

    /**
     * Performs the same module check of the request's self-signature as CertificateBuilder, after
     * printing the key info, the bit string and the raw key bytes.
     */
    private static boolean ValidateCertificationRequest(PKCS10CertificationRequest req) throws Exception, IOException {
        SubjectPublicKeyInfo spi = req.getSubjectPublicKeyInfo();
        System.out.println(String.format("PK Info: %s", spi.toString()));
        ASN1BitString der = spi.getPublicKeyData();
        System.out.println(String.format("DER Bit: %s", der.toString()));
        byte[] b = der.getBytes();
        System.out.println(String.format("Key Dat: %s", Util.byteArrayToHexString(b)));
        ContentVerifier verifier = new PayShield9000ContentVerifier(hsm, req.getSignatureAlgorithm(), req.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
        OutputStream os = verifier.getOutputStream();

        os.write(req.toASN1Structure().getCertificationRequestInfo().getEncoded("DER"));
        os.close();

        return verifier.verify(req.getSignature());
    }

    /**
     * Checks the subject's signature over its TBS bytes in the module, using the issuer's public
     * key and the subject's signature algorithm.
     */
    private static boolean ValidateCertificate(X509Certificate subjectCert, X509Certificate issuerCert) throws CertificateEncodingException, IOException {
        Certificate subjectCertificate = Certificate.getInstance(ASN1Sequence.fromByteArray(subjectCert.getEncoded()));
        AlgorithmIdentifier signatureAlgorithm = subjectCertificate.getSignatureAlgorithm();

        Certificate issuerCertificate = Certificate.getInstance(ASN1Sequence.fromByteArray(issuerCert.getEncoded()));
        byte[] issuerPublicKeyData = issuerCertificate.getTBSCertificate().getSubjectPublicKeyInfo().getPublicKeyData().getBytes();

        ContentVerifier verifier = new PayShield9000ContentVerifier(hsm, signatureAlgorithm, issuerPublicKeyData);
        OutputStream os = verifier.getOutputStream();

        os.write(subjectCert.getTBSCertificate());
        os.close();

        return verifier.verify(subjectCert.getSignature());
    }

    /**
     * The host and port come from the hsm.host and hsm.port system properties, with built-in
     * defaults when these are unset.
     */
    private static void initHsm(boolean pciCompliance) throws Exception {
        RealHsmBase realHSM = new RealHsmBase(new RealHsmBase.RealHsmPort[]{new RealHsmBase.RealHsmPort(System.getProperty("hsm.host", "10.35.1.100"), Integer.getInteger("hsm.port", 1500), 4, 10000)}, pciCompliance);

        PayShield9000CommandError.fill();

        hsm = new PayShield9000Connector(realHSM, pciCompliance);

        // Prints the compliance status together with its numeric code.
        IPayShield9000.PciHsmComplianceStatus pciStatus = hsm.RetrievePciHsmComplianceStatus();
        System.out.println(String.format("PCI HSM Compliance Status: %s (%d)", pciStatus, pciStatus.toInt()));

        // Test command
        Util.printArray(hsm.Echo(new String("HSM will be used for SAM personalization").getBytes()));
    }

    private static final boolean PCI_HSM_COMPLIANCE = false;
    /**
     * Set by initHsm and used by every other helper, so initHsm must run first.
     */
    private static IPayShield9000 hsm = null;
}

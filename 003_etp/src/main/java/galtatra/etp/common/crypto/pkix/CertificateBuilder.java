/*
 * Issues X.509 certificates whose keys are generated, and whose signatures are made and checked,
 * by a hardware security module reached over the network. getInstance opens the module connection
 * into the static hsm field, and every other method uses that field. It must therefore run first,
 * and a later call replaces the connection for all callers. A self-signed CA certificate goes
 * through key generation, a signed PKCS#10 request, request verification, certificate building and
 * a final signature check. A certificate for an outside request skips key generation and is signed
 * with a supplied issuer key. Any failed signature check throws an Exception instead of returning
 * a certificate.
 */
package galtatra.etp.common.crypto.pkix;

import galtatra.etp.common.crypto.payshield9000.IPayShield9000;
import galtatra.etp.common.crypto.payshield9000.PayShield9000CommandError;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Connector;
import galtatra.etp.common.crypto.payshield9000.PayShield9000ContentSigner;
import galtatra.etp.common.crypto.payshield9000.PayShield9000ContentVerifier;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Exception;
import galtatra.etp.common.crypto.payshield9000.PayShield9000RsaKey;
import galtatra.etp.common.crypto.payshield9000.net.RealHsmBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifier;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

public class CertificateBuilder {
    /**
     * Returns an instance only after the module connection is open and its compliance status query
     * has run. The instance has no fields of its own; all state lives in the static fields below.
     */
    public static CertificateBuilder getInstance(String hsmIpAddress, int hsmIpPort) throws Exception {
        try {
            initHsm(hsmIpAddress, hsmIpPort, PCI_HSM_COMPLIANCE);

            // The random generator is created on the first call and kept across later calls.
            if (random == null) {
                random = SecureRandom.getInstance("SHA1PRNG");
            }
        }
        catch (java.io.IOException ex) {
            ex.printStackTrace();
            // Only an IOException is rewrapped, with a message naming the host and port that were
            // tried. Other module exceptions raised by initHsm pass through unchanged.
            throw new Exception(String.format("Probably unable to connect to HSM using address %s:%d",
                    hsmIpAddress, hsmIpPort));
        }

        return new CertificateBuilder();
    }

    public X509CertificateWithKey CreateSelfSignedCertificate(String name, Date notBefore, Date notAfter) throws Exception {
        // Generates a new signature-only 2048-bit RSA key in the module with public exponent 3.
        // The returned key's PrivateExponent is what later signs both the request and the
        // certificate.
        PayShield9000RsaKey rootRsaKey = hsm.GenerateRsaKey(
                IPayShield9000.RsaKeyUsage.SIGNATURE_ONLY,
                defaultRsaKeyLength,
                defaultPkEncodingRule,
                defaultPublicExponent
        );

        // The request is always built as a CA request here, so it carries critical
        // basic-constraints and key-usage extensions that the private CreateCertificate later
        // copies into the certificate.
        PKCS10CertificationRequest req = CreateCertficationRequest(name, rootRsaKey, true);
        boolean isValid = ValidateCertificationRequest(req);

        if (!isValid)
            throw new Exception("Request's signature is CORRUPTED!");

        // Self-signing: the issuer name equals the subject name, and the issuer key info is the
        // request's own. As a result the authority key identifier equals the subject key
        // identifier.
        X509Certificate rootCert = CreateCertificate(req, notBefore, notAfter, name, req.getSubjectPublicKeyInfo(), rootRsaKey.PrivateExponent);
        // Passing the same certificate as subject and issuer checks its signature against its own
        // embedded public key.
        isValid = ValidateCertificate(rootCert, rootCert);

        if (!isValid)
            throw new Exception("Certificate's signature is CORRUPTED!");

        return new X509CertificateWithKey(rootRsaKey, rootCert);
    }

    /**
     * Signs an outside request with an existing issuer. The request's own signature must verify
     * first, and the issuer name and authority key identifier come from issuerCert.
     * issuerPrivateKey must match issuerCert's public key, or the final check throws.
     */
    public X509Certificate CreateCertificate(PKCS10CertificationRequest req, Date notBefore, Date notAfter, X509Certificate issuerCert, byte[] issuerPrivateKey) throws CertificateEncodingException, IOException, Exception {
        if (!ValidateCertificationRequest(req)) {
            throw new Exception("Request's signature is CORRUPTED!");
        }

        // The issuer's subject DN is turned into its string form here and parsed back by the
        // private overload, so the new certificate's issuer field names issuerCert's subject.
        X509Certificate subjectCert = CreateCertificate(req, notBefore, notAfter, X500Name.getInstance(issuerCert.getSubjectX500Principal().getEncoded()).toString(), new X509CertificateHolder(issuerCert.getEncoded()).getSubjectPublicKeyInfo(), issuerPrivateKey);

        if (!ValidateCertificate(subjectCert, issuerCert))
            throw new Exception("Certificate's signature is CORRUPTED!");

        return subjectCert;
    }

    public static PKCS10CertificationRequest ParseCertificationRequest(byte[] buf) throws IOException {
        return new PKCS10CertificationRequest(buf);
    }

    /**
     * Goes through the platform X.509 CertificateFactory, which yields X509Certificate objects, so
     * the cast holds.
     */
    public static X509Certificate ParseCertificate(byte[] buf) throws CertificateException {
        return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(buf));
    }

    /**
     * Builds a PKCS#10 request and has the module sign it. A request has no extension field of its
     * own, so the extensions travel in the extensionRequest attribute.
     */
    private static PKCS10CertificationRequest CreateCertficationRequest(String subjectName, PayShield9000RsaKey rsaKey, boolean isCA) throws Exception {
        ExtensionsGenerator extGen = new ExtensionsGenerator();

        if (isCA) {
            extGen.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            // Allows certificate signing, CRL signing and digital signatures; both CA extensions
            // are marked critical.
            extGen.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
        }

        ContentSigner signer = new PayShield9000ContentSigner(hsm, defaultHashAlgorithm, rsaKey.PrivateExponent);
        BcX509ExtensionUtils extUtils = new BcX509ExtensionUtils(new Sha1DigestCalculator());
        // The module's public key bytes are wrapped with the rsaEncryption algorithm and a NULL
        // parameter to form the SubjectPublicKeyInfo that goes into the request.
        SubjectPublicKeyInfo subjPubKeyInfo = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), rsaKey.PublicKey);
        // The identifier is a digest of the public key bit string, computed through the
        // Sha1DigestCalculator given to BcX509ExtensionUtils.
        SubjectKeyIdentifier subjectKeyIdentifier = extUtils.createSubjectKeyIdentifier(subjPubKeyInfo);

        extGen.addExtension(Extension.subjectKeyIdentifier, false, subjectKeyIdentifier);

        PKCS10CertificationRequestBuilder b = new PKCS10CertificationRequestBuilder(new X500Name(subjectName), subjPubKeyInfo)
                .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());
        // The signer holds the module connection, SHA-256 and the private key. build passes it the
        // encoded request info to sign.
        return b.build(signer);
    }

    private static X509Certificate CreateCertificate(PKCS10CertificationRequest req, Date notBefore, Date notAfter, String issuerName, SubjectPublicKeyInfo issuerPublicKeyInfo, byte[] issuerPrivateKey) throws Exception {
        // The serial is 16 random bytes from the module read as an unsigned number, so it has at
        // most 128 bits. Because signum is 1, a first byte of 0x80 still gives a positive serial
        // rather than a negative one.
        BigInteger serialNumber = new BigInteger(1, hsm.GenerateRandom(16));

        X509v3CertificateBuilder certGen = new X509v3CertificateBuilder(
                new X500Name(issuerName),
                serialNumber,
                notBefore,
                notAfter,
                req.getSubject(),
                req.getSubjectPublicKeyInfo()
        );

        BcX509ExtensionUtils extUtils = new BcX509ExtensionUtils(new Sha1DigestCalculator());

        // The subject key identifier is recomputed from the request's key, not copied from the
        // request's extensions.
        SubjectKeyIdentifier subjectKeyIdentifier = extUtils.createSubjectKeyIdentifier(req.getSubjectPublicKeyInfo());
        certGen.addExtension(Extension.subjectKeyIdentifier, false, subjectKeyIdentifier);

        // For a self-signed certificate issuerPublicKeyInfo is the subject's own key, so this
        // identifier matches the subject one.
        AuthorityKeyIdentifier issuerKeyIdentifier = extUtils.createAuthorityKeyIdentifier(issuerPublicKeyInfo);
        certGen.addExtension(Extension.authorityKeyIdentifier, false, issuerKeyIdentifier);

        // Only key usage and basic constraints are carried over from the requested extensions; any
        // others, including a requested subject key identifier, are dropped. A request without
        // this attribute yields no entries, and no extensions are copied.
        Attribute[] attrs = req.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);

        for (int j = 0; j < attrs.length; j++) {
            ASN1Encodable[] exts = attrs[j].getAttributeValues();

            for (int i = 0; i < exts.length; i++) {
                Extensions ext = Extensions.getInstance(exts[i]);

                KeyUsage ku = KeyUsage.fromExtensions(ext);

                // Both copied extensions are marked critical whatever their criticality in the
                // request. A second occurrence of the same extension across attributes would make
                // the builder reject the duplicate.
                if (ku != null) {
                    certGen.addExtension(Extension.keyUsage, true, ku);
                }

                BasicConstraints bc = BasicConstraints.fromExtensions(ext);

                if (bc != null) {
                    certGen.addExtension(Extension.basicConstraints, true, bc);
                }
            }
        }

        ContentSigner signer = new PayShield9000ContentSigner(hsm, defaultHashAlgorithm, issuerPrivateKey);
        final X509CertificateHolder h = certGen.build(signer);

        // Re-encodes the holder to DER and parses it back to return a platform X509Certificate.
        return ParseCertificate(h.getEncoded());
    }

    /**
     * Proves possession of the key: the module checks the signature over the request info with the
     * public key inside the request itself. The verifier gets the key bytes from the bit string,
     * not the whole SubjectPublicKeyInfo. hsm must already be set by getInstance.
     */
    public static boolean ValidateCertificationRequest(PKCS10CertificationRequest req) throws IOException {
        ContentVerifier verifier = new PayShield9000ContentVerifier(hsm, req.getSignatureAlgorithm(), req.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
        OutputStream os = verifier.getOutputStream();

        // The signature covers the DER encoding of the request info, so exactly those bytes must
        // be fed in; any other encoding of the same info would not verify.
        os.write(req.toASN1Structure().getCertificationRequestInfo().getEncoded("DER"));
        os.close();

        return verifier.verify(req.getSignature());
    }

    /**
     * Checks subjectCert's signature over its TBS bytes with the public key from issuerCert. The
     * signature algorithm comes from subjectCert and the key from issuerCert.
     */
    private static boolean ValidateCertificate(X509Certificate subjectCert, X509Certificate issuerCert) throws CertificateEncodingException, IOException {
        Certificate subjectCertificate = Certificate.getInstance(ASN1Sequence.fromByteArray(subjectCert.getEncoded()));
        Certificate issuerCertificate = Certificate.getInstance(ASN1Sequence.fromByteArray(issuerCert.getEncoded()));
        ContentVerifier verifier = new PayShield9000ContentVerifier(hsm, subjectCertificate.getSignatureAlgorithm(), issuerCertificate.getTBSCertificate().getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
        OutputStream os = verifier.getOutputStream();

        os.write(subjectCert.getTBSCertificate());
        os.close();

        return verifier.verify(subjectCert.getSignature());
    }

    /**
     * Opens a single network port to the module and fills the command error table. It then builds
     * the connector and sends a compliance status query as its first command.
     */
    private static void initHsm(String hsmIpAddress, int hsmIpPort, boolean pciCompliance) throws IOException, PayShield9000Exception {
        RealHsmBase realHSM = new RealHsmBase(new RealHsmBase.RealHsmPort[] { new RealHsmBase.RealHsmPort(hsmIpAddress, hsmIpPort, 4, 10000) }, pciCompliance);

        PayShield9000CommandError.fill();

        hsm = new PayShield9000Connector(realHSM, pciCompliance);
        hsm.RetrievePciHsmComplianceStatus();
    }

    /**
     * Hash used for every request and certificate signature made by this class.
     */
    private static final IPayShield9000.HashAlgorithm defaultHashAlgorithm = IPayShield9000.HashAlgorithm.SHA_256;
    private static final int defaultRsaKeyLength = 2048;
    /**
     * Public exponent 3 is sent with every key generation request.
     */
    private static final Integer defaultPublicExponent = 3;
    private static final IPayShield9000.PublicKeyEncodingRule defaultPkEncodingRule = IPayShield9000.PublicKeyEncodingRule.COMPLEMENT_OF_TWO;

    /**
     * Passed to both the network port and the connector.
     */
    private static final boolean PCI_HSM_COMPLIANCE = false;
    /**
     * Shared by every instance and static method; null until getInstance succeeds.
     */
    public static IPayShield9000 hsm = null;
    private static SecureRandom random = null;
}

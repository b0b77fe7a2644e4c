/*
 * Builds a two-level certificate chain whose keys live in an HSM, saving each certificate under
 * ./Data and parsing it back. main creates a self-signed root through CertificateBuilder. It then
 * has CreateCertficationRequest produce a signed PKCS#10 request for a subordinate authority,
 * reparses and validates that request, and issues the subordinate certificate signed with the
 * root's key. Save and ReadCertificate move the DER bytes between arrays, files and
 * X509Certificate objects.
 */
package galtatra.etp.common.crypto.pkix.test;

import galtatra.etp.common.crypto.payshield9000.IPayShield9000;
import galtatra.etp.common.crypto.payshield9000.PayShield9000ContentSigner;
import galtatra.etp.common.crypto.payshield9000.PayShield9000RsaKey;
import galtatra.etp.common.crypto.pkix.CertificateBuilder;
import galtatra.etp.common.crypto.pkix.Sha1DigestCalculator;
import galtatra.etp.common.crypto.pkix.X509CertificateWithKey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

public class X509CertificationTest_02 {
	private static CertificateBuilder builder;

	public static void main(String[] args) throws Exception {
		// Host and port come from the hsm.host and hsm.port system properties, with the built-in
		// values used when a property is absent.
		builder = CertificateBuilder.getInstance(System.getProperty("hsm.host", "10.35.1.100"), Integer.getInteger("hsm.port", 1500));
		

		String rootCaName = "CN=STP Root Certification Authority,O=Sample Vendor,OU=DRPP,L=Moscow,C=RU";
		String subCaName = "CN=STP CAD Certification Authority,O=Sample Vendor,OU=DRPP,L=Moscow,C=RU";

		
		// 1080 * 24 * 60 * 60 = 93,312,000 still fits in an int; the trailing 1000l makes the last
		// step long arithmetic, giving 93,312,000,000 ms, which an int would overflow.
		X509CertificateWithKey rootCaCert = builder.CreateSelfSignedCertificate(rootCaName,
				new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis() + 1080 * 24 * 60 * 60 * 1000l));
		byte[] rootCaCertData = rootCaCert.cert.getEncoded();
		// These key bytes are later handed to CreateCertificate as the issuer key for the
		// subordinate certificate.
		byte[] rootCaPrivateKey = rootCaCert.key.PrivateExponent;

		Save(rootCaCertData, "./Data/RootCa_02.cer");
		
		ReadCertificate("./Data/RootCa_02.cer");
		
		byte[] subCaRequestData = CreateCertficationRequest(subCaName).getEncoded();
		PKCS10CertificationRequest subCaRequest = CertificateBuilder.ParseCertificationRequest(subCaRequestData);
		
		
		X509Certificate subCaCert =null;
		// Runs twice; each pass takes a builder from getInstance, validates the request and issues
		// a 180-day certificate, and only the second certificate stays in subCaCert.
		for(int i=0; i<2; i++) {
		builder = CertificateBuilder.getInstance(System.getProperty("hsm.host", "10.35.1.100"), Integer.getInteger("hsm.port", 1500));
		CertificateBuilder.ValidateCertificationRequest(subCaRequest);
		subCaCert = builder.CreateCertificate(subCaRequest,
				new Date(System.currentTimeMillis()), 
				new Date(System.currentTimeMillis() + 180 * 24 * 60 * 60 * 1000l),
				CertificateBuilder.ParseCertificate(rootCaCertData),
				rootCaPrivateKey);
		
		}
		byte[] subCaCertData = subCaCert.getEncoded();
		Save(subCaCertData, "./Data/SubCa_02.cer");
		
		ReadCertificate("./Data/SubCa_02.cer");
	}
	
	
	/**
	 * Generates a 2048-bit signature-only RSA key in the HSM and signs the request with SHA-256
	 * under its private exponent; the requested extensions mark the subject as a CA, allow
	 * digital, certificate and CRL signing, and carry a key identifier. The HSM is reached through
	 * the static CertificateBuilder.hsm, and in main this runs after getInstance.
	 */
	private static PKCS10CertificationRequest CreateCertficationRequest(String subjectName) throws Exception, IOException,
	UnsupportedEncodingException, FileNotFoundException {

// Получаем RSA ключ
int keyLength = 2048; // Длина ключа в битах
PayShield9000RsaKey rsaKey = CertificateBuilder.hsm.GenerateRsaKey(IPayShield9000.RsaKeyUsage.SIGNATURE_ONLY, keyLength,
    IPayShield9000.PublicKeyEncodingRule.COMPLEMENT_OF_TWO, 3);

// Создаем подписатель, который будет использоваться для подписи формируемого запроса
ContentSigner signer = new PayShield9000ContentSigner(CertificateBuilder.hsm, IPayShield9000.HashAlgorithm.SHA_256, rsaKey.PrivateExponent);

// Получаем данные открытого ключа для заполнения в запрос
SubjectPublicKeyInfo subjPubKeyInfo = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), rsaKey.PublicKey);

// Формируем расширения для добавления в запрос
ExtensionsGenerator extGen = new ExtensionsGenerator();
// Расширение BasicConstraints
extGen.addExtension(Extension.basicConstraints, true,
        new BasicConstraints(true));
// Расширение Key Usage 
extGen.addExtension(Extension.keyUsage, true, 
        new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyCertSign | KeyUsage.cRLSign ));
// Создаем идентификатор ключа, используя стандартный механизм BouncyCastle
BcX509ExtensionUtils extUtils = new BcX509ExtensionUtils(new Sha1DigestCalculator());
// The identifier is the SHA-1 digest of the public key bits, computed by Sha1DigestCalculator.
SubjectKeyIdentifier subjectKeyIdentifier = extUtils.createSubjectKeyIdentifier(subjPubKeyInfo);
extGen.addExtension(Extension.subjectKeyIdentifier, false, subjectKeyIdentifier);

// Формируем запрос
PKCS10CertificationRequestBuilder b = new PKCS10CertificationRequestBuilder(new X500Name(subjectName), subjPubKeyInfo)
    .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());

// The extensions travel as one extensionRequest attribute, and build signs the request body with
// the HSM-backed signer.
return b.build(signer);
}
	
	/**
	 * Creates or overwrites the file with exactly the given bytes; FileOutputStream throws
	 * FileNotFoundException if the ./Data directory is missing.
	 */
	private static void Save(byte[] data, String fileName) throws IOException
	{
		FileOutputStream fos = new FileOutputStream(fileName);
		fos.write(data);
		fos.flush();
		fos.close();
	}

	/**
	 * Reads the file into a buffer sized from its length and decodes it with the JCA X.509
	 * factory; main calls it after each Save, so a file that fails to decode stops the run with
	 * CertificateException.
	 */
	private static X509Certificate ReadCertificate(String fileName) throws FileNotFoundException, IOException, CertificateException
	{
		File f = new File(fileName);
		byte[] buf = new byte[(int)f.length()];
		FileInputStream fis = new FileInputStream(f);
		fis.read(buf);
		fis.close();
		
		CertificateFactory certFactory = CertificateFactory.getInstance( "X.509" );
		ByteArrayInputStream bIn = new ByteArrayInputStream(buf);
		return (X509Certificate) certFactory.generateCertificate(bIn);
	}
}

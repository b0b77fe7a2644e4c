/*
 * Pairs a module-generated RSA key with the certificate issued for it, as returned by
 * CreateSelfSignedCertificate.
 */
package galtatra.etp.common.crypto.pkix;

import galtatra.etp.common.crypto.payshield9000.PayShield9000RsaKey;

import java.security.cert.X509Certificate;

public class X509CertificateWithKey {
    public PayShield9000RsaKey key;
    public X509Certificate cert;

    public X509CertificateWithKey(PayShield9000RsaKey key, X509Certificate cert) {
        this.key = key;
        this.cert = cert;
    }
}

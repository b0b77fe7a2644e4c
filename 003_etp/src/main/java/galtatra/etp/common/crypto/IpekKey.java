package galtatra.etp.common.crypto;

/**
 * IPEK ключ вместе с соответствующим ему KSN
 */
public class IpekKey extends Key {
    /**
     * The KSN is held as a raw string and is not parsed or checked against the KSN class here.
     */
    public String KSN;

    public IpekKey(String ksn, String key, String kcv) {
        super(key, kcv);
        KSN = ksn;
    }
}

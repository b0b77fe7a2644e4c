/*
 * Stands in for the payShield 9000 smart-card secure messaging commands IC (establish a
 * GlobalPlatform SCP02 i=15 secure channel) and IE (prepare a secured APDU from data groups), with
 * the fields 003_etp's PayShield9000Connector.EstablishSmartCardSecureChannel and
 * PrepareSmartCardApdu send and read. Keys under the (identity) LMK are clear keys.
 */
package stubs.hsm;

import static stubs.Crypto.*;
import static stubs.hsm.PayShieldCommands.put;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import stubs.hsm.PayShieldCommands.HsmError;
import stubs.hsm.PayShieldCommands.Req;

class Scp02Messaging {

    /**
     * IC. Method 0: card keys derived from the KMC with the last 6 KDD bytes (EMV CPS); method 1:
     * card keys given. Checks the card cryptogram, then returns EXTERNAL AUTHENTICATE (21 bytes)
     * and the session keys ENC, C-MAC, DEK (and R-MAC for R-MAC levels), each as 'U' + hex.
     */
    String establish(Req rq, ByteArrayOutputStream out) throws GeneralSecurityException {
        String method = rq.str(1);
        byte[] ckEnc, ckMac, ckDek;
        if (method.equals("0")) {
            byte[] kmc = rq.key(false);
            byte[] kdd = rq.bytes(6);
            ckEnc = cpsDerive(kmc, kdd, 1);
            ckMac = cpsDerive(kmc, kdd, 2);
            ckDek = cpsDerive(kmc, kdd, 3);
        } else if (method.equals("1")) {
            ckEnc = rq.key(false);
            ckMac = rq.key(false);
            ckDek = rq.key(false);
        } else {
            throw new HsmError("15"); // PayPass and i=55 are not served
        }
        rq.str(1); // scheme of the session keys under LMK
        byte[] hostChallenge = rq.bytes(8);
        byte[] sequence = rq.bytes(2);
        byte[] cardChallenge = rq.bytes(6);
        byte[] cardCryptogram = rq.bytes(8);
        byte[] header = rq.bytes(5);
        byte level = rq.bytes(1)[0];

        byte[] skEnc = sessionKey(ckEnc, 0x0182, sequence);
        byte[] skCMac = sessionKey(ckMac, 0x0101, sequence);
        byte[] skRMac = sessionKey(ckMac, 0x0102, sequence);
        byte[] skDek = sessionKey(ckDek, 0x0181, sequence);

        byte[] expected = cbcMac(skEnc, pad(concat(concat(hostChallenge, sequence), cardChallenge), true));
        if (!Arrays.equals(expected, cardCryptogram))
            throw new HsmError("01");
        byte[] hostCryptogram = cbcMac(skEnc, pad(concat(concat(sequence, cardChallenge), hostChallenge), true));

        header = header.clone();
        header[0] |= 0x04;
        header[2] = level;
        byte[] apdu = concat(header, hostCryptogram);
        out.writeBytes(concat(apdu, retailMac(skCMac, new byte[8], pad(apdu, true))));
        put(out, "U" + hex(skEnc) + "U" + hex(skCMac) + "U" + hex(skDek));
        if ((level & 0x10) != 0)
            put(out, "U" + hex(skRMac));
        return "00";
    }

    /**
     * IE. Builds one APDU: header, Lc, the data groups (DGI, length, data; DGI 0 = data only),
     * decrypting key / PIN groups and encrypting them under the session DEK; for C-MAC levels the
     * MAC (ICV = previous MAC, encrypted) is appended, for encryption levels the data is
     * encrypted under S-ENC. Reply: '1', the APDU, and the number of data groups (2 digits).
     */
    String prepareApdu(Req rq, ByteArrayOutputStream out) throws GeneralSecurityException {
        rq.str(1); // message type
        int level = rq.bytes(1)[0];
        byte[] skMac = null, icv = null, skEnc = null;
        boolean encryptIcv = false;
        if (level == 1 || level == 3) {
            skMac = rq.key(false);
            icv = rq.bytes(8);
            encryptIcv = rq.str(1).equals("1");
            rq.str(1); // C-MAC on the modified APDU
        }
        if (level == 3)
            skEnc = rq.key(false);
        byte[] header = rq.bytes(4);
        rq.str(1); // header mode
        int count = rq.dec(2);

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            int id = ((rq.bytes(1)[0] & 0xFF) << 8) | (rq.bytes(1)[0] & 0xFF);
            String type = rq.str(1);
            byte[] decKey = null, iv = null, encKey = null;
            if (!type.equals("0")) {
                decKey = rq.key(false);
                rq.expect(';');
                rq.expect(';');
                if (type.equals("2"))
                    iv = rq.bytes(8);
                encKey = rq.key(false);
                rq.expect(';');
            }
            int len = ((rq.bytes(1)[0] & 0xFF) << 8) | (rq.bytes(1)[0] & 0xFF);
            byte[] value = type.equals("3") ? unhex(rq.str(2 * len)) : rq.bytes(len);
            rq.expect(';');
            if (decKey != null) {
                byte[] clear = iv != null ? cbc(false, decKey, iv, value) : ecb(false, decKey, value);
                value = ecb(true, encKey, clear);
            }
            if (id != 0) {
                data.write(id >> 8);
                data.write(id);
                data.write(value.length);
            }
            data.writeBytes(value);
        }
        rq.expect(':');

        byte[] body = data.toByteArray();
        byte[] apdu;
        if (skMac == null) {
            apdu = concat(concat(header, new byte[] { (byte) body.length }), body);
        } else {
            byte[] h = header.clone();
            h[0] |= 0x04;
            byte[] macInput = concat(concat(h, new byte[] { (byte) (body.length + 8) }), body);
            byte[] mac = retailMac(skMac, encryptIcv ? des(true, skMac, icv) : icv, pad(macInput, true));
            if (skEnc != null && body.length > 0)
                body = cbc(true, skEnc, new byte[8], pad(body, true));
            apdu = concat(concat(concat(h, new byte[] { (byte) (body.length + 8) }), body), mac);
        }
        put(out, "1");
        out.writeBytes(apdu);
        put(out, String.format("%02d", count));
        return "00";
    }

    /** EMV CPS: KMC-encrypt (KDD[last 6] F0 0n) and (KDD[last 6] 0F 0n). */
    static byte[] cpsDerive(byte[] kmc, byte[] kdd6, int n) throws GeneralSecurityException {
        byte[] a = concat(kdd6, new byte[] { (byte) 0xF0, (byte) n });
        byte[] b = concat(kdd6, new byte[] { 0x0F, (byte) n });
        return ecb(true, kmc, concat(a, b));
    }
}

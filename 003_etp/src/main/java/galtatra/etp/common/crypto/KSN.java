/*
 * Holds a key serial number as a BDK id, a device id and a counter, and converts it to and from
 * hex text. The int constructors check the BDK and counter widths and store the device id doubled.
 * The String constructor reads all three fields from the last 16 characters.
 */
package galtatra.etp.common.crypto;

import galtatra.etp.common.Util;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Exception;

/**
 * Класс для представления KSN, состоящего из полей:
 *     BDK ID, Device ID, Transaction Counter
 * Недостающие до максимальной длины старшие символы заполняются 'F'.
 */
public final class KSN {

    private int bdk;                        // Идентификатор BDK, 6 hex-цифр
    private int device;                     // Идентификатор устройства, 5 hex-цифр
    private int counter;                    // Счетчик транзакций

    private static int[] template = { 6, 5, 5 };    // Размеры полей в hex-цифрах
    private static int maxLength = 20;              // Максимально возможная длина

    // Минимально возможная длина
    private static int minLength() {
        // Sums the field widths, 6+5+5 = 16, so a full KSN gets 20-16 = 4 padding characters.
        int n = 0;
        for (int i = 0; i < template.length; i++)
            n += template[i];
        return n;
    }

    private static char paddingChar = 'F';
    /**
     * Expands to "%06X%05X%05X": each field is zero-padded to its width in uppercase hex.
     */
    private static String ksnFormatString =
            String.format("%%0%dX%%0%dX%%0%dX", template[0], template[1], template[2]);

    public KSN(int bdk_id, int dev_id, int counter) throws PayShield9000Exception {
        // A negative id formats as eight hex digits and fails here as well; dev_id gets no width
        // check.
        if (String.format("%X", bdk_id).length() > template[0])
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_WRONG_DATA, "BDK ID is too long");
        if (String.format("%X", counter).length() > template[2])
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_WRONG_DATA, "Invalid Counter length");

        bdk = bdk_id;
        device = dev_id * 2;        // идентификатор сдвигается на один бит влево, младший бит остается нулевым
        this.counter = counter;
    }

    public KSN(int bdk_id, int dev_id) throws PayShield9000Exception {
        this(bdk_id, dev_id, 0);
    }

    public KSN(String ksn) throws PayShield9000Exception {
        // Only the last 16 characters are parsed; the leading ones, up to 4, are skipped
        // unchecked.
        if (ksn.length() < minLength() || ksn.length() > maxLength)
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_WRONG_DATA, "Invalid KSN length");

        counter = Util.hexStringToInt(ksn.substring(ksn.length() - template[2], ksn.length()));
        device = Util.hexStringToInt(ksn.substring(ksn.length() - template[2] - template[1],
                                                   ksn.length() - template[2]));
        bdk = Util.hexStringToInt(ksn.substring(ksn.length() - template[2] - template[1] - template[0],
                                                ksn.length() - template[2] - template[1]));
    }

    public String FullKSN() {
        // Example: bdk 0x123456, dev_id 1 and counter 7 give "FFFF" + "123456" + "00002" +
        // "00007".
        String fullKSN = new String(new char[maxLength - minLength()]).replace('\0', paddingChar);
        fullKSN += String.format(ksnFormatString, BDK(), Device(), Counter());
        return fullKSN;
    }

    public String ConstPartOfKSN() {
        String cpKSN = String.format(ksnFormatString, BDK(), Device(), Counter());
        return cpKSN.substring(0, template[0] + template[1]);
    }

    public int BDK() { return bdk; }

    public int Device() {
        // Example: dev_id 0x8ABCD is stored as 0x11579A, which has six digits, so "1579A" is
        // returned and dev_id's top bit is lost.
        String id = String.format("%X", device);
        if (id.length() > template[1]) {
            id = id.substring(id.length() - template[1], id.length());
        }
        return Util.hexStringToInt(id);
    }

    public int Counter() { return counter; }
}

package galtatra.etp.common.crypto;

import galtatra.etp.common.crypto.payshield9000.PayShield9000Exception;

/**
 * Класс для представления группы данных персонализации
 */
public class PersoDataGroup {
    /**
     * Типы данных, которые могут содержаться в группе.
     */
    public enum DataType {
        DG_CLEAR_DATA,
        DG_KEYS_ECB,
        DG_KEYS_CBC,
        DG_PIN,
        DG_ENCRYPTED_DATA;

        /**
         * Codes follow declaration order, 0 to 4. A constant added without a case reaches the
         * throw. A null type throws NullPointerException at the switch.
         */
        public static String toString(DataType type) throws PayShield9000Exception {
            switch (type) {
                case DG_CLEAR_DATA:
                    return "0";
                case DG_KEYS_ECB:
                    return "1";
                case DG_KEYS_CBC:
                    return "2";
                case DG_PIN:
                    return "3";
                case DG_ENCRYPTED_DATA:
                    return "4";
            }
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                    "Unknown DG Type specified");
        }
    }

    public short ID;                    // Идентификатор группы

    /**
     * Тип данных группы
     */
    public DataType Type;

    public String DecryptionKey;        // Ключ для расшифровки данных группы
    /**
     * Pairs with DecryptionKey. It stays null unless set, since the constructor sets only ID and
     * Type.
     */
    public byte[] IV;                   // IV, используемый при расшифровке

    public String EncryptionKey;        // Ключ для зашифрования данных группы
    public byte[] Data;                 // Данные группы

    public PersoDataGroup(short id, DataType type) {
        ID = id;
        Type = type;
    }
}

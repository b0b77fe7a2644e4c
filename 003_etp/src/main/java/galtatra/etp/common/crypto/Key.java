package galtatra.etp.common.crypto;

/**
 * Общий класс для сохранения ключа и его контрольного значения
 */
public class Key {
    public String Value;            // Значение ключа
    public String KCV;              // Контрольное значение ключа

    /**
     * Both values are stored as given; the KCV is not checked against the value.
     */
    public Key(String value, String kcv) {
        Value = value;
        KCV = kcv;
    }
}

package galtatra.etp.common.crypto;

/**
 * Класс для представления ключа с числовым идентификатором
 */
public class NamedKey extends Key {
    public int ID;                  // Идентификатор ключа

    /**
     * The ID is stored as given; nothing here checks that it is unique.
     */
    public NamedKey(int id, String value, String kcv) {
        super(value, kcv);
        ID = id;
    }
}

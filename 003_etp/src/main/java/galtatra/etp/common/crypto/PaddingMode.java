package galtatra.etp.common.crypto;

/**
 * Режимы дополнения при шифровании
 */
public enum PaddingMode {
    MODE_NO_PADDING,            // Дополнение не используется
    MODE_PADDING_IF_NEEDED,     // Дополнять по необходимости
    /**
     * This enum only names the choice; no padding logic lives here.
     */
    MODE_FORCE_PADDING,         // Обязательно дополнять
}

package galtatra.etp.common.crypto;

/**
 * Режимы шифрования
 */
public enum CipherMode {
    MODE_ECB,           // Режим шифрования ECB (электронная кодовая книга)
    MODE_CBC,           // Режим шифрования CBC (сцепление блоков шифрования)
    /**
     * CFB8 and CFB64 differ in feedback width: one byte versus eight bytes per step.
     */
    MODE_CFB8,          // Режим шифрования 8-CFB (8-битная обратная связь по шифртексту)
    MODE_CFB64,         // Режим шифрования 64-CFB (64-битная обратная связь по шифртексту)
}

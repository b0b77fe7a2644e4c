package galtatra.etp.common.crypto;

import galtatra.etp.common.crypto.payshield9000.PayShield9000Exception;

/**
 * Уровень безопасности установленного канала
 */
public enum SecurityLevel {
    SECURITY_LEVEL_NONE,                    // Без подписи и шифрования
    SECURITY_LEVEL_CMAC,                    // CMAC без шифрования
    SECURITY_LEVEL_ENCRYPTION_CMAC,         // CMAC с шифрованием
    SECURITY_LEVEL_RMAC,                    // RMAC без шифрования
    SECURITY_LEVEL_CMAC_RMAC,               // CMAC и RMAC без шифрования
    SECURITY_LEVEL_ENCRYPTION_CMAC_RMAC,    // CMAC и RMAC с шифрованием

    ;   // новые значения должны быть добавлены и в switch метода toByte()

    /**
     * Values combine as bits: 1 for CMAC, 2 for encryption, 16 for RMAC. So 3 = 1+2, 17 = 16+1 and
     * 19 = 16+2+1. A null level throws NullPointerException at the switch.
     */
    public static byte toByte(SecurityLevel secLevel) throws PayShield9000Exception {
        switch (secLevel) {
            case SECURITY_LEVEL_NONE:
                return 0;
            case SECURITY_LEVEL_CMAC:
                return 1;
            case SECURITY_LEVEL_ENCRYPTION_CMAC:
                return 3;
            case SECURITY_LEVEL_RMAC:
                return 16;
            case SECURITY_LEVEL_CMAC_RMAC:
                return 17;
            case SECURITY_LEVEL_ENCRYPTION_CMAC_RMAC:
                return 19;
        }
        throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                "Unknown Security Level specified");
    }
}

/*
 * Holds the shared text table for standard two-digit error codes. One static map is filled once by
 * fill() and then read by the error lookup whenever a reply's own table lacks the code. The keys
 * are two-character decimal strings as they appear after the two-letter reply code, so "IF42" is
 * looked up under "42". Codes not put here, such as 03 or 32, give null from the map.
 */
package galtatra.etp.common.crypto.payshield9000;

import java.util.HashMap;
import java.util.Map;

/**
 * Standard error codes that any command may return; PayShield9000CommandError falls back here
 * when a response's own table has no text for the code.
 */
class General {
    /**
     * Static and public, so every caller shares one mutable table. It stays empty until fill()
     * runs; the exchange test reads it only after PayShield9000CommandError.fill().
     */
    static public Map<String, String> map = new HashMap<String, String>();

    /**
     * Uses put only, so a second call overwrites each key with the same text and adds no
     * duplicates.
     */
    static public void fill() {
        map.put("00", "No error");
        map.put("01", "Verification failure or warning of imported key parity error");
        map.put("02", "Key inappropriate length for algorithm");
        // 04 and 28 are separate codes with similar texts; a lookup must use the exact two-digit
        // key.
        map.put("04", "Invalid key type code");
        map.put("05", "Invalid key length flag");
        map.put("10", "Source key parity error");
        map.put("11", "Destination key parity error or key all zeros");
        map.put("12", "Contents of user storage not available");
        map.put("13", "Invalid LMK identifier");
        map.put("14", "PIN encrypted under LMK pair 02-03 is invalid");
        map.put("15", "Invalid input data (invalid format, invalid characters, or not enough data provided)");
        map.put("16", "Console or printer not ready or not connected");
        map.put("17", "HSM not authorized, or operation prohibited by security settings");
        map.put("18", "Document format definition not loaded");
        map.put("19", "Specified Diebold table is invalid");
        map.put("20", "PIN block does not contain valid values");
        map.put("21", "Invalid index value, or index/block count would cause an overflow condition");
        map.put("22", "Invalid account number");
        map.put("23", "Invalid PIN block format code");
        map.put("24", "PIN is fewer than 4 or more than 12 digits in length");
        map.put("25", "Decimalization table error");
        map.put("26", "Invalid key scheme");
        map.put("27", "Incompatible key length");
        map.put("28", "Invalid key type");
        map.put("29", "Key function not permitted");
        map.put("30", "Invalid reference number");
        map.put("31", "Insufficient solicitation entries for batch");
        map.put("33", "LMK key change storage is corrupted");
        map.put("39", "Fraud detection");
        map.put("40", "Invalid checksum");
        map.put("41", "Internal hardware/software error");
        map.put("42", "DES failure");
        map.put("47", "Algorithm not licensed");
        map.put("49", "Private key error, report to supervisor");
        map.put("51", "Invalid message header");
        map.put("65", "Transaction key scheme set to none");
        map.put("67", "Command not licensed");
        // The reply tables give 68 a broader text. Because a reply's own table is searched first,
        // this text is seen only for replies whose table lacks 68.
        map.put("68", "Command has been disabled");
        map.put("69", "PIN block format has been disabled");
        map.put("74", "Invalid digest info syntax (no hash mode only)");
        map.put("75", "Single length key masquerading as double or triple length key");
        map.put("76", "Public key length error");
        map.put("77", "Clear data block error");
        map.put("78", "Private key length error");
        map.put("79", "Hash algorithm object identifier error");
        map.put("80", "Data length error");
        map.put("81", "Invalid certificate header");
        map.put("82", "Invalid check value length");
        map.put("83", "Key block format error");
        map.put("84", "Key block check value error");
        map.put("85", "Invalid OAEP Mask Generation Function");
        map.put("86", "Invalid OAEP MGF Hash Function");
        map.put("87", "OAEP Parameter Error");
        map.put("90", "Data parity error in the request message received by the HSM");
        map.put("91", "Longitudinal redundancy check (LRC) character does not match the value computed over the input data");
        // 92 is the highest code in the table. Anything above it, and any gap below it, has no
        // general text.
        map.put("92", "The count value (for the command/data field) is not between limits, or is not correct");
    }
}

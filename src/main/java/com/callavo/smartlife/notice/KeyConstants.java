package com.callavo.smartlife.notice;

import java.nio.charset.StandardCharsets;

/**
 * The AES key and IV of the app's messages (MQTT payloads and the sub-account QR code): AES/CBC
 * with the key firstKeyBytes and the fixed IV secondKeyBytes. The server and gateway use the same
 * bytes.
 */
public class KeyConstants {
    /** AES-128 key, 16 bytes. */
    public static final byte[] firstKeyBytes = "SmartLifeKey0001".getBytes(StandardCharsets.US_ASCII);
    /** CBC initialisation vector, 16 bytes. */
    public static final byte[] secondKeyBytes = "SmartLifeIv00001".getBytes(StandardCharsets.US_ASCII);

    /** The same key, under the name QrCodeGenerator uses. */
    public static final byte[] firstKey = firstKeyBytes;
    /** The same IV, under the name QrCodeGenerator uses. */
    public static final byte[] secondKey = secondKeyBytes;
}

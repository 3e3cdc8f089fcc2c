/*
 * Turns a scanned accessory id into its din id: character 0 is the type digit
 * (AppConstants.AccessoryType), 1-2 the sub-type, 1-10 the system id. A scanned id is the din id
 * encrypted by AccessoryKeyCrypto; text that does not decrypt is taken as a plain din id.
 */
package com.codec;

import com.crypto.AccessoryKeyCrypto;

public class DinIdCodec {

    public static String toDinId(String scannedId) {
        String dinId = AccessoryKeyCrypto.decrypt(scannedId);
        return dinId != null ? dinId : scannedId;
    }
}

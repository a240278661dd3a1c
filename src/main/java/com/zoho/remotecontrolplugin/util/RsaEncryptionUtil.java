package com.zoho.remotecontrolplugin.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaEncryptionUtil {

    /**
     * Stands for the validation server's RSA public key (Base64 X.509), which is not available
     * here. This placeholder was generated once and its private half kept nowhere, so nothing
     * decrypts under it.
     */
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA+5gdPC+6RRxUDmzSoThIAC+ROd3votTIbbduq/QP2YDC4uK5joCah04KBVcYucfrJB9y8id+04AvfFKdv0dFlYrawGyXKGBv0Kit1Id6kwMZp5lCQ4a4ObpVJ43WD9Da6hEeunZ3UrEENbAXkydPJVUsw/sdtOpl0nxBaq/VQrWNd8kmUEUXvxNCRj4m6vgngfOfcfbrBNoriYOD1aH9ZkpoOp4VY/ahuoFEMnaQ1jReXbxv4RocWDGwA8bTmPnF/yVlmxDNfwFcpFawTkXjC6BuGZYstAsvQH3v92kb8s4Yrwpuw8Tq/JKn6PJxVc9t+pAInaBWEyBCa7qcixRPbQIDAQAB";

    /**
     * Decrypts what the validation server encrypted with its private key, one key-length block
     * at a time. Data that doesn't decrypt throws.
     */
    public static byte[] decryptByPublicKey(byte[] data) throws Exception {
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        int blockSize = (key.getModulus().bitLength() + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return out.toByteArray();
    }
}

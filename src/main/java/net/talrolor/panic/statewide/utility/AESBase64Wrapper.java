/*
 * Turns strings into Base64 text of their AES encryption under a static key, and reverses that for
 * a JSON reply carrying such text in a "token" field. encryptAndEncode goes from UTF-8 bytes to
 * encrypt to Base64. decodeAndDecrypt goes from JSON to token to Base64 decode to decrypt. Both
 * paths share docrypt, which prints any cipher failure and returns null instead of throwing.
 */
package net.talrolor.panic.statewide.utility;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class AESBase64Wrapper {
    String TAG = AESBase64Wrapper.class.getSimpleName();

    // Initialization Vector
    private static String INITVECTOR = "YOUR_INIT_VECTOR";
    // Secret Key
    private static String SECRET = "YOUR_SECRET_KEY_";
    private String salt;
    private static byte []ivBytes  = INITVECTOR .getBytes();
    /**
     * Computed once at class load from SECRET, so reassigning SECRET afterwards does not change
     * the key used by encrypt and decrypt.
     */
    private static byte []keyBytes = SECRET .getBytes();

    public AESBase64Wrapper() {
        super();
    }

    public String encryptAndEncode(String raw) {
        try {
            // Would stay empty only if UTF-8 were unsupported, and every Java platform is required
            // to support it.
            byte dateTextBytes[] = new byte[0];
            try {
                dateTextBytes = raw.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            byte[] encrypted = encrypt(dateTextBytes);
            byte[] encodedBytes =  Base64.encodeBase64(encrypted);
            return getString(encodedBytes);
        } catch (Throwable t) {
            // Any failure along the way, checked or not, is rethrown as an unchecked
            // RuntimeException.
            throw new RuntimeException(t);
        }
    }

    public  String decodeAndDecrypt(String encoded)throws Exception{
        JSONObject jsondata = new JSONObject(encoded);
        // getString throws if the JSON has no "token" key, so callers must pass the whole reply
        // object and not the bare token.
        String token = jsondata.getString("token");
        byte[] decodedByte = Base64.decodeBase64(getBytes(token));
        byte[] decrypted = decrypt(decodedByte);
        // If docrypt failed and returned null, this constructor throws NullPointerException.
        String decodedString = new String(decrypted);
        return decodedString;
    }

    public  static String getString(byte[] bytes) throws UnsupportedEncodingException {
        return new String(bytes,"UTF-8");
    }

    public  static byte[] getBytes(String str) throws UnsupportedEncodingException {
        return str.getBytes("UTF-8");
    }

    public static byte[] encrypt(byte[] raw )  {
        return docrypt(raw,keyBytes,Cipher.ENCRYPT_MODE);
    }

    public static byte[] decrypt(byte[] raw ) {
        return docrypt(raw,keyBytes,Cipher.DECRYPT_MODE);
    }
    public static byte[] docrypt(byte[] raw,byte[] keyByte,int doencrypt) {
        try {

            SecretKeySpec key = new SecretKeySpec(keyByte, "AES/ECB/PKCS5Padding");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // init fails unless the key is 16, 24 or 32 bytes long; that failure and any doFinal
            // failure are caught below, so docrypt returns null.
            cipher.init(doencrypt, key);
            byte[] encrypted = cipher.doFinal(raw);
            return encrypted;


        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}

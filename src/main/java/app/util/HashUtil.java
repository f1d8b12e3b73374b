package app.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Hex;

public class HashUtil {

    /** The digest of the text's UTF-8 bytes as lower-case hex, e.g. for XEP-0078 digest login. */
    public static StringBuffer digest(StringBuffer text, String algorithm)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] hash = MessageDigest.getInstance(algorithm).digest(text.toString().getBytes("UTF-8"));
        return new StringBuffer(Hex.toHexString(hash));
    }
}

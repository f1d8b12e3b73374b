package app.crypto.engine.params;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.RSAKeyParameters;

/** RSA key parameters of an OpenPGP key, with the key id it was announced under. */
public class PgpKey extends RSAKeyParameters {
    private final long keyId;

    public PgpKey(boolean isPrivate, BigInteger modulus, BigInteger exponent, long keyId) {
        super(isPrivate, modulus, exponent);
        this.keyId = keyId;
    }
}

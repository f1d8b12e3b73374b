package app.pgp.keyring;

import java.io.IOException;
import java.util.Date;

import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SecretKeyPacket;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.UserIDPacket;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyConverter;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;

/**
 * The user's own RSA key pair. It is saved as an OpenPGP secret key packet, protected by the
 * password given to unlock; without a password (or an empty one) the secret key is stored open.
 */
public class PgpKeyring {
    private String password;
    private RSAPrivateCrtKeyParameters privateKey;
    private RSAKeyParameters publicKey;
    private String comment;
    private Date timestamp;
    private String userId;
    private PGPSecretKey secretKey;

    public void unlock(String password) {
        this.password = password;
    }

    public RSAPrivateCrtKeyParameters getPrivateKey() {
        return privateKey;
    }

    /** The public half, or null while there is no key pair. */
    public RSAKeyParameters getPublicKey() {
        return publicKey;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setPrivateKey(RSAPrivateCrtKeyParameters privateKey) {
        this.privateKey = privateKey;
    }

    public void setPublicKey(RSAKeyParameters publicKey) {
        this.publicKey = publicKey;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    private boolean hasPassword() {
        return password != null && password.length() > 0;
    }

    /** Builds the secret key packet from the key pair, encrypted under the password. */
    public void seal() throws PGPException {
        BcPGPKeyPair pair = new BcPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL,
                new AsymmetricCipherKeyPair(publicKey, privateKey), timestamp);
        secretKey = new PGPSecretKey(pair.getPrivateKey(), pair.getPublicKey(),
                new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), true,
                hasPassword() ? new BcPBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.CAST5)
                        .build(password.toCharArray()) : null);
    }

    /** Writes the sealed secret key, then the user id. */
    public void writePackets(BCPGOutputStream out) throws IOException {
        secretKey.encode(out);
        if (userId != null)
            out.writePacket(new UserIDPacket(userId));
    }

    public void setSecretKeyPacket(SecretKeyPacket packet) throws PGPException {
        secretKey = new PGPSecretKey(packet,
                new PGPPublicKey(packet.getPublicKeyPacket(), new BcKeyFingerprintCalculator()));
    }

    /** Decrypts the secret key packet with the password into the key pair. */
    public void open() throws PGPException {
        BcPGPKeyConverter converter = new BcPGPKeyConverter();
        privateKey = (RSAPrivateCrtKeyParameters) converter.getPrivateKey(secretKey.extractPrivateKey(
                hasPassword() ? new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider())
                        .build(password.toCharArray()) : null));
        publicKey = (RSAKeyParameters) converter.getPublicKey(secretKey.getPublicKey());
        timestamp = secretKey.getPublicKey().getCreationTime();
    }
}

/*
 * Generates a 1024-bit RSA key pair on its own thread, using the exponent from
 * Colibry.getPublicExponent, a SecureRandom and a prime certainty of 80. The pair, a fixed
 * comment, the current time and the own bare JID as user ID are set on the shared app.pgpKeyring,
 * and savePgpKey then writes it to the "PGP" store. An Alert reports completion; any exception
 * shows an Alert with the exception text instead.
 */
package app.im.ui;

import java.security.SecureRandom;
import java.util.Date;

import javax.microedition.lcdui.Alert;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

final class RsaKeyGenerator extends Thread
{

    final Colibry app;

    RsaKeyGenerator(Colibry app)
    {
        this.app = app;
    }

    public void run()
    {
        try
        {
            RSAKeyGenerationParameters keyGenParams = new RSAKeyGenerationParameters(Colibry.getPublicExponent(), new SecureRandom(), 1024, 80);
            RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
            generator.init(keyGenParams);
            AsymmetricCipherKeyPair pair = generator.generateKeyPair();
            app.pgpKeyring.setPrivateKey((RSAPrivateCrtKeyParameters) pair.getPrivate());
            app.pgpKeyring.setPublicKey((RSAKeyParameters) pair.getPublic());
            app.pgpKeyring.setComment("ddd");
            app.pgpKeyring.setTimestamp(new Date());
            app.pgpKeyring.setUserId(app.ownContact.getBareJid());
            RecordStoreHelper.savePgpKey(app.pgpKeyring);
            app.display.setCurrent(new Alert("New RSA Key", "Generate Your RSA Key is Complete", null, null));
        } catch (Exception e)
        {
            app.display.setCurrent(new Alert("New RSA Key", e.toString(), null, null));
        }
    }
}

package app.im.ui;

import java.util.Date;

import javax.microedition.lcdui.Alert;

/**
 * Runs on its own thread so key generation does not block the UI. The outcome replaces the current
 * screen with an Alert.
 */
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
            a.d.b.f.a_2 keyGenParams = new a.d.b.f.a_2(Colibry.getPublicExponent(), new a.c.a.a_2(), 1024, 80);
            a.d.b.e.a_2 generator = new a.d.b.e.a_2();
            generator.a(keyGenParams);
            a.d.b.j pair = generator.a();
            app.pgpKeyring.a((a.d.b.f.d) pair.b());
            app.pgpKeyring.a((a.d.b.f.c) pair.a());
            app.pgpKeyring.a("ddd");
            app.pgpKeyring.a(new Date());
            app.pgpKeyring.b(app.ownContact.getBareJid());
            // savePgpKey prints and swallows its own errors, so a failed save still shows the
            // completion alert.
            RecordStoreHelper.savePgpKey(app.pgpKeyring);
            app.display.setCurrent(new Alert("New RSA Key", "Generate Your RSA Key is Complete", null, null));
        } catch (Exception e2)
        {
            app.display.setCurrent(new Alert("New RSA Key", e2.toString(), null, null));
        }
    }
}

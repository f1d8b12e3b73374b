package app.im.ui;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host and works its screens as a user would: reads
 * what is shown, types into fields and fires the commands offered. One program per JVM at a time;
 * records persist in files under a temporary home, so a restart sees what the last run saved.
 */
class Phone {
    static final long WAIT = 20000;
    Colibry app;
    Display display;

    static {
        try {
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("java.awt.headless", "true");
    }

    /** Starts the program as a fresh process would (its static state reset). */
    static Phone start() throws Exception {
        for (Field f : Colibry.class.getDeclaredFields())
            if (Modifier.isStatic(f.getModifiers()) && f.getType() != Command.class && f.getType() != BigInteger.class
                    && !f.getType().isPrimitive()) {
                f.setAccessible(true);
                f.set(null, null);
            } else if (Modifier.isStatic(f.getModifiers()) && f.getType() == boolean.class) {
                f.setAccessible(true);
                f.set(null, false);
            }
        Object old = MIDletBridge.getCurrentMIDlet();
        if (old instanceof Colibry && ((Colibry) old).roster != null) { // its process ends: the title thread too
            Field updater = RosterList.class.getDeclaredField("updater"), running = TitleBlinker.class.getDeclaredField("running");
            updater.setAccessible(true);
            running.setAccessible(true);
            running.set(updater.get(((Colibry) old).roster), false);
        }
        Thread host = new Thread(() -> Headless.main(new String[] { "--appclassloader", "system", "--rms", "file",
                "--quiet", Colibry.class.getName() }));
        host.setDaemon(true);
        host.start();
        Phone phone = new Phone();
        long end = System.currentTimeMillis() + WAIT;
        while (phone.display == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            Object m = MIDletBridge.getCurrentMIDlet();
            if (m != old && m instanceof Colibry && MIDletBridge.getMIDletAccess((Colibry) m) != null
                    && MIDletBridge.getMIDletAccess((Colibry) m).getDisplayAccess() != null) {
                phone.app = (Colibry) m;
                phone.display = MIDletBridge.getMIDletAccess(phone.app).getDisplayAccess().getDisplay();
            }
        }
        phone.waitFor("PGPPassword");
        return phone;
    }

    /** Answers the start prompt with a password and waits for the login form. */
    static Phone login(String password) throws Exception {
        Phone phone = start();
        ((TextBox) phone.screen()).setString(password);
        phone.command("Yes");
        phone.waitFor("User *");
        return phone;
    }

    /** Waits for the roster list; returns its title without the blinking. */
    String roster() throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT;
        while (screen() != app.roster || !app.roster.titleText.contains(")")) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no roster; screen: " + text(screen()));
            Thread.sleep(50);
        }
        return app.roster.titleText;
    }

    Displayable screen() {
        return display.getCurrent();
    }

    /** Everything the screen shows: title, texts, field labels and values, list rows. */
    static String text(Displayable d) {
        if (d == null)
            return "";
        StringBuilder sb = new StringBuilder(String.valueOf(d.getTitle())).append('\n');
        if (d instanceof Alert)
            sb.append(((Alert) d).getString());
        else if (d instanceof TextBox)
            sb.append(((TextBox) d).getString());
        else if (d instanceof List)
            synchronized (d) {
                for (int i = 0; i < ((List) d).size(); i++)
                    sb.append(((List) d).getString(i)).append('\n');
            }
        else if (d instanceof Form)
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                sb.append(item.getLabel()).append(' ');
                if (item instanceof StringItem)
                    sb.append(((StringItem) item).getText());
                if (item instanceof TextField)
                    sb.append(((TextField) item).getString());
                sb.append('\n');
            }
        return sb.toString();
    }

    /** Waits until the current screen shows the text; returns that screen. */
    Displayable waitFor(String shown) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            Displayable d = screen();
            if (text(d).contains(shown))
                return d;
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + shown + "\nscreen: " + text(screen()));
    }

    /** Waits until the alert, or whatever screen shows the text, is gone again. */
    void waitGone(String shown) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT;
        while (text(screen()).contains(shown) && System.currentTimeMillis() < end)
            Thread.sleep(50);
    }

    /** Types into the field of the current form whose label starts with the given text. */
    void type(String label, String value) {
        Form form = (Form) screen();
        for (int i = 0; i < form.size(); i++)
            if (form.get(i).getLabel() != null && form.get(i).getLabel().startsWith(label)) {
                ((TextField) form.get(i)).setString(value);
                return;
            }
        throw new AssertionError("no field " + label + " in " + text(form));
    }

    /** Ticks or clears the first choice of the group with the given label. */
    void tick(String label, int index, boolean on) {
        Form form = (Form) screen();
        for (int i = 0; i < form.size(); i++)
            if (label.equals(form.get(i).getLabel())) {
                ((ChoiceGroup) form.get(i)).setSelectedIndex(index, on);
                return;
            }
        throw new AssertionError("no choice " + label);
    }

    /** Fires the command with this label on the current screen, on the event thread. */
    void command(String label) throws Exception {
        Displayable d = screen();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : ((java.util.Vector<?>) commands.invoke(d)))
            if (((Command) c).getLabel().equals(label)) {
                fire((Command) c, d);
                return;
            }
        throw new AssertionError("no command " + label + " on " + text(d));
    }

    /** Selects the row with this text in the current list and fires its select command. */
    void select(String row) throws Exception {
        List list = (List) screen();
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).contains(row)) {
                list.setSelectedIndex(i, true);
                fire(List.SELECT_COMMAND, list);
                return;
            }
        throw new AssertionError("no row " + row + " in " + text(list));
    }

    void fire(Command c, Displayable d) throws Exception {
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        CommandListener l = (CommandListener) listener.invoke(d);
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> {
            try {
                l.commandAction(c, d);
            } finally {
                done.countDown();
            }
        });
        done.await();
        CountDownLatch shown = new CountDownLatch(1); // the screens it set are shown before this runs
        display.callSerially(shown::countDown);
        shown.await(1, java.util.concurrent.TimeUnit.SECONDS); // no wait once the program has ended
        Thread.sleep(100);
    }
}

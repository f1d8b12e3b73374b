/*
 * Plays the new-message and contact-online alerts, according to a sound type and vibrate and flash
 * flags that configure sets. Type 1 plays a tone for messages only, type 2 a bundled WAV resource
 * and type 3 a bundled MIDI resource at volume 90; any other value plays no sound. Each player is
 * created on first use and cached in one of two fields, then realized and started on every alert.
 * configure drops both cached players when the type changes. Vibration and the backlight flash go
 * through the owner's display, and every media or display failure is swallowed.
 */
package app.im.ui;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class AlertPlayer
{

    /**
     * Cached player for message alerts, built from the resource for the current sound type.
     * configure clears it on a type change so that the next alert builds the player for the new
     * type.
     */
    private Player messagePlayer;
    private Player onlinePlayer;
    private boolean vibrate;
    private boolean flash;
    private boolean ready;
    /**
     * Stays 0 until configure runs, and 0 matches no branch, so alerts make no sound until then;
     * vibrate and flash also start as false.
     */
    private int soundType;
    private Colibry owner;

    public AlertPlayer(Colibry colibry)
    {
        messagePlayer = null;
        onlinePlayer = null;
        owner = colibry;
        try
        {
            ready = false;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void setSilent(boolean flag)
    {
    }

    public void playMessageAlert()
    {
        // Type 1 needs no player: Manager.playTone plays MIDI note 60 for 500 ms at full volume
        // 100.
        if (soundType == 1)
        {
            try
            {
                javax.microedition.media.Manager.playTone(60, 500, 100);
            } catch (MediaException e)
            {
            }
        }

        if (soundType == 2)
        {
            try
            {
                if (messagePlayer == null)
                {
                    messagePlayer = javax.microedition.media.Manager.createPlayer(getClass().getResourceAsStream("/images/message.wav"), "audio/x-wav");
                }
                // realize and start run on every alert, not only when the player is new; on a
                // player that is already realized, realize returns at once.
                messagePlayer.realize();
                messagePlayer.start();
            } catch (Exception e)
            {
            }
        }
        if (soundType == 3)
        {
            try
            {
                if (messagePlayer == null)
                {
                    messagePlayer = javax.microedition.media.Manager.createPlayer(getClass().getResourceAsStream("/images/message.mid"), "audio/midi");
                    // The volume is set only when the player is built, and the level stays with
                    // the cached player for later alerts.
                    VolumeControl vc = (VolumeControl) messagePlayer.getControl("VolumeControl");
                    if (vc != null)
                    {
                        vc.setLevel(90);
                    }
                }
                messagePlayer.realize();
                messagePlayer.prefetch();
                messagePlayer.start();
            } catch (Exception e)
            {
            }
        }
        // Vibration and flash do not depend on the sound type, so they also work when type 0 gives
        // no sound.
        if (vibrate)
        {
            try
            {
                owner.display.vibrate(500);
            } catch (Exception e)
            {
            }
        }
        if (flash)
        {
            flashScreen();
        }
    }

    public void configure(boolean vibrateOn, boolean flashOn, int type)
    {
        // Players are made for one sound type, so another type needs new ones.
        if (type != soundType)
        {
            messagePlayer = null;
            onlinePlayer = null;
        }
        soundType = type;
        vibrate = vibrateOn;
        flash = flashOn;
    }

    /**
     * Replays the whole message alert, including vibration and flash.
     */
    public void repeatAlert()
    {
        playMessageAlert();
    }

    /**
     * Online alerts are sound only: type 1 plays nothing here, and there is no vibration or flash.
     */
    public void playOnlineAlert()
    {
        if (soundType == 2)
        {
            try
            {
                if (onlinePlayer == null)
                {
                    onlinePlayer = javax.microedition.media.Manager.createPlayer(getClass().getResourceAsStream("/images/online.wav"), "audio/x-wav");
                }
                onlinePlayer.realize();
                onlinePlayer.prefetch();
                onlinePlayer.start();
            } catch (Exception e)
            {
            }
        }
        if (soundType == 3)
        {
            try
            {
                if (onlinePlayer == null)
                {
                    onlinePlayer = javax.microedition.media.Manager.createPlayer(getClass().getResourceAsStream("/images/online.mid"), "audio/midi");
                    VolumeControl vc = (VolumeControl) onlinePlayer.getControl("VolumeControl");
                    if (vc != null)
                    {
                        vc.setLevel(90);
                    }
                }
                onlinePlayer.realize();
                onlinePlayer.prefetch();
                onlinePlayer.start();
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * Asks the owner's display for a 1000 ms backlight flash; any failure is ignored.
     */
    public void flashScreen()
    {
        try
        {
            owner.display.flashBacklight(1000);
        } catch (Exception e)
        {
        }
    }
}

/*
 * Background thread, started at minimum priority by its constructor, that switches the roster
 * screen's title between lastMessageFrom and titleText, one second each, while blinking is on.
 * Thirty seconds after the last setBlinking call it restores titleText and calls
 * setBlinking(false), which resets the timer, so the restore repeats every 30 s. Any exception,
 * including an interrupt during sleep, ends the thread.
 */
package app.im.ui;

public class TitleBlinker extends Thread
{

    private RosterList screen;
    private boolean blink;
    private boolean running;
    private long lastActivity;

    public TitleBlinker(RosterList screen)
    {
        this.screen = screen;
        blink = false;
        running = true;
        this.setPriority(MIN_PRIORITY);
        start();
    }

    public void setBlinking(boolean val)
    {
        blink = val;
        lastActivity = System.currentTimeMillis();
    }

    public void run()
    {
        try
        {
            System.gc();
            while (running)
            {
                Thread.yield();
                if (System.currentTimeMillis() - lastActivity > 1000L * 30)
                {
                    screen.setTitle(screen.titleText);
                    setBlinking(false);
                }
                else if (blink)
                {
                    screen.setTitle(screen.lastMessageFrom);
                    Thread.sleep(1000);
                    screen.setTitle(screen.titleText);
                    Thread.sleep(1000);
                }
            }
        } catch (Exception e)
        {
        }
    }
}

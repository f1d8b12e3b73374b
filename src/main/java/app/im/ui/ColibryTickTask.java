/*
 * Timer task that, on each run, calls the owner's loadSettingsAndBuildRoster.
 */
package app.im.ui;

import java.util.TimerTask;

final class ColibryTickTask extends TimerTask
{

    final Colibry app;

    ColibryTickTask(Colibry app)
    {
        this.app = app;
    }

    public void run()
    {
        app.loadSettingsAndBuildRoster();
    }
}

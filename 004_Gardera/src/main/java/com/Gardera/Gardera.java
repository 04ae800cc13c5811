/*
 * Drives one lazily created Game through the MIDlet lifecycle: start or resume, pause with timer
 * stop, and release on unconditional destroy or quit.
 */
package com.Gardera;

import javax.microedition.midlet.MIDlet;

public final class Gardera extends MIDlet
{
    private Game game;
    protected final void startApp()
    {
        // First start only; later resumes reuse this Game.
        if (game == null)
            {
                game = new Game(this);
            }
            game.start();
    }

    protected final void pauseApp()
    {
        if (game != null)
        {
            game.pause();
            notifyPaused();

            if (game != null)
            {
                game.stopTimer();
            }
        }
    }

    protected final void destroyApp(boolean unconditional)
    {
        // Conditional requests keep the Game.
        if (unconditional) 
        {
            if (game != null)
            {Game.release();}
            game = null;
        }
    }

    public final void quit()
    {
        // Releases before notifying the platform.
        destroyApp(true);
        this.notifyDestroyed();
        return;
    }
}

/*
 * Runs one Clock through the MIDlet lifecycle: startApp builds it on first start and starts it,
 * pauseApp wraps notifyPaused between pause and afterPause, and destroyApp or quit call the static
 * Clock.destroy and clear the field, so a later startApp builds a new one.
 */
package com.Gardera;

import javax.microedition.midlet.MIDlet;

///////////////////////////////////////////////////////////////////////////////
public final class Gardera extends MIDlet
{
    private Clock game;
    protected final void startApp()
    {
        // Create the game on first start, then (re)start it.
        if (game == null)
        {
            this.game = new Clock(this);
        }
        game.start();
    }
    protected final void pauseApp()
    {
        if (game != null)  
        {
            game.pause();
            this.notifyPaused();
            if (this.game != null)
            {
                game.afterPause();
            }
        }
    }
    protected final void destroyApp (final boolean cond)
    {
        // When cond is false, nothing is torn down and the game is kept.
        if (cond)
        {
            if (this.game != null)
            {
                Clock.destroy();
            }
            this.game = null;
        }
    }

    public final void quit()
    {
        // Passing true forces teardown before notifyDestroyed is called.
        destroyApp(true);
        this.notifyDestroyed();
    }
}
///////////////////////////////////////////////////////////////////////////////

package com.Gardera;

import javax.microedition.midlet.MIDlet;

public final class Gardera extends MIDlet
{
	private MainCanvas gameScreen;

	protected final void startApp()
	{
		// Built once, so a restart after pauseApp reuses the same canvas and only calls onStart
		// again.
		if( this.gameScreen == null ) this.gameScreen = new MainCanvas( this );
		this.gameScreen.onStart();
	}

	protected final void pauseApp()
	{
		if( this.gameScreen != null )
		{
			this.gameScreen.onStop();
			notifyPaused();

			if( this.gameScreen != null ) this.gameScreen.stopTimer();
		}
	}

	protected final void destroyApp( boolean unconditional )
	{
		if( unconditional )
		{
			if( this.gameScreen != null ) MainCanvas.repaintCanvas();
			this.gameScreen = null;
		}
	}

	public final void exit()
	{
		destroyApp( true );
		notifyDestroyed();
	}
}

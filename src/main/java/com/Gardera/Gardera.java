/*
 * Drives MainCanvas through the MIDlet lifecycle: the canvas is created on the first start and
 * reused on later ones, pausing stops it and its timer, and unconditional destruction stops the
 * view and drops the canvas.
 */
package com.Gardera;

import javax.microedition.midlet.MIDlet;

public final class Gardera extends MIDlet
{
	private MainCanvas mainCanvas;

	protected final void startApp()
	{
		if( this.mainCanvas == null ) this.mainCanvas = new MainCanvas( this );
		this.mainCanvas.onStart();
	}

	protected final void pauseApp()
	{
		if( this.mainCanvas != null )
		{
			this.mainCanvas.onStop();
			notifyPaused();

			if( this.mainCanvas != null ) this.mainCanvas.stopTimer();
		}
	}

	protected final void destroyApp( boolean unconditional )
	{
		if( unconditional )
		{
			if( this.mainCanvas != null ) MainCanvas.stopView();
			this.mainCanvas = null;
		}
	}

	public final void exit()
	{
		destroyApp( true );
		notifyDestroyed();
	}
}

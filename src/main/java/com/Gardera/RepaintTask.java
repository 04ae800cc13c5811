package com.Gardera;

import java.util.TimerTask;

final class RepaintTask extends TimerTask
{
  private final GameView view;
  
  RepaintTask(GameView v) {
	  view = v;
  }

public void run()
{
    if(!GameView.isRunning(view))
        return;
    // With frame step 4, a run that begins a full interval late is dropped instead of catching up.
    if(GameView.getFrameStep(view) == 4 && System.currentTimeMillis() - scheduledExecutionTime() >= GameView.getFrameInterval(view))
        return;
    GameView.identityTime(System.currentTimeMillis());
    InputHandler.poll();
    // Engine logic and Ticker run before any repaint in the same tick.
    GameView.getEngine(view).onTick();
    Ticker.tick();
    
    if(!GameView.isRepaintSkipped(view))
    {
        // Repaints up to four bands around the dirty rectangle: full-width strips above and below
        // it, and strips left and right within its rows. Each band is serviced at once.
        if(GameView.dirtyHeight > 0 && GameView.dirtyWidth > 0)
        {
            if(GameView.dirtyY > 0)
            {
                view.repaint(0, 0, view.getWidth(), GameView.dirtyY);
                view.serviceRepaints();
            }
            if(GameView.dirtyY + GameView.dirtyHeight < view.getHeight())
            {
                view.repaint(0, GameView.dirtyY + GameView.dirtyHeight, view.getWidth(), view.getHeight() - (GameView.dirtyY + GameView.dirtyHeight));
                view.serviceRepaints();
            }
            if(GameView.dirtyX > 0)
            {
                view.repaint(0, GameView.dirtyY, GameView.dirtyX, GameView.dirtyHeight);
                view.serviceRepaints();
            }
            if(GameView.dirtyX + GameView.dirtyWidth < view.getWidth())
            {
                view.repaint(GameView.dirtyX + GameView.dirtyWidth, GameView.dirtyY, view.getWidth() - (GameView.dirtyX + GameView.dirtyWidth), GameView.dirtyHeight);
                view.serviceRepaints();
            }
        } else
        {
            view.repaint();
            view.serviceRepaints();
        }
    }
}

}

/*
 * Timer task that runs one game frame: it polls input, advances the engine and the ticker, then
 * repaints the view. It reads the view's state through GameView's static accessors.
 */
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
    // When the step is 4, a run that starts one full interval or more after its scheduled time is
    // dropped so that late frames do not pile up.
    if(GameView.getFrameStep(view) == 4 && System.currentTimeMillis() - scheduledExecutionTime() >= GameView.getFrameInterval(view))
        return;
    GameView.identityTime(System.currentTimeMillis());
    // Input is polled and the engine ticked before painting, so each frame shows this tick's
    // state.
    InputHandler.poll();
    GameView.getEngine(view).onTick();
    Ticker.tick();
    
    if(!GameView.isRepaintSkipped(view))
    {
        // Repaints up to four bands around the skipped rectangle: full-width strips above and below
        // it, and strips left and right within its rows. Each band is serviced at once.
        if(GameView.skipHeight > 0 && GameView.skipWidth > 0)
        {
            // For a 240x320 view with a skip rectangle at (40, 100) of size 160x80: the top band
            // is 240x100, the bottom band starts at y 180 and is 140 high, the left band is 40
            // wide and the right band starts at x 200.
            if(GameView.skipY > 0)
            {
                view.repaint(0, 0, view.getWidth(), GameView.skipY);
                view.serviceRepaints();
            }
            if(GameView.skipY + GameView.skipHeight < view.getHeight())
            {
                view.repaint(0, GameView.skipY + GameView.skipHeight, view.getWidth(), view.getHeight() - (GameView.skipY + GameView.skipHeight));
                view.serviceRepaints();
            }
            if(GameView.skipX > 0)
            {
                view.repaint(0, GameView.skipY, GameView.skipX, GameView.skipHeight);
                view.serviceRepaints();
            }
            if(GameView.skipX + GameView.skipWidth < view.getWidth())
            {
                view.repaint(GameView.skipX + GameView.skipWidth, GameView.skipY, view.getWidth() - (GameView.skipX + GameView.skipWidth), GameView.skipHeight);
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

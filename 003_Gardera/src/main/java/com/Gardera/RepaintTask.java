/*
 * Runs one frame per timer tick for a BubblesCanvas: when the canvas is visible, it advances the
 * game, then repaints either the whole canvas or only the bands around the static skip rectangle.
 * Each repaint request is followed by serviceRepaints, so painting completes before run returns.
 */
package com.Gardera;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {
    private final BubblesCanvas canvas;

    RepaintTask(BubblesCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        if (!BubblesCanvas.isVisible(canvas)) return;

        // In state 4 a late tick is dropped: with a 70 ms interval, a tick scheduled at 1000 that
        // starts at 1075 lags 75 ms and returns without updating.
        if (BubblesCanvas.getState(canvas) == 4) {
            long lag = System.currentTimeMillis() - scheduledExecutionTime();
            if (lag >= BubblesCanvas.getFrameInterval(canvas)) return;
        }

        BubblesCanvas.identityTime(System.currentTimeMillis());

        EventHooks.onTick();
        // The game is updated, and FrameSync.afterFrame called, before any repaint, so paint draws
        // this tick's state.
        BubblesCanvas.getGame(canvas).update();
        FrameSync.afterFrame();

        if (BubblesCanvas.isSuspended(canvas)) return;

        // With a non-empty skipped rectangle, only the bands around it are repainted and the
        // rectangle itself is left alone. On 240x320 with skipped (20,40,100,50): above is 240x40 at
        // y 0, below is 240x230 at y 90, left is 20x50 at (0,40), right is 120x50 at (120,40).
        if (BubblesCanvas.skipHeight > 0 && BubblesCanvas.skipWidth > 0) {
            if (BubblesCanvas.skipY > 0) {
                canvas.repaint(0, 0, canvas.getWidth(), BubblesCanvas.skipY);
                // Servicing after each band makes it paint before the next band is requested,
                // instead of the requests being merged into one region that could cover the
                // skipped rectangle.
                canvas.serviceRepaints();
            }
            if (BubblesCanvas.skipY + BubblesCanvas.skipHeight < canvas.getHeight()) {
                canvas.repaint(0, BubblesCanvas.skipY + BubblesCanvas.skipHeight,
                        canvas.getWidth(),
                        canvas.getHeight() - (BubblesCanvas.skipY + BubblesCanvas.skipHeight));
                canvas.serviceRepaints();
            }
            if (BubblesCanvas.skipX > 0) {
                canvas.repaint(0, BubblesCanvas.skipY, BubblesCanvas.skipX, BubblesCanvas.skipHeight);
                canvas.serviceRepaints();
            }
            if (BubblesCanvas.skipX + BubblesCanvas.skipWidth < canvas.getWidth()) {
                canvas.repaint(BubblesCanvas.skipX + BubblesCanvas.skipWidth, BubblesCanvas.skipY,
                        canvas.getWidth() - (BubblesCanvas.skipX + BubblesCanvas.skipWidth),
                        BubblesCanvas.skipHeight);
                canvas.serviceRepaints();
            }
        } else {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

}

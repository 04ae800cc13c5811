package com.Gardera;

//Sound playback
public final class SoundPlayer {
    private static MusicPlayer[] players;
    private static int[] soundIds;
    private static int currentSlot;
    private static int currentSound;
    private static int currentLoop;

    static {
        // -1 means no player has been created since start or the last stop.
        currentSlot = -1;
        currentSound = 0;
    }

    /**
     * Set the global sound data array and allocate a single player slot.
     */
    public static final synchronized void setSoundData(final int[] soundData2) {
    	soundIds = soundData2;
        // There is a single slot, so every player lives in slot 0. Playback needs this call first.
        players = new MusicPlayer[1];
        currentSlot = -1;
    }

    /**
     * Plays the given sound in an endless loop; the second argument is ignored.
     */
    public static void playSound(final int soundId, final int index) {
        startPlayback(soundId, -1, false);
    }

    /**
     * Core playback: release any current player, create a new MusicPlayer from
     * soundIds[id], configure its loop count, prefetch and start it in slot 0.
     */
    private static void startPlayback(final int soundId, final int loopCount, final boolean preview) 
    {
		// The id and loop count are recorded even when music is off, so a later restart uses the
		// latest request.
		currentLoop = loopCount;
		currentSound = soundId;
		try{
            if(!MainCanvas.musicOn) {
		    	return;
		    }
            try{
                // The previous player is stopped first. Errors there are ignored so the new one is
                // still created.
                if (currentSlot != -1 && players[currentSlot] != null) {
    				players[currentSlot].stop();
    				players[currentSlot].deallocate();
    				MusicPlayer.release(currentSlot);
    			}
    		}catch(final Exception ex) {}
            currentSlot = 0;
			// soundId indexes soundIds. A failure here or in prefetch is swallowed and nothing
			// plays.
			players[currentSlot] = MusicPlayer.create(soundIds[currentSound]);
			players[currentSlot].setLoopCount(currentLoop);
			players[currentSlot].prefetch();
			try{
				players[currentSlot].start();
			}catch(final Exception ex){return;}
		}catch(final Exception ex){}
	}

    /**
     * Restart any looping player that has stopped playing.
     * Condition: loopCount==-1 && player exists && not playing state.
     */
    public static void restartIfStopped() {
        // After pause the slot is empty but the id and index remain, so an endless sound is
        // recreated here. After stop the index is -1 and nothing restarts.
        if (currentSlot != -1 && currentLoop == -1 && !isPlaying(currentSound)) {
            startPlayback(currentSound, currentLoop, false);
        }
    }

    /** Stop and clear current playback (ID=-1). */
    public static void stop() {
        releasePlayer(false);
    }

    /**
     * Pause control. Calls releasePlayer(true) — stops player but keeps playback state.
     */
    public static void pause() {
        releasePlayer(true);
    }

    /**
     * Release the current player: stop(), deallocate(), null handle.
     */
    private static void releasePlayer(final boolean keepState) {
    	try {
    		if (players[0] != null) {
    			players[0].stop();
    			players[0].deallocate();
    			players[0] = null;
    		}
    	} catch (final Exception ex) {
    	}
    	// Keeping the id and index lets restartIfStopped resume after a pause.
    	if (!keepState) {
    		currentSound = -1;
    		currentSlot = -1;
    	}
    }

    /**
     * Returns true if the current player is in state 2 and matches soundId.
     */
    public static boolean isPlaying(final int soundId) {
        try {
            // A different id reports false even while a player is running.
            if (currentSound != soundId) {
                return false;
            }
            if (players[0] == null) return false;
        	else if (players[0].getState() == 2) return true;
        	else return false;
        } catch (final Exception ex) {
            return false;
        }
    }   
}

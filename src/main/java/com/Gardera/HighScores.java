package com.Gardera;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * High scores and level progress, and their persistence.
 */

public final class HighScores {
    public static int currentPlayer;
    public static Screen activeScene;
    public static String[] playerNames;
    public static boolean playerRecordLoaded;
    public static int[][] scores;  //3 groups x 9 score slots
    public static int[][] scorePlayers;
    public static boolean[] completedLevels; //50 fields
    public static int[] savedGamePlayer; //3 entries

    static {
        // -1 in currentPlayer means no progress data. saveProgress writes nothing and loadProgress reads
        // nothing in that case.
        currentPlayer = -1;
        activeScene = null;
        playerNames = new String[] { "", "", "" };
        scores = new int[3][9];
        scorePlayers = new int[3][9];
        completedLevels = new boolean[50];
        savedGamePlayer = new int[3];
    }

    public static void clearState() 
    {
    }

    /**
     * Sub-state reset: clear per-group level progression and 50 completed-level flags.
     */
    public static void resetProgress() {
        for (int i = 0; i < savedGamePlayer.length; ++i) {
            savedGamePlayer[i] = -1;
        }
        for (int j = 0; j < completedLevels.length; ++j) {
            completedLevels[j] = false;
        }
    }

    /**
     * Full state reset: clear score slots, ids, level progression, 50 completed-level flags.
     */
    public static void resetAll() {
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 9; ++j) {
                // -1 marks an empty slot. Since insertion needs score > the last slot, any score
                // of 0 or more enters while empties remain.
                scores[i][j] = -1;
                scorePlayers[i][j] = 0;
            }
            savedGamePlayer[i] = -1;
        }
        for (int i = 0; i < completedLevels.length; ++i) {
            completedLevels[i] = false;
        }
    }

    /**
     * Inserts a score into a sorted table, shifting lower entries down.
     * Group 0 has nine slots; the other groups keep three slots per rank,
     * starting at rank * 3. Returns false when the score is too low.
     */
    public static boolean insertScore(final int groupIdx, final int score, final int rank) {
        if (groupIdx == 0) {
            //Insert into global scores (groupIdx==0)
            // A score qualifies when it is above the lowest entry of the nine (a tie would rank after it).
            if (score > scores[groupIdx][scores[groupIdx].length - 1]) {
                int pos = 0;
                // The scan stops at the first entry lower than the score, so ties are placed after
                // existing equal scores.
                while (score <= scores[groupIdx][pos]) {
                    ++pos;
                }
                int nextScore = scores[groupIdx][pos];
                int nextId = scorePlayers[groupIdx][pos];
                scores[groupIdx][pos] = score;
                // The id stored with the new score is currentPlayer, not the rank argument.
                scorePlayers[groupIdx][pos] = HighScores.currentPlayer;
                ++pos;
                // Each lower entry moves down one slot and the ninth falls off. Inserting 60 into
                // [90,70,50,...] gives [90,70,60,50,...].
                while (pos < scores[groupIdx].length - 1) {
                    int tmpScore = scores[groupIdx][pos];
                    int tmpId = scorePlayers[groupIdx][pos];
                    scores[groupIdx][pos] = nextScore;
                    scorePlayers[groupIdx][pos] = nextId;
                    nextScore = tmpScore;
                    nextId = tmpId;
                    ++pos;
                }
                if (pos < scores[groupIdx].length) {
                    scores[groupIdx][pos] = nextScore;
                    scorePlayers[groupIdx][pos] = nextId;
                }
                return true;
            }
            return false;
        } else {
            //Insert into the three slots of the given rank
            if (score > scores[groupIdx][rank * 3 + 2]) {
                int pos = rank * 3;
                while (score <= scores[groupIdx][pos]) {
                    ++pos;
                }
                int nextScore = scores[groupIdx][pos];
                int nextId = scorePlayers[groupIdx][pos];
                scores[groupIdx][pos] = score;
                scorePlayers[groupIdx][pos] = HighScores.currentPlayer;
                ++pos;
                // Shifting stops at the rank's last slot, so entries never spill into the next
                // rank's three slots.
                while (pos < rank * 3 + 2) {
                    int tmpScore = scores[groupIdx][pos];
                    int tmpId = scorePlayers[groupIdx][pos];
                    scores[groupIdx][pos] = nextScore;
                    scorePlayers[groupIdx][pos] = nextId;
                    nextScore = tmpScore;
                    nextId = tmpId;
                    ++pos;
                }
                if (pos < rank * 3 + 3) {
                    scores[groupIdx][pos] = nextScore;
                    scorePlayers[groupIdx][pos] = nextId;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Return the item count for a given tag type.
     */
    public static int getRecordSuffix(final int sceneType) {
        if(sceneType == 2) {
        	// Only type 2 has a count, and it is 0 when no scene is active.
        	return activeScene != null ? activeScene.getRecordId() : 0;
        }
        return 0;
    }

    /**
     * Dispatch save by tag type: 0=scores, 1=progress, 2=activeScene.
     */
    public static boolean save(final DataOutputStream stream, final int sceneType) {
        if (sceneType == 0) {
            return saveScores(stream);
        }
        if (sceneType == 1) {
            return saveProgress(stream);
        }
        if (sceneType == 2) {
            // Type 2 fails when no scene is active. Unknown types also return false.
            return activeScene != null ? activeScene.save(stream) : false;
        }
        return false;
    }

    /**
     * Save high score data to stream.
     */
    private static boolean saveScores(final DataOutputStream stream) {
        // The write order must match loadScores: currentPlayer, three names, then 27 score/id pairs row
        // by row. On an exception the stream may be partly written before false is returned.
        try {
        	stream.writeInt(currentPlayer);
            for (int i = 0; i < playerNames.length; ++i) {
            	stream.writeUTF(playerNames[i]);
            }
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 9; ++j) {
                	stream.writeInt(scores[i][j]);
                	stream.writeInt(scorePlayers[i][j]);
                }
            }
            return true;
        }
        catch (Exception ex) { return false; }
    }

    /**
     * Save level progress to stream.
     */
    private static boolean saveProgress(final DataOutputStream stream) {
        try {
            // The gate reads currentPlayer in memory, so saving and loading must see the same currentPlayer
            // for the stream layouts to match.
            if (currentPlayer != -1) {
                for (int i = 0; i < savedGamePlayer.length; ++i) {
                	stream.writeInt(savedGamePlayer[i]);
                }
                for (int j = 0; j < completedLevels.length; ++j) {
                	stream.writeBoolean(completedLevels[j]);
                }
            }
            return true;
        } catch (Exception ex) { return false; }
    }

    /**
     * Load by type: 0=scores, 1=progress, 2=activeScene.
     */
    public static boolean load(final DataInputStream stream, final int sceneType) {
        if (sceneType == 0) {
            return loadScores(stream);
        }
        if (sceneType == 1) {
            return loadProgress(stream);
        }
        if (sceneType == 2) {
            return activeScene != null ? activeScene.load(stream) : false;
        }
        return false;
    }

    /**
     * Load high score data from stream.
     */
    private static boolean loadScores(final DataInputStream stream) {
        try {
            // On failure, earlier fields have already been overwritten, so the tables can be
            // partly loaded.
            currentPlayer = stream.readInt();
            for (int i = 0; i < playerNames.length; ++i) {
                playerNames[i] = stream.readUTF();
            }
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 9; ++j) {
                    scores[i][j] = stream.readInt();
                    scorePlayers[i][j] = stream.readInt();
                }
            }
            return true;
        }
        catch (Exception ex) { return false; }
    }

    /**
     * Load level progress from stream.
     */
    private static boolean loadProgress(final DataInputStream stream) {
        try {
            // This depends on the currentPlayer read by loadScores, so scores must be loaded before
            // progress.
            if (currentPlayer != -1) {
                for (int i = 0; i < savedGamePlayer.length; ++i) {
                    savedGamePlayer[i] = stream.readInt();
                }
                for (int j = 0; j < completedLevels.length; ++j) {
                    completedLevels[j] = stream.readBoolean();
                }
            }
            return true;
        }
        catch (Exception ex) { return false; }
    }
}

package com.Gardera;

public final class KeyTables {

    /**
     * One row per internal key code: row[0] is the code the screens read, row[1..] the device codes
     * MainCanvas.resolveGroup maps to it. Up is -1 on both sides and needs no device entry.
     */
    public static final int[][] keyGroups = {{-1, 50}, {-6, -2, 56}, {-2, -3, 52}, {-5, -4, 54}, {-20, -5, 53}, {-21, -6}, {-22, -7}, {6001, -8}};
    /**
     * The language list's text ids 0..4, passed to OptionList.setItems by IntroScreen.
     */
    public static final int[] languageTextIds = {0, 1, 2, 3, 4};
}

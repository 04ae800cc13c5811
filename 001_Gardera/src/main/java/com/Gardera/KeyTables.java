package com.Gardera;

public final class KeyTables {

    /**
     * Each row pairs a negative key code with a positive one.
     */
    public static final int[][] keyPairs = {{-1, 50}, {-2, 56}, {-3, 52}, {-4, 54}, {-5, 53}};
    /**
     * One index per row of keyPairs, passed to Animation.init.
     */
    public static final int[] keyIndices = {0, 1, 2, 3, 4};
}

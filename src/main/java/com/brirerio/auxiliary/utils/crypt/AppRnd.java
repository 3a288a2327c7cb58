package com.brirerio.auxiliary.utils.crypt;

import java.util.Random;

public class AppRnd {
    private static final Random random = new Random();

    /**
     * A random int from aFrom to aTo, both included.
     */
    public static int GenerateRndIntRange(int aFrom, int aTo) {
        // Needs aTo >= aFrom. For example, 3..5 gives a bound of 3 and results of 3, 4 or 5.
        return aFrom + random.nextInt(aTo - aFrom + 1);
    }
}

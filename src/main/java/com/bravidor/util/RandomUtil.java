package com.bravidor.util;

import java.util.Random;

public class RandomUtil {

    private static final Random RANDOM = new Random();

    /**
     * Both bounds included, e.g. (50, 500) gives 50 to 500.
     */
    public static int randomBetween(int min, int max) {
        return min + RANDOM.nextInt(max - min + 1);
    }

    /**
     * Both bounds included.
     */
    public static long randomBetween(long min, long max) {
        return min + (long) (RANDOM.nextDouble() * (max - min + 1));
    }

    /**
     * The lower bound included, the upper one not, e.g. (100, 1000) gives 100 to 999.
     */
    public static int randomInt(int min, int max) {
        return min + RANDOM.nextInt(max - min);
    }

}

package io.moderne.serialization.bloom;

import java.util.Random;

public final class Hashing {
    private static Random random = new Random();

    /**
     * 64-bit to 64-bit hash mixing function.
     *
     * @param x    input to mix
     * @param seed a seed to twiddle the input with
     * @return a hash of the input
     */
    public static long mix(long x, long seed) {
        // Adding the seed first makes one input hash differently per seed.
        x += seed;
        x ^= x >>> 33;
        x *= 0xff51afd7ed558ccdL;
        x ^= x >>> 33;
        x *= 0xc4ceb9fe1a85ec53L;
        x ^= x >>> 33;
        return x;
    }

    /**
     * Get a pseudo-random long to use as a seed.
     *
     * @return A random seed.
     */
    public static long nextRandomLong() {
        return random.nextLong();
    }

    /**
     * Maps a hash into the range {@code [0, size)} with a multiply and shift
     * instead of {@code hash % size}.
     */
    public static int scale(int hash, int size) {
        // The mask reads hash as unsigned, so the top 32 bits of the product fall in [0, size);
        // for example, hash -1 with size 10 gives 9.
        return (int) ((hash & 0xFFFFFFFFL) * size >>> 32);
    }
}

package io.moderne.serialization.bloom;

/**
 * A bloom filter: {@link #mayContain} is never false for a key that was added, and is true for a
 * key that wasn't with a probability that grows as the filter fills.
 */
public final class Bloom {
    /**
     * A filter built from few or no keys and filled later, as the LST weigher does, still gets
     * room for this many keys, so it does not fill up after its first few dozen.
     */
    private static final int MIN_ENTRIES = 1 << 16;

    private final long[] bits;
    private final int bitCount;
    private final int hashCount;
    private final long seed = Hashing.nextRandomLong();

    private Bloom(int entryCount, double bitsPerKey) {
        int longs = Math.max(1, (int) Math.ceil(Math.max(entryCount, MIN_ENTRIES) * bitsPerKey / 64));
        this.bits = new long[longs];
        this.bitCount = longs * 64;
        // The hash count that gives the fewest false positives for this many bits per key.
        this.hashCount = Math.max(1, (int) Math.round(bitsPerKey * Math.log(2)));
    }

    /**
     * A filter sized for the given keys at {@code bitsPerKey} bits each, holding those keys.
     */
    public static Bloom construct(long[] keys, double bitsPerKey) {
        Bloom bloom = new Bloom(keys.length, bitsPerKey);
        for (long key : keys) {
            bloom.add(key);
        }
        return bloom;
    }

    public void add(long key) {
        long hash = Hashing.mix(key, seed);
        for (int i = 0; i < hashCount; i++) {
            int index = bitIndex(hash, i);
            bits[index >>> 6] |= 1L << index;
        }
    }

    public boolean mayContain(long key) {
        long hash = Hashing.mix(key, seed);
        for (int i = 0; i < hashCount; i++) {
            int index = bitIndex(hash, i);
            if ((bits[index >>> 6] & (1L << index)) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The i-th of the key's bit positions, from the two halves of one 64-bit hash.
     */
    private int bitIndex(long hash, int i) {
        return Hashing.scale((int) hash + i * (int) (hash >>> 32), bitCount);
    }
}

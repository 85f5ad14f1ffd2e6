package ru.selnetec.speedtest;

import java.io.InputStream;
import java.util.Random;

/**
 * Yields the given number of random bytes.
 */
public class RandomGeneratedInputStream extends InputStream {
    private final Random mRandom = new Random();
    private long mRemaining;

    public RandomGeneratedInputStream(long size) {
        mRemaining = size;
    }

    @Override
    public int read() {
        if (mRemaining <= 0) return -1;
        mRemaining--;
        return mRandom.nextInt(256);
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (len == 0) return 0;
        if (mRemaining <= 0) return -1;
        int count = (int) Math.min(len, mRemaining);
        byte[] chunk = new byte[count];
        mRandom.nextBytes(chunk);
        System.arraycopy(chunk, 0, b, off, count);
        mRemaining -= count;
        return count;
    }

    @Override
    public int available() {
        return (int) Math.min(Integer.MAX_VALUE, mRemaining);
    }
}

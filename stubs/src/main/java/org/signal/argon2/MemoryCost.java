/*
 * Stand-in for Signal's Argon2 library (org.signal:argon2), whose native library cannot load on this
 * host: see Argon2.java.
 */
package org.signal.argon2;

public final class MemoryCost {
    private final int kib;

    private MemoryCost(int kib) {
        this.kib = kib;
    }

    public static MemoryCost KiB(int kib) {
        return new MemoryCost(kib);
    }

    public int getKiB() {
        return kib;
    }
}

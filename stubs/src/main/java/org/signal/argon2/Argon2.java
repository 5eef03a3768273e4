/*
 * Stand-in for Signal's Argon2 library (org.signal:argon2): its native library cannot load on this host.
 * The hash is the real Argon2, computed by BouncyCastle (bcprov) in Java, with the library's Builder
 * defaults: Argon2i, 3 iterations, 4096 KiB, parallelism 1, 32-byte hash. Only the members the app calls
 * are here (PinKeyDerivation: Builder(version).iterations.memoryCost.parallelism.hashLength.build().hash
 * (password, salt).getHash()).
 */
package org.signal.argon2;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

public final class Argon2 {
    private final Builder builder;

    private Argon2(Builder builder) {
        this.builder = builder;
    }

    public Result hash(byte[] password, byte[] salt) throws Argon2Exception {
        Argon2BytesGenerator generator = new Argon2BytesGenerator();
        byte[] hash = new byte[builder.hashLength];
        try {
            // The type is always Argon2i here; the library's Builder can also select Argon2d or
            // Argon2id, which this stub cannot.
            generator.init(new Argon2Parameters.Builder(Argon2Parameters.ARGON2_i)
                    .withVersion(builder.version.bcVersion)
                    .withIterations(builder.iterations)
                    .withMemoryAsKB(builder.memoryCostKiB)
                    .withParallelism(builder.parallelism)
                    .withSalt(salt)
                    .build());
            generator.generateBytes(password, hash);
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new Argon2Exception(e.getMessage());
        }
        return new Result(hash);
    }

    public static class Builder {
        private final Version version;
        private int iterations = 3;
        private int memoryCostKiB = 4096;
        private int parallelism = 1;
        private int hashLength = 32;

        public Builder(Version version) {
            this.version = version;
        }

        public Builder iterations(int iterations) {
            this.iterations = iterations;
            return this;
        }

        public Builder memoryCost(MemoryCost memoryCost) {
            this.memoryCostKiB = memoryCost.getKiB();
            return this;
        }

        public Builder parallelism(int parallelism) {
            this.parallelism = parallelism;
            return this;
        }

        public Builder hashLength(int hashLength) {
            this.hashLength = hashLength;
            return this;
        }

        public Argon2 build() {
            return new Argon2(this);
        }
    }

    public final class Result {
        private final byte[] hash;

        private Result(byte[] hash) {
            this.hash = hash;
        }

        public byte[] getHash() {
            return hash;
        }
    }
}

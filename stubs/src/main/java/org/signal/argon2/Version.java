/*
 * Stand-in for Signal's Argon2 library (org.signal:argon2), whose native library cannot load on this
 * host: see Argon2.java. Only the version the app uses.
 */
package org.signal.argon2;

import org.bouncycastle.crypto.params.Argon2Parameters;

public enum Version {
    V13(Argon2Parameters.ARGON2_VERSION_13);

    final int bcVersion;

    Version(int bcVersion) {
        this.bcVersion = bcVersion;
    }
}

// Stand-in: the repackaged Bouncy Castle that cryptoxxx imports is not served under this name;
// it hands on to org.bouncycastle (bcprov-jdk18on).
package org.mbouncycastle.crypto.params;

import org.mbouncycastle.crypto.CipherParameters;

public class KeyParameter extends org.bouncycastle.crypto.params.KeyParameter implements CipherParameters {
    public KeyParameter(byte[] key, int keyOff, int keyLen) {
        super(key, keyOff, keyLen);
    }
}

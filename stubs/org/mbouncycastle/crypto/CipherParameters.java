// Stand-in: the repackaged Bouncy Castle that cryptoxxx imports is not served under this name;
// it hands on to org.bouncycastle (bcprov-jdk18on).
package org.mbouncycastle.crypto;

public interface CipherParameters extends org.bouncycastle.crypto.CipherParameters {
}

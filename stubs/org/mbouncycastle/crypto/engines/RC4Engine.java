// Stand-in: the repackaged Bouncy Castle that cryptoxxx imports is not served under this name;
// it hands on to org.bouncycastle (bcprov-jdk18on).
package org.mbouncycastle.crypto.engines;

public class RC4Engine extends org.bouncycastle.crypto.engines.RC4Engine {
}

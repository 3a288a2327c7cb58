// Stand-in: the repackaged Bouncy Castle that cryptoxxx imports is not served under this name;
// it hands on to org.bouncycastle (bcprov-jdk18on).
package org.mbouncycastle.crypto.digests;

public class MD5Digest extends org.bouncycastle.crypto.digests.MD5Digest {
}

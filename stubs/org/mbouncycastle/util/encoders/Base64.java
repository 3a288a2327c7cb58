// Stand-in: the repackaged Bouncy Castle that cryptoxxx imports is not served under this name;
// it hands on to org.bouncycastle (bcprov-jdk18on).
package org.mbouncycastle.util.encoders;

public class Base64 extends org.bouncycastle.util.encoders.Base64 {
}

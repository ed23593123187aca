package http;

import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * MD5 for the digest authentication, over Bouncy Castle's lightweight digest.
 */
public final class Md5Digest extends MD5Digest {

    public static int getDigestLength() {
        return 16;
    }
}

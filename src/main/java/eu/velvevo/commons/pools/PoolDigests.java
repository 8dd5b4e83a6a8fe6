package eu.velvevo.commons.pools;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests.
 */
public class PoolDigests {

  /** A stream that computes the digest of the bytes read through it. */
  public static class MdInputstream extends FilterInputStream {
    protected final MessageDigest fDigest;
    protected byte[] fHash;

    public MdInputstream(InputStream pIn, String pAlgorithm) throws NoSuchAlgorithmException {
      super(pIn);
      fDigest = MessageDigest.getInstance(pAlgorithm);
    }

    @Override
    public int read() throws IOException {
      int vByte = super.read();
      if (vByte >= 0) fDigest.update((byte) vByte);
      return vByte;
    }

    @Override
    public int read(byte[] pBuf, int pOff, int pLen) throws IOException {
      int vRead = super.read(pBuf, pOff, pLen);
      if (vRead > 0) fDigest.update(pBuf, pOff, vRead);
      return vRead;
    }

    @Override
    public long skip(long pN) throws IOException {
      byte[] vBuf = new byte[8192];
      long vDone = 0;
      while (vDone < pN) {
        int vRead = read(vBuf, 0, (int) Math.min(vBuf.length, pN - vDone));
        if (vRead < 0) break;
        vDone += vRead;
      }
      return vDone;
    }

    /** The digest of the bytes read so far; reading further after this call is not counted. */
    public byte[] getHash() {
      if (fHash == null) fHash = fDigest.digest();
      return fHash;
    }
  }
}

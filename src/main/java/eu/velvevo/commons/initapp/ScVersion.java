/*
 * Holds a three-part version whose third part is kept twice: as the number read from its leading
 * digits, and as the full text, which is printed and is the last key when ordering. Equality,
 * hashing and ordering use all four values. The CharSequence methods read the printed form. The
 * string constructor and parse share one parsing path.
 */
package eu.velvevo.commons.initapp;

import java.util.Objects;

/**
 * A version: major.medium.minor, the minor part possibly with a text suffix ("5.1.2-beta"). A
 * locked version can no longer change.
 */
public class ScVersion implements Comparable<ScVersion>, CharSequence {
  public static final ScVersion UNDEFINED_VERSION = new ScVersion(0, 0, 0, "0").lock();

  protected int fMajor;
  protected int fMedium;
  protected int fMinor;
  protected String fMinorStr;
  protected boolean fLocked;

  public ScVersion(int pMajor, int pMedium, int pMinor, String pMinorStr) {
    fMajor = pMajor;
    fMedium = pMedium;
    fMinor = pMinor;
    // With no text, the number is printed: (5, 1, 2, null) prints "5.1.2".
    fMinorStr = pMinorStr != null ? pMinorStr : Integer.toString(pMinor);
  }

  /** A version read from "major.medium.minor". */
  public ScVersion(String pVersion) {
    this(0, 0, 0, null);
    // Copies the parsed fields instead of keeping the parsed instance, so the result is not
    // locked.
    ScVersion vParsed = parse(pVersion);
    fMajor = vParsed.fMajor;
    fMedium = vParsed.fMedium;
    fMinor = vParsed.fMinor;
    fMinorStr = vParsed.fMinorStr;
  }

  /** A copy, not locked. */
  public ScVersion(ScVersion pOther) {
    this(pOther.fMajor, pOther.fMedium, pOther.fMinor, pOther.fMinorStr);
  }

  /** Parses "major.medium.minor"; missing parts are 0. */
  public static ScVersion parse(String pVersion) {
    String[] vParts = pVersion.trim().split("\\.", 3);
    int vMajor = vParts.length > 0 ? Integer.parseInt(vParts[0]) : 0;
    int vMedium = vParts.length > 1 ? Integer.parseInt(vParts[1]) : 0;
    String vMinorStr = vParts.length > 2 ? vParts[2] : "0";
    // "2-beta" gives minor 2; "beta" has no leading digit and gives 0.
    int vEnd = 0;
    while (vEnd < vMinorStr.length() && Character.isDigit(vMinorStr.charAt(vEnd))) vEnd++;
    return new ScVersion(vMajor, vMedium, vEnd > 0 ? Integer.parseInt(vMinorStr.substring(0, vEnd)) : 0, vMinorStr);
  }

  public ScVersion lock() {
    fLocked = true;
    return this;
  }

  public int getMajorVersion() { return fMajor; }

  public int getMediumVersion() { return fMedium; }

  public int getMinorVersion() { return fMinor; }

  public String getMinorVersionStr() { return fMinorStr; }

  /** Orders by major, medium, minor, then the minor text. */
  @Override
  public int compareTo(ScVersion pOther) {
    if (fMajor != pOther.fMajor) return Integer.compare(fMajor, pOther.fMajor);
    if (fMedium != pOther.fMedium) return Integer.compare(fMedium, pOther.fMedium);
    if (fMinor != pOther.fMinor) return Integer.compare(fMinor, pOther.fMinor);
    // Equal numbers fall back to comparing the texts character by character, so "5.1.2" sorts
    // before "5.1.2-beta".
    return fMinorStr.compareTo(pOther.fMinorStr);
  }

  /** True when pMin &lt;= this &lt;= pMax; a null bound does not bound. */
  public boolean isContainedIn(ScVersion pMax, ScVersion pMin) {
    // The upper bound is the first argument: 5.1.2 lies within (6.0.0, null).
    return (pMax == null || compareTo(pMax) <= 0) && (pMin == null || compareTo(pMin) >= 0);
  }

  @Override
  public int length() {
    // Builds the string again on each call.
    return toString().length();
  }

  @Override
  public char charAt(int pIndex) {
    return toString().charAt(pIndex);
  }

  @Override
  public CharSequence subSequence(int pStart, int pEnd) {
    return toString().subSequence(pStart, pEnd);
  }

  @Override
  public boolean equals(Object pOther) {
    if (!(pOther instanceof ScVersion)) return false;
    ScVersion vOther = (ScVersion) pOther;
    return fMajor == vOther.fMajor && fMedium == vOther.fMedium && fMinor == vOther.fMinor && Objects.equals(fMinorStr, vOther.fMinorStr);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fMajor, fMedium, fMinor, fMinorStr);
  }

  @Override
  public String toString() {
    return fMajor + "." + fMedium + "." + fMinorStr;
  }
}

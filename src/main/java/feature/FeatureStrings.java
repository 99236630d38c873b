package feature;

/** Android string resource ids. */
public final class FeatureStrings {
  /**
   * Callers inline this compile-time constant, so changing it requires recompiling them.
   */
  public static final int firstStringId = 2131821684;
  public static final int secondStringId = 2131821685;
}

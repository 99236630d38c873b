package extra;

/** Android string resource id. */
public final class ExtraStrings {
  /**
   * Must equal the id in the packaged resources, or lookups fail.
   */
  public static final int extraStringId = 2131822002;
}

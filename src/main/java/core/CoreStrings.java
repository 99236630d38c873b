package core;

/** Android string resource id. */
public final class CoreStrings {
  /**
   * Callers compile in a copy; rebuild them whenever this value changes.
   */
  public static final int coreStringId = 2131820617;
}

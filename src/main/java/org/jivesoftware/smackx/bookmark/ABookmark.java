package org.jivesoftware.smackx.bookmark;

/**
 * Abstract implementation of {@link IBookmark} and {@link SharedBookmark}.
 */
abstract class ABookmark implements IBookmark, SharedBookmark {
  /** {@code true} if this bookmark is a shared bookmark; {@code false} if it is a private bookmark. */
  private boolean isShared;

  /**
   * Determine if the supplied bookmark is different to {@code this}.
   * 
   * @param theBookmark
   *          the bookmark to check if it has been updated.
   * 
   * @return {@code true} if the supplied bookmark is different to {@code this}; {@code false} if the bookmark is
   *         {@code null}, {@code this}, of another type or not different to {@code this}.
   */
  abstract boolean isUpdated(IBookmark theBookmark);

  /**
   * Determine if the two strings are different.
   * 
   * @param first
   *          the first string.
   * @param second
   *          the second string.
   * 
   * @return {@code true} if the two strings are different.
   */
  protected boolean isUpdated(final String first, final String second) {
    // Null-safe comparison. Two nulls count as equal, and exactly one null counts as different.
    if (first == null || second == null) {
      return first != second;
    }

    return !first.equals(second);
  }

  /**
   * Determine if the two booleans are different.
   * 
   * @param first
   *          the first boolean.
   * @param second
   *          the second {@code Boolean}.
   * 
   * @return {@code true} if the two booleans are different.
   */
  protected boolean isUpdated(final Boolean first, final Boolean second) {
    // Null here means undefined. It counts as different from both TRUE and FALSE, and equal only
    // to another null.
    if (first == null || second == null) {
      return first != second;
    }

    return !first.equals(second);
  }

  /**
   * Determine if the two booleans are different.
   * 
   * @param first
   *          the first boolean.
   * @param second
   *          the second boolean.
   * 
   * @return {@code true} if the two booleans are different.
   */
  protected boolean isUpdated(final boolean first, final boolean second) {
    // The primitive form cannot be null, so a plain inequality is enough.
    return first != second;
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.jivesoftware.smackx.bookmark.SharedBookmark#isShared()
   */
  @Override
  public boolean isShared() {
    // Defaults to false, so a bookmark is private until setShared(true) is called.
    return this.isShared;
  }

  /**
   * Set if the bookmark is shared or private.
   * 
   * @param isShared
   *          {@code true} if this bookmark is a shared bookmark; {@code false} if it is a private bookmark.
   */
  public void setShared(final boolean isShared) {
    this.isShared = isShared;
  }
}

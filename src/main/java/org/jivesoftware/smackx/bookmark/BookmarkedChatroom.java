package org.jivesoftware.smackx.bookmark;

/**
 * <p>
 * Represents a reference to a chatroom, formed from a rmLink, nickname
 * </p>
 */
public class BookmarkedChatroom extends ABookmark {
  /** The rmLink for the chatroom. */
  private final String rmLink;

  /** The nickname of a link. */
  private String nickname;
  
  /**
   * Specifies whether the chatroom should be auto-joined upon login.
   */
  private Boolean autojoin;

  /**
   * Creates a bookmarked chatroom.
   * 
   * @param rmLink
   *          the rmLink for the chatroom.
   * @param nickname
   *          a nickname.
   */
  protected BookmarkedChatroom(final String rmLink, final String nickname) {
    // A null autojoin means not defined. update then keeps whatever setting the existing chatroom
    // has.
    this(rmLink, nickname, null);
  }

  /**
   * Creates a bookmarked chatroom.
   * 
   * @param rmLink
   *          the rmLink for the chatroom.
   * @param nickname
   *          a nickname.
   * @param autojoin
   *          the autojoin setting, or {@code null} if not defined.
   */
  protected BookmarkedChatroom(final String rmLink, final String nickname, final Boolean autojoin) {
    // rmLink is final because it is the key the manager uses to find this chatroom.
    this.rmLink = rmLink;
    this.nickname = nickname;
    this.autojoin = autojoin;
  }

  /**
   * Get the rmLink for the chatroom.
   *
   * @return the rmLink.
   */
  public String getRMLink() {
    return this.rmLink;
  }

  /**
   * Get the nickname of the link.
   *
   * @return the nickname.
   */
  public String getNickname() {
    return this.nickname;
  }
  
  public Boolean getAutojoin() {
    return autojoin;
  }

  /**
   * Update the supplied chatroom bookmark attributes if they are defined in the supplied chatroom.
   * 
   * @param chatroom
   *          the chatroom containing the new values.
   */
  void update(final BookmarkedChatroom chatroom) {
    // Merge rule: only non-null values overwrite, so a null can never clear a field. For example,
    // an existing ("a", true) updated with ("b", null) becomes ("b", true).
    if (null != chatroom.getNickname()) {
      this.nickname = chatroom.getNickname();
    }
    if (null != chatroom.getAutojoin()) {
      this.autojoin = chatroom.getAutojoin();
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.jivesoftware.smackx.bookmark.ABookmark#isUpdated(org.jivesoftware.smackx.bookmark.IBookmark)
   */
  @Override
  boolean isUpdated(final IBookmark theBookmark) {
    // Returns false for null, for the same instance, and for any other bookmark type.
    if (null != theBookmark && this != theBookmark && theBookmark instanceof BookmarkedChatroom) {
      final BookmarkedChatroom bookmark = (BookmarkedChatroom) theBookmark;
      // autojoin uses the null-safe Boolean comparison, so a change from null to FALSE counts as
      // an update.
      return isUpdated(this.rmLink, bookmark.rmLink) 
          || isUpdated(this.nickname, bookmark.nickname)
          || isUpdated(this.autojoin, bookmark.autojoin);
    }
    return false;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return String.format("BookmarkedChatroom [rmlink=%s, nickname=%s, autojoin=%s, shared=%s]", getRMLink(), getNickname(), getAutojoin(), isShared());
  }
}

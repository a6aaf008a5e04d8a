package org.jivesoftware.smackx.bookmark;

/**
 * <p>
 * Represents a reference to a multi-user chat room. References can include a shortname
 * (e.g. My Family), the bare jid for the conference, and the user's preferred nickname.
 * </p>
 */
public class BookmarkedConference extends ABookmark {
  /** The user friendly name given to the room. */
  private String name;

  /** Sets if the room should be automatically joined upon login. */
  private boolean autoJoin;

  /** The bare jid of the room. */
  private final String jid;

  /** The user's preferred nickname to use in the room. */
  private String nickname;

  /** An optional password required to join the room. */
  private String password;

  /**
   * Creates a bookmarked conference room.
   *
   * @param jid
   *          the jid of the conference room.
   */
  protected BookmarkedConference(final String jid) {
    // Only the jid is set. The name, nickname and password stay null and autoJoin stays false
    // until the setters are called.
    this.jid = jid;
  }

  /**
   * Creates a bookmarked conference room.
   *
   * @param name
   *          the name of the conference room.
   * @param jid
   *          the jid of the conference room.
   * @param isAutoJoin
   *          is the room autojoined.
   * @param nickname
   *          the user's nickname.
   * @param password
   *          the password to join the room.
   */
  protected BookmarkedConference(final String name, final String jid, final boolean isAutoJoin,
      final String nickname, final String password) {
    this.name = name;
    this.jid = jid;
    this.autoJoin = isAutoJoin;
    this.nickname = nickname;
    this.password = password;
  }

  /**
   * Returns the name of the conference room.
   *
   * @return the name of the conference room.
   */
  public String getName() {
    return this.name;
  }

  /**
   * Set the name of the bookmark.
   *
   * @param name
   *          the new name.
   */
  protected void setName(final String name) {
    // The setters are protected, so from outside the class only this package and subclasses can
    // change a bookmark. BookmarkManager uses them to overwrite an existing conference in place.
    this.name = name;
  }

  /**
   * Flags the conference as auto-trying to join upon logging in.
   *
   * @return true if this conference will be auto-joined upon login.
   */
  public boolean isAutoJoin() {
    return this.autoJoin;
  }

  /**
   * Sets whether the client should try to automatically join the room.
   *
   * @param autoJoin
   *          autoJoin setting for conference.
   */
  protected void setAutoJoin(final boolean autoJoin) {
    this.autoJoin = autoJoin;
  }

  /**
   * Returns the bare jid of the conference room in the form roomName@service.
   *
   * @return the bare jid of the conference room.
   */
  public String getJid() {
    // The jid is final and is the key the manager uses for lookup, so it never changes after
    // construction.
    return this.jid;
  }

  /**
   * Returns the user's preferred nickname in the conference room.
   *
   * @return the user's preferred nickname in the conference room.
   */
  public String getNickname() {
    return this.nickname;
  }

  /**
   * Sets the user's preferred nickname in the conference room (optional).
   *
   * @param nickname
   *          The user's preferred nickname in the conference room.
   */
  protected void setNickname(final String nickname) {
    this.nickname = nickname;
  }

  /**
   * Returns the password needed to join the room.
   *
   * @return the password needed to join the room.
   */
  public String getPassword() {
    return this.password;
  }

  /**
   * Sets the password needed to join the conference room (optional).
   *
   * @param password
   *          Password needed to join the conference room.
   */
  protected void setPassword(final String password) {
    this.password = password;
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.jivesoftware.smackx.bookmark.ABookmark#isUpdated
   */
  @Override
  boolean isUpdated(final IBookmark theBookmark) {
    // Returns false for null, for the same instance, and for any other bookmark type. The shared
    // flag is not compared, so a change in shared status alone is not reported as an update.
    if (null != theBookmark && this != theBookmark && theBookmark instanceof BookmarkedConference) {
      final BookmarkedConference bookmark = (BookmarkedConference) theBookmark;
      // Any single differing field counts as an update. The password is included, so a change to
      // the password alone is reported. autoJoin is compared with the primitive overload, so it is
      // never null.
      return isUpdated(this.name, bookmark.name) 
          || isUpdated(this.jid, bookmark.jid) 
          || isUpdated(this.autoJoin, bookmark.autoJoin)
          || isUpdated(this.nickname, bookmark.nickname) 
          || isUpdated(this.password, bookmark.password);
    }
    return false;
  }

  /**
   * {@inheritDoc}
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return String.format(
        "BookmarkedConference [name=%s, autojoin=%s, jid=%s, nickname=%s, password=%s, shared=%s]", getName(),
        isAutoJoin(), getJid(), getNickname(), getPassword(), isShared());
  }
}

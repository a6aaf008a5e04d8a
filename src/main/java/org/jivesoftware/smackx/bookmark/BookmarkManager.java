package org.jivesoftware.smackx.bookmark;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.EventElementType;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.PayloadItem;

/**
 * This class is used to handle a user's bookmarks.
 */
public class BookmarkManager {
  /** A map of bookmarkManagers per connection. */
  private static final Map<Connection, BookmarkManager> bookmarkManagerMap = new HashMap<Connection, BookmarkManager>();

  static {
    // Add the IBookmark extension provider
    PrivateDataManager.addPrivateDataProvider("storage", "storage:bookmarks",
        new Bookmarks.Provider());

    // The same element name and namespace is registered twice. The first registration parses
    // private-data IQ replies. The second parses pubsub event payloads into
    // BookmarkPacketExtension, which processPacket looks for.
    ProviderManager.getInstance().addExtensionProvider("storage", "storage:bookmarks",
        new BookmarkPacketExtension.BookmarkExtensionProvider());
  }

  /**
   * Get the BookmarkManager for the connection.
   * 
   * @param connection
   *          the connection for which you want the bookmark manager.
   * 
   * @return the BookmarkManager for the connection.
   * 
   * @throws XMPPException
   *           if there was a problem getting the BookmarkManager for the connection.
   */
  public static synchronized BookmarkManager getBookmarkManager(final Connection connection) throws XMPPException {
    // There is one manager per connection. The method is synchronized, so concurrent callers get
    // the same instance.
    BookmarkManager manager = bookmarkManagerMap.get(connection);
    if (manager == null) {
      // The constructor may throw before the map or the connection is touched. A failed creation
      // therefore leaves no entry and registers no listener, and a later call tries again.
      manager = new BookmarkManager(connection);
      bookmarkManagerMap.put(connection, manager);
      // Add a listener for bookmark update messages
      final BookmarkPacketListener bookmarksPacketListener = new BookmarkPacketListener(manager);
      // The listener is registered only when the manager is first created. The same object serves
      // as both the filter and the listener.
      connection.addPacketListener(bookmarksPacketListener, bookmarksPacketListener);
    }

    return manager;
  }

  /** The connection the bookmarks belong to. */
  private final Connection connection;

  /** The private data manager being used to store IBookmark. */
  private final PrivateDataManager privateDataManager;

  /** The container for the bookmark data. */
  private Bookmarks bookmarks;

  /** The lock that guards the IBookmark instance. */
  private final Object bookmarkLock = new Object();

  /** The JabberBookmarkListeners that currently contain listener(s). */
  private final Set<IBookmarkListener> bookmarkListeners = new CopyOnWriteArraySet<IBookmarkListener>();

  /**
   * Creates a new bookmark manager and stores the bookmark container for the connection.
   * 
   * @param connection
   *          the XMPP connection.
   * 
   * @throws XMPPException
   *           if there was a problem creating the bookmarkManager.
   */
  private BookmarkManager(final Connection connection) throws XMPPException {

    // Bookmarks are private data stored per account, so an authenticated connection is required.
    if (connection == null || !connection.isAuthenticated()) {
      throw new XMPPException("Invalid connection.");
    }

    this.connection = connection;

    /*
     * Create a new PrivateDataManager to access the bookmarks
     */
    this.privateDataManager = new PrivateDataManager(connection);
  }

  /**
   * Add the specified bookmark listener so that the listener can receive new events when content of the bookmark
   * collection managed by this class changes.
   * 
   * @param bookmarkListener
   *          the listener that will receive event.
   */
  public void addBookmarkListener(final IBookmarkListener bookmarkListener) {
    // The listeners are held in a CopyOnWriteArraySet. Adding the same listener twice has no
    // effect, and listeners may be added or removed while notifications are being sent.
    this.bookmarkListeners.add(bookmarkListener);
  }

  /**
   * Remove the specified bookmark listener so that the listener doesn't receive new events when content of the
   * bookmark collection managed by this class changes.
   * 
   * @param bookmarkListener
   *          the listener to remove.
   * 
   * @return {@code true} if the listener was removed successfully.
   */
  public boolean removeBookmarkListener(final IBookmarkListener bookmarkListener) {
    return this.bookmarkListeners.remove(bookmarkListener);
  }

  /**
   * Get a collection of bookmarked conferences.
   *
   * @return an unmodifiable collection of the bookmarked conferences.
   * 
   * @throws XMPPException
   *           if an exception occurred when retrieving the bookmarked conferences.
   */
  public Collection<BookmarkedConference> getBookmarkedConferences() throws XMPPException {
    // The bookmarks are fetched from the server on first use only. Later calls return the cached
    // container, which afterwards changes only through local edits and pushed updates.
    retrieveBookmarks();
    // The collection is read-only, but the bookmark objects in it are the live ones held by the
    // manager.
    return Collections.unmodifiableCollection(this.bookmarks.getBookmarkedConferences());
  }

  /**
   * Get the conference bookmark for the given room JID.
   * 
   * @param jid
   *          the JID for the room to search for.
   * 
   * @return a conference.
   * 
   * @throws XMPPException
   *           if an exception occurred when retrieving the bookmarked conferences.
   */
  public BookmarkedConference getBookmarkedConference(final String jid) throws XMPPException {
    retrieveBookmarks();
    return this.bookmarks.getBookmarkedConference(jid);
  }

  /**
   * Adds a new conference room bookmark.
   *
   * @param name
   *          the name of the bookmark.
   * @param jid
   *          the JID of the conference room.
   * @param isAutoJoin
   *          {@code true} if the user wants to autojoin this conference automatically.
   * @param nickname
   *          the nickname of the user in this room.
   * @param password
   *          the password of the room.
   * 
   * @throws XMPPException
   *           if an exception occurred when retrieving the bookmarked conferences.
   */
  public void addBookmarkedConference(final String name, final String jid, final boolean isAutoJoin,
      final String nickname, final String password) throws XMPPException {
    retrieveBookmarks();
    // The new object is stored only when no bookmark with this JID exists. Otherwise the existing
    // object is edited in place, so its shared flag is kept.
    final BookmarkedConference bookmark = new BookmarkedConference(name, jid, isAutoJoin, nickname, password);

    // Look to see if the bookmark already exists - in that case, overwrite it
    final BookmarkedConference oldConference = this.bookmarks.getBookmarkedConference(jid);

    if (null != oldConference) {
      // The shared check runs before any setter, so nothing is changed when the exception is
      // thrown.
      if (oldConference.isShared()) {
        throw new IllegalArgumentException("Cannot modify shared bookmarks");
      }

      // All four fields are overwritten, including with null values. This differs from the
      // chatroom merge, which keeps an existing value when the new one is null.
      oldConference.setAutoJoin(isAutoJoin);
      oldConference.setName(name);
      oldConference.setNickname(nickname);
      oldConference.setPassword(password);
    } else {
      this.bookmarks.addBookmarkedConference(bookmark);
    }

    // Save the updated bookmark instance
    this.privateDataManager.setPrivateData(this.bookmarks);
  }

  /**
   * Removes a conference room from the bookmarks if the conference room currently exists in the bookmarks.
   *
   * @param jid
   *          the JID of the conference room to remove.
   * 
   * @throws XMPPException
   *           if an exception occurred when retrieving or storing the bookmarked conferences.
   */
  public void removeBookmarkedConference(final String jid) throws XMPPException {
    // Removing a JID that is not bookmarked does nothing and sends nothing to the server.
    retrieveBookmarks();
    final BookmarkedConference bookmark = this.bookmarks.getBookmarkedConference(jid);

    // If the conference room exists in the bookmarks, remove it
    if (null != bookmark) {
      // Shared bookmarks are read-only here. The exception is thrown before the local container is
      // changed.
      if (bookmark.isShared()) {
        throw new IllegalArgumentException("Conference is shared and can't be removed");
      }
      this.bookmarks.removeBookmarkedConference(bookmark);

      // Save the updated bookmark instance
      this.privateDataManager.setPrivateData(this.bookmarks);
    }
  }

  /**
   * Get a collection of URL bookmarks.
   *
   * @return a collection of bookmarked urls.
   * 
   * @throws XMPPException
   *           if an exception occurred when retrieving the bookmarked URLs.
   */
  public Collection<BookmarkedURL> getBookmarkedURLs() throws XMPPException {
    this.retrieveBookmarks();
    return Collections.unmodifiableCollection(this.bookmarks.getBookmarkedURLS());
  }

  /**
   * Get the IBookmark for the given URL.
   * 
   * @param url
   *          the URL to search for.
   * 
   * @return a bookmarked URL.
   * 
   * @throws XMPPException
   *           if an exception occurred when retrieving the bookmarked URLs.
   */
  public BookmarkedURL getBookmarkedURL(final String url) throws XMPPException {
    this.retrieveBookmarks();
    return this.bookmarks.getBookmarkedURL(url);
  }

  /**
   * Adds a new bookmarked association with a URL to the user's bookmarks.
   *
   * @param URL
   *          the actual URL.
   * @param name
   *          a name used by the user for the URL.
   * @param isRss
   *          {@code true} if this URL point to rss feed.
   * 
   * @throws XMPPException
   *           if an exception occurred when retrieving or storing the bookmarked URLs.
   */
  public void addBookmarkedURL(final String URL, final String name, final boolean isRss) throws XMPPException {
    this.retrieveBookmarks();
    final BookmarkedURL bookmark = new BookmarkedURL(URL, name, isRss);

    // Look to see if the bookmark already exists - in that case, overwrite it
    final BookmarkedURL oldURL = this.bookmarks.getBookmarkedURL(URL);

    // The URL is the lookup key, so only the name and the RSS flag are changed on an existing
    // bookmark.
    if (null != oldURL) {
      if (oldURL.isShared()) {
        throw new IllegalArgumentException("Cannot modify shared bookmarks");
      }

      oldURL.setName(name);
      oldURL.setRss(isRss);
    } else {
      this.bookmarks.addBookmarkedURL(bookmark);
    }

    // Save the updated bookmark instance
    this.privateDataManager.setPrivateData(this.bookmarks);
  }

  /**
   * Removes the URL bookmark from the bookmarks if the URL currently exists in the bookmarks.
   *
   * @param bookmarkURL
   *          the actual URL used as a bookmark.
   * 
   * @throws XMPPException
   *           if an exception occurred when retrieving or storing the bookmarked URLs.
   */
  public void removeBookmarkedURL(final String bookmarkURL) throws XMPPException {
    this.retrieveBookmarks();
    final BookmarkedURL bookmark = this.bookmarks.getBookmarkedURL(bookmarkURL);

    // If the URL exists in the bookmarks, remove it
    if (null != bookmark) {
      if (bookmark.isShared()) {
        throw new IllegalArgumentException("Cannot delete a shared bookmark.");
      }

      this.bookmarks.removeBookmarkedURL(bookmark);

      // Save the updated bookmark instance
      this.privateDataManager.setPrivateData(this.bookmarks);
    }
  }

  /**
   * Get a collection of desk bookmarks.
   *
   * @return a collection of bookmarks of desk links
   * 
   * @throws XMPPException
   *           if an exception occurred when retrieving the bookmarkedDeskLinks.
   */
  public Collection<BookmarkedDesk> getBookmarkedDesks() throws XMPPException {
    this.retrieveBookmarks();
    return Collections.unmodifiableCollection(this.bookmarks.getBookmarkedDesks());
  }

  /**
   * Get the DeskBookmark for the given RMLink.
   * 
   * @param rmLink
   *          the RMLink to search for.
   * 
   * @return a bookmark of desk links
   * 
   * @throws XMPPException
   *           if an exception occurred when retrieving the bookmarkedDeskLinks.
   */
  public BookmarkedDesk getBookmarkedDesk(final String rmLink) throws XMPPException {
    this.retrieveBookmarks();
    return this.bookmarks.getBookmarkedDesk(rmLink);
  }

  /**
   * Adds a new bookmarked association with a DeskLink to the user's bookmarks.
   *
   * @param rmLink
   *          the actual RMLink.
   * @param nickname
   *          the nickname used by the user for the RMLink.
   * 
   * @throws XMPPException
   *           if an exception occurred when retrieving the bookmarkedDeskLinks.
   */
  public void addBookmarkedDesk(final String rmLink, final String nickname) throws XMPPException {
    this.retrieveBookmarks();
    final BookmarkedDesk desk = new BookmarkedDesk(rmLink, nickname);

    // Look to see if the bookmark already exists - in that case, overwrite it
    final BookmarkedDesk oldDesk = this.bookmarks.getBookmarkedDesk(rmLink);

    // The shared check comes before the merge, so a shared desk is left unchanged.
    if (null != oldDesk) {
      if (oldDesk.isShared()) {
        throw new IllegalArgumentException("Cannot modify shared bookmarks");
      }

      // The values are merged into the existing object, which keeps its place in the container.
      oldDesk.update(desk);
    } else {
      this.bookmarks.addBookmarkedDesk(desk);
    }

    // Save the updated bookmark instance
    this.privateDataManager.setPrivateData(this.bookmarks);
  }

  /**
   * Removes the DeskLink bookmark from the bookmarks if the DeskLink currently exists in the bookmarks.
   *
   * @param rmLink
   *          the actual RMLink used as a bookmark.
   * 
   * @throws XMPPException
   *           if an exception occurred when retrieving the BookmarkedDeskLinks.
   */
  public void removeBookmarkedDesk(final String rmLink) throws XMPPException {
    this.retrieveBookmarks();
    final BookmarkedDesk bookmark = this.bookmarks.getBookmarkedDesk(rmLink);

    // If the desk link exists in the bookmarks, remove it
    if (null != bookmark) {
      if (bookmark.isShared()) {
        throw new IllegalArgumentException("Cannot delete a shared bookmark.");
      }

      this.bookmarks.removeBookmarkedDesk(bookmark);

      // Save the updated bookmark instance
      this.privateDataManager.setPrivateData(this.bookmarks);
    }
  }

  /**
   * Get a collection of Bookmarked Chatrooms.
   *
   * @return a collection of bookmarks of chatrooms
   * 
   * @throws XMPPException
   *           if an exception occurred when retrieving the bookmarked chatrooms.
   */
  public Collection<BookmarkedChatroom> getBookmarkedChatrooms() throws XMPPException {
    this.retrieveBookmarks();
    return Collections.unmodifiableCollection(this.bookmarks.getBookmarkedChatrooms());
  }

  /**
   * Get the Chatroom bookmark for the given rmLink.
   * 
   * @param rmLink
   *          the rmLink to search for.
   * 
   * @return a chatroom.
   * 
   * @throws XMPPException
   *           if an exception occurred when retrieving the chatroom.
   */
  public BookmarkedChatroom getBookmarkedChatroom(final String rmLink) throws XMPPException {
    this.retrieveBookmarks();
    return this.bookmarks.getBookmarkedChatroom(rmLink);
  }

  /**
   * Adds a new bookmarked association with a Chatroom to the user's bookmarks.
   *
   * @param rmLink
   *          the actual rmLink.
   * @param nickname
   *          the nickname for the chatroom.
   * 
   * @throws XMPPException
   *           if an exception occurred when retrieving the bookmarked chatrooms.
   */
  public void addBookmarkedChatroom(final String rmLink, final String nickname) throws XMPPException {
    this.retrieveBookmarks();
    // This constructor always leaves autojoin null, so update keeps an existing chatroom's
    // autojoin setting. Only a non-null nickname replaces the old one.
    final BookmarkedChatroom chatroom = new BookmarkedChatroom(rmLink, nickname);

    // Look to see if the bookmark already exists - in that case, overwrite it
    final BookmarkedChatroom oldChatroom = this.bookmarks.getBookmarkedChatroom(rmLink);

    // The shared check comes before the merge, so a shared chatroom is left unchanged.
    if (null != oldChatroom) {
      if (oldChatroom.isShared()) {
        throw new IllegalArgumentException("Cannot modify shared bookmarks");
      }

      oldChatroom.update(chatroom);
    } else {
      this.bookmarks.addBookmarkedChatroom(chatroom);
    }

    // Save the updated bookmark instance
    this.privateDataManager.setPrivateData(this.bookmarks);
  }

  /**
   * Removes the Chatroom bookmark from the bookmarks if the Chatroom currently exists in the bookmarks.
   *
   * @param rmLink
   *          the actual link used as a bookmark.
   * 
   * @throws XMPPException
   *           if an exception occurred when retrieving the BookmarkedChatrooms.
   */
  public void removeBookmarkedChatroom(final String rmLink) throws XMPPException {
    this.retrieveBookmarks();
    final BookmarkedChatroom bookmark = this.bookmarks.getBookmarkedChatroom(rmLink);

    // If the link to the chatroom exists in the bookmarks, remove it
    if (null != bookmark) {
      if (bookmark.isShared()) {
        throw new IllegalArgumentException("Cannot delete a shared bookmark.");
      }

      // Removing an rmLink that is not bookmarked skips both the removal and the save.
      this.bookmarks.removeBookmarkedChatroom(bookmark);

      // Save the updated bookmark instance
      this.privateDataManager.setPrivateData(this.bookmarks);
    }
  }

  /**
   * Retrieves the bookmarks from the server if they have not been retrieved yet.
   * 
   * @return the bookmarks.
   * 
   * @throws XMPPException
   *           if an exception occurred when retrieving the bookmarks.
   */
  private Bookmarks retrieveBookmarks() throws XMPPException {
    Bookmarks bookmarks;
    // The lock makes the first fetch happen once even under concurrent callers. The server round
    // trip runs while the lock is held, so updateBookmarks waits for it.
    synchronized (this.bookmarkLock) {
      if (this.bookmarks == null) {
        this.bookmarks = (Bookmarks) this.privateDataManager.getPrivateData("storage",
            "storage:bookmarks");
      }
      // The field is copied to a local while the lock is held, so the value returned is the one
      // that was checked.
      bookmarks = this.bookmarks;
    }

    return bookmarks;
  }

  /**
   * Create a new Bookmarks instance.
   *
   * @return a new Bookmarks instance.
   * 
   * @deprecated don't use anymore - just use the {@code Bookmarks} constructor.
   */
  @Deprecated
  public static Bookmarks createBookmarks() {
    return new Bookmarks();
  }

  /**
   * {@link PacketListener} and {@link PacketFilter} that accepts Headline {@link Message}s from the user's own account
   * or server and updates the bookmark manager with any bookmarks they carry.
   */
  public static final class BookmarkPacketListener implements PacketFilter, PacketListener {
    /** The bookmarkManager being managed. */
    private final BookmarkManager bookmarkManager;

    /**
     * Create a new bookmark packet listener for the supplied bookmark manager.
     * 
     * @param bookmarkManager
     *          the bookmark manager being managed.
     */
    public BookmarkPacketListener(final BookmarkManager bookmarkManager) {
      this.bookmarkManager = bookmarkManager;
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.jivesoftware.smack.filter.PacketFilter#accept(org.jivesoftware.smack.packet.Packet)
     */
    @Override
    public boolean accept(final Packet packet) {
      // Accept Headline Messages from the user's own account or server
      if (packet instanceof Message) {
        final Message message = (Message) packet;
        // Do we have a headline?
        if (Message.Type.headline == message.getType()) {
          // Only headline messages reach the sender check. Every other message type is rejected.
          return isFromOwnAccount(message.getFrom());
        }
      }
      return false;
    }

    /**
     * Determine if the sender is the user's own bare JID or the user's server.
     * 
     * @param from
     *          the sender of the packet.
     * 
     * @return {@code true} if the packet originates from the user's own account or server.
     */
    private boolean isFromOwnAccount(final String from) {
      // A stanza with no sender is treated as coming from the user's own account.
      if (null == from) {
        return true;
      }
      final Connection connection = this.bookmarkManager.connection;
      final String sender = StringUtils.parseBareAddress(from);
      final String user = connection.getUser();
      // Bare addresses are compared ignoring case, so the resource and letter case do not matter.
      // For example, "Bob@Host/a" matches the user "bob@host/desk". getUser may return null, which
      // skips this match.
      if (null != user && sender.equalsIgnoreCase(StringUtils.parseBareAddress(user))) {
        return true;
      }
      // Otherwise only the server's own domain is accepted.
      return sender.equalsIgnoreCase(connection.getServiceName());
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.jivesoftware.smack.PacketListener#processPacket
     */
    @Override
    public void processPacket(final Packet packet) {
      if (packet instanceof Message) {
        final Message message = (Message) packet;
        // Get the EventElement
        final PacketExtension extension = message.getExtension("http://jabber.org/protocol/pubsub#event");
        if (extension instanceof EventElement) {
          final EventElement event = (EventElement) extension;
          // Make sure this is a bookmark update - there should be an items element with the storage NS
          if (EventElementType.items == event.getEventType()) {
            final ItemsExtension items = (ItemsExtension) event.getEvent();
            // Each payload that parsed as bookmark storage replaces the whole container. When one
            // event carries several, they are applied in order and the last one wins.
            for (final PacketExtension packetExtension : items.getExtensions()) {
              if (packetExtension instanceof PayloadItem<?>) {
                final PayloadItem<?> payloadItem = (PayloadItem<?>) packetExtension;
                final PacketExtension payload = payloadItem.getPayload();
                if (payload instanceof BookmarkPacketExtension) {
                  final BookmarkPacketExtension bookmarksPacket = (BookmarkPacketExtension) payload;
                  this.updateBookmarks(bookmarksPacket);
                }
              }
            }
          }
        }
      }
    }

    /**
     * Update the manager with the new bookmarks, notifying listeners.
     * 
     * @param bookmarksPacket
     *          the new bookmarks packet extension.
     */
    private void updateBookmarks(final BookmarkPacketExtension bookmarksPacket) {
      final List<IBookmark> added = new ArrayList<IBookmark>();
      final List<IBookmark> updated = new ArrayList<IBookmark>();
      final List<IBookmark> deleted = new ArrayList<IBookmark>();
      Bookmarks updatedBookmarks;
      Bookmarks currentBookmarks;
      // The diff and the swap run under bookmarkLock, so they cannot interleave with the first
      // fetch in retrieveBookmarks.
      synchronized (this.bookmarkManager.bookmarkLock) {
        updatedBookmarks = bookmarksPacket.getBookmarks();
        // Before the first fetch there is no container yet, so every pushed bookmark is new.
        currentBookmarks = null == this.bookmarkManager.bookmarks ? new Bookmarks() : this.bookmarkManager.bookmarks;

        IBookmark currentBookmark;
        // check if any bookmarks added or updated
        for (final ABookmark bookmark : updatedBookmarks.getBookmarks()) {
          currentBookmark = currentBookmarks.getBookmark(bookmark);
          // A pushed bookmark with no current match is reported as added.
          if (null == currentBookmark) {
            added.add(bookmark);
          } else {
            // A matched bookmark is reported as updated only if isUpdated finds a field that
            // differs. The shared flag is not compared.
            if (bookmark.isUpdated(currentBookmark)) {
              updated.add(bookmark);
            }
          }
        }

        // check if any bookmarks deleted
        for (final ABookmark bookmark : currentBookmarks.getBookmarks()) {
          // The push is a full replacement, not a delta. Any current bookmark missing from it is
          // reported as deleted.
          if (null == updatedBookmarks.getBookmark(bookmark)) {
            deleted.add(bookmark);
          }
        }

        // The whole container is replaced. Objects returned earlier by the getters belong to the
        // old container.
        this.bookmarkManager.bookmarks = updatedBookmarks;
      }

      // notify listeners
      if (0 != added.size()) {
        for (final IBookmarkListener bookmarkListener : this.bookmarkManager.bookmarkListeners) {
          bookmarkListener.bookmarksAdded(Collections.unmodifiableCollection(added));
        }
      }
      if (0 != updated.size()) {
        for (final IBookmarkListener bookmarkListener : this.bookmarkManager.bookmarkListeners) {
          bookmarkListener.bookmarksUpdated(Collections.unmodifiableCollection(updated));
        }
      }
      if (0 != deleted.size()) {
        for (final IBookmarkListener bookmarkListener : this.bookmarkManager.bookmarkListeners) {
          bookmarkListener.bookmarksDeleted(Collections.unmodifiableCollection(deleted));
        }
      }
    }
  }
}

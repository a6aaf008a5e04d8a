package org.jivesoftware.smackx.bookmark;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * A packet extension wrapping the bookmark storage ({@code storage}, {@code storage:bookmarks}).
 */
class BookmarkPacketExtension implements PacketExtension {
  /** The bookmarks being wrapped. */
  private final Bookmarks bookmarks;

  /**
   * Packet extension provider for {@link BookmarkPacketExtension}s.
   */
  public static final class BookmarkExtensionProvider extends Bookmarks.Provider implements PacketExtensionProvider {
    /**
     * {@inheritDoc}
     * 
     * @see org.jivesoftware.smack.provider.PacketExtensionProvider#parseExtension(org.xmlpull.v1.XmlPullParser)
     */
    @Override
    public PacketExtension parseExtension(final XmlPullParser parser) throws Exception {
      // Reuses the private-data parser, so pushed payloads and fetched storage produce the same
      // Bookmarks structure. The cast relies on that parser returning Bookmarks.
      return new BookmarkPacketExtension((Bookmarks) super.parsePrivateData(parser));
    }
  }

  /**
   * Create a new packet extension for the supplied {@link Bookmarks}.
   * 
   * @param bookmarks
   *          the bookmarks being wrapped.
   */
  public BookmarkPacketExtension(final Bookmarks bookmarks) {
    this.bookmarks = bookmarks;
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.jivesoftware.smack.packet.PacketExtension#getElementName()
   */
  @Override
  public String getElementName() {
    // The element name, namespace and XML all come from the wrapped Bookmarks, so the extension
    // serialises the same way as the stored data.
    return this.bookmarks.getElementName();
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.jivesoftware.smack.packet.PacketExtension#getNamespace()
   */
  @Override
  public String getNamespace() {
    return this.bookmarks.getNamespace();
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.jivesoftware.smack.packet.PacketExtension#toXML()
   */
  @Override
  public String toXML() {
    return this.bookmarks.toXML();
  }

  public Bookmarks getBookmarks() {
    // Returns the wrapped instance itself, which updateBookmarks installs directly as the
    // manager's container.
    return bookmarks;
  }
}

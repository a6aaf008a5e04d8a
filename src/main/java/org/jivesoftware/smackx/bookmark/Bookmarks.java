/*
 * Holds the bookmarks of one private storage document and converts them to and from XML. There are
 * four lists, one per bookmark kind, and each list keeps insertion order. toXML writes the lists
 * in a fixed order into one storage element, and the nested Provider reads such an element back
 * into a new instance. The two sides are built to match: an attribute that is null, or an rss flag
 * that is false, is left out when writing, and reading treats a missing attribute as false or
 * null. getBookmark and getBookmarks give package code a lookup and a flat view across all four
 * kinds.
 */
package org.jivesoftware.smackx.bookmark;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.packet.PrivateData;
import org.jivesoftware.smackx.provider.PrivateDataProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The bookmark storage ({@code storage}, {@code storage:bookmarks}) kept in private XML storage:
 * conferences and URLs as in XEP-0048, plus desks and chatrooms.
 * 
 * @see PrivateDataManager
 */
public class Bookmarks implements PrivateData {
  /** The element marking a bookmark as shared. */
  private static final String SHARED_BOOKMARK = "<shared_bookmark xmlns=\"http://jivesoftware.com/jive_bookmarks\"/>";

  /**
   * Each list keeps its bookmarks in insertion order and accepts duplicates, because add never
   * checks for an existing key.
   */
  private final List<BookmarkedConference> bookmarkedConferences = new ArrayList<BookmarkedConference>();
  private final List<BookmarkedURL> bookmarkedURLS = new ArrayList<BookmarkedURL>();
  private final List<BookmarkedDesk> bookmarkedDesks = new ArrayList<BookmarkedDesk>();
  private final List<BookmarkedChatroom> bookmarkedChatrooms = new ArrayList<BookmarkedChatroom>();

  /**
   * Create an empty bookmark storage.
   */
  public Bookmarks() {
  }

  /**
   * The live list itself is returned, so a caller's changes to it alter this storage and the XML
   * it produces.
   */
  public Collection<BookmarkedConference> getBookmarkedConferences() {
    return this.bookmarkedConferences;
  }

  public BookmarkedConference getBookmarkedConference(final String jid) {
    // If two conferences share a jid, the first one added wins.
    return find(this.bookmarkedConferences, BookmarkedConference::getJid, jid);
  }

  public void addBookmarkedConference(final BookmarkedConference conference) {
    this.bookmarkedConferences.add(conference);
  }

  public void removeBookmarkedConference(final BookmarkedConference conference) {
    this.bookmarkedConferences.remove(conference);
  }

  public Collection<BookmarkedURL> getBookmarkedURLS() {
    return this.bookmarkedURLS;
  }

  public BookmarkedURL getBookmarkedURL(final String url) {
    return find(this.bookmarkedURLS, BookmarkedURL::getURL, url);
  }

  public void addBookmarkedURL(final BookmarkedURL url) {
    this.bookmarkedURLS.add(url);
  }

  public void removeBookmarkedURL(final BookmarkedURL url) {
    this.bookmarkedURLS.remove(url);
  }

  public Collection<BookmarkedDesk> getBookmarkedDesks() {
    return this.bookmarkedDesks;
  }

  public BookmarkedDesk getBookmarkedDesk(final String rmLink) {
    return find(this.bookmarkedDesks, BookmarkedDesk::getRMLink, rmLink);
  }

  public void addBookmarkedDesk(final BookmarkedDesk desk) {
    this.bookmarkedDesks.add(desk);
  }

  public void removeBookmarkedDesk(final BookmarkedDesk desk) {
    this.bookmarkedDesks.remove(desk);
  }

  public Collection<BookmarkedChatroom> getBookmarkedChatrooms() {
    return this.bookmarkedChatrooms;
  }

  public BookmarkedChatroom getBookmarkedChatroom(final String rmLink) {
    return find(this.bookmarkedChatrooms, BookmarkedChatroom::getRMLink, rmLink);
  }

  public void addBookmarkedChatroom(final BookmarkedChatroom chatroom) {
    this.bookmarkedChatrooms.add(chatroom);
  }

  public void removeBookmarkedChatroom(final BookmarkedChatroom chatroom) {
    this.bookmarkedChatrooms.remove(chatroom);
  }

  /**
   * Find the bookmark whose key is the supplied value.
   */
  private static <T extends ABookmark> T find(final List<T> bookmarks, final Function<T, String> key,
      final String value) {
    // The search is a linear scan in list order and returns the first match. Objects.equals lets a
    // null value match a bookmark whose key is null.
    for (final T bookmark : bookmarks) {
      if (Objects.equals(value, key.apply(bookmark))) {
        return bookmark;
      }
    }
    // The result is null when no bookmark has the key, including when the list is empty.
    return null;
  }

  /**
   * Get every bookmark of every kind.
   * 
   * @return the conferences, URLs, desks and chatrooms, in that order.
   */
  Collection<ABookmark> getBookmarks() {
    // A new list is built on each call, so adding to or removing from it leaves the stored
    // bookmarks untouched.
    final List<ABookmark> bookmarks = new ArrayList<ABookmark>();
    bookmarks.addAll(this.bookmarkedConferences);
    bookmarks.addAll(this.bookmarkedURLS);
    bookmarks.addAll(this.bookmarkedDesks);
    bookmarks.addAll(this.bookmarkedChatrooms);
    return bookmarks;
  }

  /**
   * Get the bookmark of the same kind with the same key (jid, URL or rmLink) as the supplied one.
   * 
   * @param bookmark
   *          the bookmark to look for.
   * 
   * @return the matching bookmark, or {@code null}.
   */
  ABookmark getBookmark(final ABookmark bookmark) {
    // The branch is chosen by runtime type, so a bookmark is only compared with others of its own
    // kind. For example, a chatroom and a desk with the same rmLink never match.
    if (bookmark instanceof BookmarkedConference) {
      return getBookmarkedConference(((BookmarkedConference) bookmark).getJid());
    } else if (bookmark instanceof BookmarkedURL) {
      return getBookmarkedURL(((BookmarkedURL) bookmark).getURL());
    } else if (bookmark instanceof BookmarkedDesk) {
      return getBookmarkedDesk(((BookmarkedDesk) bookmark).getRMLink());
    } else if (bookmark instanceof BookmarkedChatroom) {
      return getBookmarkedChatroom(((BookmarkedChatroom) bookmark).getRMLink());
    }
    // Any other ABookmark subclass has no list here, so it never matches.
    return null;
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.jivesoftware.smackx.packet.PrivateData#getElementName()
   */
  @Override
  public String getElementName() {
    return "storage";
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.jivesoftware.smackx.packet.PrivateData#getNamespace()
   */
  @Override
  public String getNamespace() {
    return "storage:bookmarks";
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.jivesoftware.smackx.packet.PrivateData#toXML()
   */
  @Override
  public String toXML() {
    final StringBuilder buf = new StringBuilder();
    buf.append("<storage xmlns=\"storage:bookmarks\">");

    for (final BookmarkedConference conference : this.bookmarkedConferences) {
      buf.append("<conference");
      // appendAttribute skips null values, so a conference with no name is written with only jid
      // and autojoin.
      appendAttribute(buf, "jid", conference.getJid());
      appendAttribute(buf, "name", conference.getName());
      appendAttribute(buf, "autojoin", conference.isAutoJoin());
      buf.append(">");
      // The nick and password are child elements rather than attributes, and each is written only
      // when set, mirroring how parseChildren reads them back.
      if (null != conference.getNickname()) {
        buf.append("<nick>").append(StringUtils.escapeForXML(conference.getNickname())).append("</nick>");
      }
      if (null != conference.getPassword()) {
        buf.append("<password>").append(StringUtils.escapeForXML(conference.getPassword())).append("</password>");
      }
      // The shared mark is always the last child, placed just before the end tag.
      appendEnd(buf, "conference", conference);
    }

    for (final BookmarkedURL url : this.bookmarkedURLS) {
      buf.append("<url");
      appendAttribute(buf, "url", url.getURL());
      appendAttribute(buf, "name", url.getName());
      // rss is written only when true, and the parser's isTrue reads a missing rss as false, so
      // the flag survives a round trip.
      if (url.isRss()) {
        appendAttribute(buf, "rss", true);
      }
      buf.append(">");
      appendEnd(buf, "url", url);
    }

    for (final BookmarkedDesk desk : this.bookmarkedDesks) {
      buf.append("<desk");
      appendAttribute(buf, "rmlink", desk.getRMLink());
      appendAttribute(buf, "nickname", desk.getNickname());
      appendAttribute(buf, "jid", desk.getJID());
      // A null autojoin leaves the attribute out, and the parser's getBoolean turns that absence
      // back into null.
      appendAttribute(buf, "autojoin", desk.getAutojoin());
      appendAttribute(buf, "inviter", desk.getInviter());
      buf.append(">");
      appendEnd(buf, "desk", desk);
    }

    for (final BookmarkedChatroom chatroom : this.bookmarkedChatrooms) {
      buf.append("<chatroom");
      appendAttribute(buf, "rmlink", chatroom.getRMLink());
      appendAttribute(buf, "nickname", chatroom.getNickname());
      appendAttribute(buf, "autojoin", chatroom.getAutojoin());
      buf.append(">");
      appendEnd(buf, "chatroom", chatroom);
    }

    buf.append("</storage>");
    return buf.toString();
  }

  /**
   * Append an escaped attribute, or nothing when the value is {@code null}.
   */
  private static void appendAttribute(final StringBuilder buf, final String name, final Object value) {
    // value.toString turns a Boolean into "true" or "false", which isTrue accepts on reading.
    if (null != value) {
      buf.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value.toString())).append('"');
    }
  }

  /**
   * Append the shared mark of a shared bookmark, then the end tag of its element.
   */
  private static void appendEnd(final StringBuilder buf, final String elementName, final ABookmark bookmark) {
    if (bookmark.isShared()) {
      buf.append(SHARED_BOOKMARK);
    }
    buf.append("</").append(elementName).append(">");
  }

  /**
   * The private data provider for {@link Bookmarks}.
   */
  public static class Provider implements PrivateDataProvider {
    /**
     * Create a new provider.
     */
    public Provider() {
    }

    /**
     * Read the {@code storage} element the parser is positioned on, up to its end tag.
     * 
     * @see org.jivesoftware.smackx.provider.PrivateDataProvider#parsePrivateData(org.xmlpull.v1.XmlPullParser)
     */
    @Override
    public PrivateData parsePrivateData(final XmlPullParser parser) throws Exception {
      final Bookmarks storage = new Bookmarks();
      // The depth is taken on the storage start tag, so the loop ends exactly at storage's own end
      // tag: XmlPullParser reports an end tag at the same depth as its start tag. For example,
      // storage at depth 1 gives conference at depth 2, while a nick inside it is at depth 3.
      final int depth = parser.getDepth();
      int eventType;
      while ((eventType = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
        // Only the direct children of storage are read; anything else is skipped.
        if (eventType != XmlPullParser.START_TAG || parser.getDepth() != depth + 1) {
          continue;
        }
        final String name = parser.getName();
        if ("conference".equals(name)) {
          final BookmarkedConference conference = new BookmarkedConference(getAttribute(parser, "name"),
              getAttribute(parser, "jid"), isTrue(getAttribute(parser, "autojoin")), null, null);
          // parseChildren consumes the rest of the bookmark element, including its end tag, so the
          // outer loop resumes at the bookmark's next sibling.
          parseChildren(parser, conference);
          storage.addBookmarkedConference(conference);
        } else if ("url".equals(name)) {
          final BookmarkedURL url = new BookmarkedURL(getAttribute(parser, "url"), getAttribute(parser, "name"),
              isTrue(getAttribute(parser, "rss")));
          parseChildren(parser, url);
          storage.addBookmarkedURL(url);
        } else if ("desk".equals(name)) {
          final BookmarkedDesk desk = new BookmarkedDesk(getAttribute(parser, "rmlink"),
              getAttribute(parser, "nickname"), getAttribute(parser, "jid"),
              getBoolean(getAttribute(parser, "autojoin")), getAttribute(parser, "inviter"));
          parseChildren(parser, desk);
          storage.addBookmarkedDesk(desk);
        } else if ("chatroom".equals(name)) {
          final BookmarkedChatroom chatroom = new BookmarkedChatroom(getAttribute(parser, "rmlink"),
              getAttribute(parser, "nickname"), getBoolean(getAttribute(parser, "autojoin")));
          parseChildren(parser, chatroom);
          storage.addBookmarkedChatroom(chatroom);
        }
      }
      return storage;
    }

    /**
     * Read the children of a bookmark element up to its end tag: the shared mark, and the nick
     * and password of a conference.
     */
    private static void parseChildren(final XmlPullParser parser, final ABookmark bookmark) throws Exception {
      // Called with the parser on the bookmark's start tag, and it returns with the parser on that
      // element's end tag.
      final int depth = parser.getDepth();
      int eventType;
      while ((eventType = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
        if (eventType != XmlPullParser.START_TAG || parser.getDepth() != depth + 1) {
          continue;
        }
        final String name = parser.getName();
        // The shared mark is matched by element name alone, whatever its namespace. Children that
        // are not recognised are skipped.
        if ("shared_bookmark".equals(name)) {
          bookmark.setShared(true);
        } else if (bookmark instanceof BookmarkedConference && "nick".equals(name)) {
          ((BookmarkedConference) bookmark).setNickname(parser.nextText());
        } else if (bookmark instanceof BookmarkedConference && "password".equals(name)) {
          ((BookmarkedConference) bookmark).setPassword(parser.nextText());
        }
      }
    }

    private static String getAttribute(final XmlPullParser parser, final String name) {
      // The empty namespace selects attributes written without a prefix, which is how toXML writes
      // them.
      return parser.getAttributeValue("", name);
    }

    private static boolean isTrue(final String value) {
      // "TRUE" or "1" count as true. Anything else, including null, is false.
      return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * @return {@code null} when the attribute is absent, so merges keep the current value.
     */
    private static Boolean getBoolean(final String value) {
      // For example, a missing autojoin gives null, "1" gives TRUE, and "no" gives FALSE.
      return null == value ? null : Boolean.valueOf(isTrue(value));
    }
  }
}

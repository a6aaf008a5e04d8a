package com.selnono.adt.mta.xmpp.blocklist.packet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * <p>
 * An IQ packet specifically for interacting with blocks.
 * </p>
 */
abstract class ABlockIQ extends IQ {
  /** The jabber IDs for this packet. */
  private final List<String> jabberIDs = new ArrayList<>();

  /**
   * Create a new ABlockIQ (for interacting with the block list).
   * 
   * @param jabberIDs
   *          block list item(s) to interact with.
   */
  ABlockIQ(final String... jabberIDs) {
    // Copies the varargs into the mutable list. Called with no arguments, the list stays empty and
    // the element is written with no item children.
    this.jabberIDs.addAll(Arrays.asList(jabberIDs));
    // A null recipient sends the IQ to the user's own account, where the block list is held.
    setTo(null);
  }

  /**
   * Get the element name for this packet.
   * 
   * @return the element name.
   */
  protected abstract String getElementName();

  /**
   * {@inheritDoc}
   * 
   * @see org.jivesoftware.smack.packet.IQ#getChildElementXML()
   */
  @Override
  public String getChildElementXML() {
    final StringBuilder buffer = new StringBuilder();
    buffer.append("<").append(getElementName());
    buffer.append(" xmlns=\"").append("urn:xmpp:blocking").append("\"");
    buffer.append(">");
    for (final String jabberID : this.jabberIDs) {
      // Each Jabber ID is escaped so quotes or ampersands in it cannot break the jid attribute.
      buffer.append("<item jid=\"").append(StringUtils.escapeForXML(jabberID)).append("\"/>");
    }
    buffer.append("</").append(getElementName()).append(">");
    return buffer.toString();
  }

  /**
   * Parse the Jabber IDs of the item elements up to the closing element of this packet.
   * 
   * @param parser
   *          the parser positioned inside this packet's element.
   * 
   * @throws Exception
   *           if parsing fails.
   */
  public void parseIQ(final XmlPullParser parser) throws Exception {
    // Clearing first makes parsing replace any IDs given to the constructor rather than add to
    // them.
    this.jabberIDs.clear();

    boolean done = false;
    int eventType;
    String jid;
    while (!done) {
      eventType = parser.next();
      if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
        // An item without a jid attribute adds a null entry, because normaliseJabberID returns
        // null for null.
        jid = parser.getAttributeValue("", "jid");
        this.jabberIDs.add(normaliseJabberID(jid));
      } else if (eventType == XmlPullParser.END_TAG && getElementName().equals(parser.getName())) {
        done = true;
      }
    }
  }

  /**
   * Get the current list of Jabber IDs in this packet.
   * 
   * @return a list of Jabber IDs.
   */
  public List<String> getJabberIDs() {
    // Returns the live list, so changes made by the caller change what getChildElementXML writes.
    return this.jabberIDs;
  }

  /**
   * Normalises a Jabber ID by lower-casing its bare address and keeping its resource.
   * 
   * @param jabberID
   *          the Jabber ID to normalise.
   * 
   * @return the normalised Jabber ID or {@code null}.
   */
  private String normaliseJabberID(final String jabberID) {
    if (null == jabberID) {
      return null;
    }

    final String bareAddress = StringUtils.parseBareAddress(jabberID);
    final String resource = StringUtils.parseResource(jabberID);
    return bareAddress.toLowerCase() + ("".equals(resource) ? "" : "/" + resource);
  }
}

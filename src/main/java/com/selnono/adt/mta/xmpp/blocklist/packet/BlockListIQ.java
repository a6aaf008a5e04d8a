package com.selnono.adt.mta.xmpp.blocklist.packet;

/**
 * <p>
 * An IQ packet specifically for retrieving the block list.
 * </p>
 * 
 * @see UnblockIQ
 */
public class BlockListIQ extends ABlockIQ {
  /** The name of the element within this XMPP packet. */
  public static final String ELEMENT_NAME = "blocklist";

  /**
   * Create a new BlockListIQ (for getting the block list).
   */
  public BlockListIQ() {
    super();
    // Fetching the list sends an empty blocklist element as a GET. The reply's items are read back
    // through parseIQ.
    setType(Type.GET);
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.selnono.adt.mta.xmpp.blocklist.packet.ABlockIQ#getElementName()
   */
  @Override
  protected String getElementName() {
    return ELEMENT_NAME;
  }
}

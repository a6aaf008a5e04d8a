package com.selnono.adt.mta.xmpp.blocklist.packet;

/**
 * <p>
 * An IQ packet specifically for blocking a user.
 * </p>
 * 
 * @see UnblockIQ
 */
public class BlockIQ extends ABlockIQ {
  /** The name of the element within this XMPP packet. */
  public static final String ELEMENT_NAME = "block";

  /**
   * Create a new BlockIQ (for blocking a user).
   */
  public BlockIQ() {
    super();
    // The no-argument form writes an empty block element, with no items, as a GET.
    setType(Type.GET);
  }

  /**
   * Create a new BlockIQ (for blocking a user).
   * 
   * @param jabberID
   *          block list item to block.
   */
  public BlockIQ(final String jabberID) {
    super(jabberID);
    // A single item to block is sent as SET, the IQ type used to change the block list.
    setType(Type.SET);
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

package com.selnono.adt.mta.xmpp.blocklist.packet;

/**
 * <p>
 * An IQ packet specifically for unblocking a user.
 * </p>
 * 
 * @see BlockIQ
 */
public class UnblockIQ extends ABlockIQ {
  /** The name of the element within this XMPP packet. */
  public static final String ELEMENT_NAME = "unblock";

  /**
   * Create a new UnblockIQ (for unblocking a user).
   */
  public UnblockIQ() {
    super();
    // The no-argument form writes an empty unblock element, with no items, as a GET.
    setType(Type.GET);
  }

  /**
   * Create a new UnblockIQ (for unblocking a user).
   * 
   * @param jabberID
   *          block list item to unblock.
   */
  public UnblockIQ(final String jabberID) {
    super(jabberID);
    // A single item to unblock is sent as SET, the IQ type used to change the block list.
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

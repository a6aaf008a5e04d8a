/*
 * Callback for block list changes, receiving the affected Jabber IDs.
 */
package com.selnono.adt.mta.xmpp.blocklist;

import java.util.Collection;

public interface IBlockListListener {

    void onBlocked(Collection<String> jabberIDs);

    void onUnblocked(Collection<String> jabberIDs);
}

/*
 * Process-wide entry point to the XMPP blocking namespace. Creating the singleton registers IQ
 * providers with Smack's global ProviderManager, so blocklist, block and unblock elements in that
 * namespace parse into the matching packet classes. getBlockList then asks the server for the
 * current list over a given connection, waits for the reply matched by packet ID, and builds a
 * BlockList from the returned Jabber IDs.
 */
package com.selnono.adt.mta.xmpp.blocklist;

import com.selnono.adt.mta.xmpp.blocklist.packet.BlockIQ;
import com.selnono.adt.mta.xmpp.blocklist.packet.BlockListIQ;
import com.selnono.adt.mta.xmpp.blocklist.packet.UnblockIQ;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class BlockListManager {
    public static final String NAMESPACE = "urn:xmpp:blocking";

    /**
     * Created lazily by getInstance. setInstance and resetInstance replace or clear it, and the
     * next getInstance after a reset registers the providers again.
     */
    private static BlockListManager INSTANCE;

    private static final class BlockListProvider implements IQProvider {
        @Override
        public IQ parseIQ(final XmlPullParser parser) throws Exception {
            final BlockListIQ blocklist = new BlockListIQ();
            // Each provider creates an empty packet and lets it read its own element from the
            // parser.
            blocklist.parseIQ(parser);
            return blocklist;
        }
    }

    private static final class BlockProvider implements IQProvider {
        @Override
        public IQ parseIQ(final XmlPullParser parser) throws Exception {
            final BlockIQ block = new BlockIQ();
            block.parseIQ(parser);
            return block;
        }
    }

    private static final class UnblockProvider implements IQProvider {
        @Override
        public IQ parseIQ(final XmlPullParser parser) throws Exception {
            final UnblockIQ unblock = new UnblockIQ();
            unblock.parseIQ(parser);
            return unblock;
        }
    }

    /**
     * The constructor is private, so every instance passes through here and the providers are
     * registered before getBlockList can run.
     */
    private BlockListManager() {
        ProviderManager.getInstance()
            .addIQProvider("blocklist", NAMESPACE, new BlockListProvider());
        ProviderManager.getInstance().addIQProvider("block", NAMESPACE, new BlockProvider());
        ProviderManager.getInstance().addIQProvider("unblock", NAMESPACE, new UnblockProvider());
    }

    /**
     * Synchronized so that two first callers cannot both build an instance and register the
     * providers twice.
     */
    public static synchronized BlockListManager getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new BlockListManager();
        }
        return INSTANCE;
    }

    public BlockList getBlockList(final Connection connection) throws XMPPException {
        final BlockListIQ blocklistRequest = new BlockListIQ();
        final PacketCollector collector =
            connection.createPacketCollector(new PacketIDFilter(blocklistRequest.getPacketID()));

        final IQ response;
        try {
            connection.sendPacket(blocklistRequest);
            response = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        } finally {
            collector.cancel();
        }

        // A null response means the reply timeout passed, and an error reply carries the server's
        // error into the exception.
        if (response == null) {
            throw new XMPPException("No response from the server");
        } else if (response.getType() == IQ.Type.ERROR) {
            throw new XMPPException(response.getError());
        }

        // A reply that parsed into any other IQ class is rejected as invalid.
        if (response instanceof BlockListIQ) {
            final BlockListIQ blockListIQ = (BlockListIQ) response;
            return new BlockList(connection, blockListIQ.getJabberIDs());
        } else {
            throw new XMPPException("Invalid response");
        }
    }

    /**
     * Set instance.
     * 
     * @param instance
     *            Instance
     */
    @Deprecated
    public static void setInstance(final BlockListManager instance) {
        INSTANCE = instance;
    }

    /**
     * Reset instance.
     */
    @Deprecated
    public static void resetInstance() {
        INSTANCE = null;
    }
}

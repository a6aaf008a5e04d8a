/*
 * Client-side copy of the server's block list for one connection, with change notification. It
 * starts from a given list of Jabber IDs and keeps it current from block and unblock pushes sent
 * by the server. Two packet listeners, each also acting as its own filter, accept those pushes
 * only when they come from the user's own account or server; they update the list and then tell
 * every registered listener. The block and unblock methods send a request and wait for the reply
 * matched by packet ID, but leave the list untouched, so it changes only through pushes. A normal
 * connection close detaches both push listeners.
 */
package com.selnono.adt.mta.xmpp.blocklist;

import com.selnono.adt.mta.xmpp.blocklist.packet.BlockIQ;
import com.selnono.adt.mta.xmpp.blocklist.packet.UnblockIQ;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public class BlockList {

    /**
     * Copy-on-write, so listeners can be added or removed while a push is being delivered, and
     * each delivery iterates over a stable snapshot.
     */
    private final Set<IBlockListListener> blockListListeners = new CopyOnWriteArraySet<IBlockListListener>();
    private final Connection connection;
    /**
     * Copy-on-write list that is written by the push handlers while getBlocked hands out a
     * read-only view of it.
     */
    private final List<String> blocked;

    private static final class BlockPacketListener implements PacketFilter, PacketListener {
        private final BlockList blockList;

        public BlockPacketListener(final BlockList blockList) {
            this.blockList = blockList;
        }

        @Override
        public void processPacket(final Packet packet) {
            if (packet instanceof BlockIQ) {
                BlockIQ block = (BlockIQ) packet;
                this.blockList.onBlock(block.getJabberIDs());
            }
        }

        @Override
        public boolean accept(final Packet packet) {
            // Both the packet type and the sender are checked, so a block element from a contact
            // or from another server is ignored.
            return (packet instanceof BlockIQ) && this.blockList.isFromOwnAccount(packet);
        }
    }

    private static final class UnblockPacketListener implements PacketFilter, PacketListener {
        private final BlockList blockList;

        public UnblockPacketListener(final BlockList blockList) {
            this.blockList = blockList;
        }

        @Override
        public void processPacket(final Packet packet) {
            if (packet instanceof UnblockIQ) {
                UnblockIQ unblock = (UnblockIQ) packet;
                this.blockList.onUnblock(unblock.getJabberIDs());
            }
        }

        @Override
        public boolean accept(final Packet packet) {
            return (packet instanceof UnblockIQ) && this.blockList.isFromOwnAccount(packet);
        }
    }

    BlockList(final Connection connection, final List<String> blocked) {
        this.connection = connection;
        // Copies the input, so later changes to the caller's list do not reach this one.
        this.blocked = new CopyOnWriteArrayList<String>(blocked);

        final BlockPacketListener blockPacketListener = new BlockPacketListener(this);
        connection.addPacketListener(blockPacketListener, blockPacketListener);

        final UnblockPacketListener unblockPacketListener = new UnblockPacketListener(this);
        connection.addPacketListener(unblockPacketListener, unblockPacketListener);

        connection.addConnectionListener(new ConnectionListener() {
            @Override
            public void reconnectionSuccessful() {
            }

            @Override
            public void reconnectionFailed(final Exception exception) {
            }

            @Override
            public void reconnectingIn(final int seconds) {
            }

            @Override
            public void connectionClosedOnError(final Exception exception) {
            }

            // Only a normal close detaches the push listeners; the other events leave them
            // registered.
            @Override
            public void connectionClosed() {
                connection.removePacketListener(blockPacketListener);
                connection.removePacketListener(unblockPacketListener);
            }
        });
    }

    private boolean isFromOwnAccount(final Packet packet) {
        final String from = packet.getFrom();
        if (from == null) {
            // A packet with no from address is accepted as if it came from the user's own account.
            return true;
        }
        final String bareFrom = StringUtils.parseBareAddress(from);
        final String user = this.connection.getUser();
        return bareFrom.equalsIgnoreCase(this.connection.getServiceName())
            || (user != null && bareFrom.equalsIgnoreCase(StringUtils.parseBareAddress(user)));
    }

    public void addBlockListListener(final IBlockListListener blockListListener) {
        this.blockListListeners.add(blockListListener);
    }

    public boolean removeBlockListListener(final IBlockListListener blockListListener) {
        return this.blockListListeners.remove(blockListListener);
    }

    public Collection<String> getBlocked() {
        // Read-only view of the live list: callers see later pushes but cannot change the list.
        return Collections.unmodifiableCollection(this.blocked);
    }

    public void block(final String jabberID) throws XMPPException {
        final BlockIQ blockRequest = new BlockIQ(jabberID);
        final PacketCollector collector =
            this.connection.createPacketCollector(new PacketIDFilter(blockRequest.getPacketID()));

        final IQ response;
        try {
            this.connection.sendPacket(blockRequest);
            // nextResult returns null when the timeout passes without a matching reply, which
            // becomes the "No response" error below. The collector is cancelled in every case.
            response = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        } finally {
            collector.cancel();
        }
        if (response == null) {
            throw new XMPPException("No response from the server");
        } else if (response.getType() == IQ.Type.ERROR) {
            throw new XMPPException(response.getError());
        }
    }

    private void onBlock(final List<String> jabberIDs) {
        // Appends without checking for duplicates; removeAll in onUnblock drops every copy of a
        // listed ID.
        this.blocked.addAll(jabberIDs);

        // Listeners run after the list is updated, so calling getBlocked inside onBlocked already
        // shows the new IDs.
        for (IBlockListListener blockListListener : this.blockListListeners) {
            blockListListener.onBlocked(jabberIDs);
        }
    }

    /**
     * Same request and reply handling as block, using the unblock request.
     */
    public void unblock(final String jabberID) throws XMPPException {
        final UnblockIQ unblockRequest = new UnblockIQ(jabberID);
        final PacketCollector collector =
            this.connection.createPacketCollector(new PacketIDFilter(unblockRequest.getPacketID()));

        final IQ response;
        try {
            this.connection.sendPacket(unblockRequest);
            response = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        } finally {
            collector.cancel();
        }
        if (response == null) {
            throw new XMPPException("No response from the server");
        } else if (response.getType() == IQ.Type.ERROR) {
            throw new XMPPException(response.getError());
        }
    }

    private void onUnblock(final List<String> jabberIDs) {
        this.blocked.removeAll(jabberIDs);

        for (IBlockListListener blockListListener : this.blockListListeners) {
            blockListListener.onUnblocked(jabberIDs);
        }
    }

    /**
     * Create a block list without asking the server.
     * 
     * @param connection
     *            XMPP Connection.
     * @param blocked
     *            Blocked Jabber IDs.
     * @return A new BlockList.
     */
    @Deprecated
    public static BlockList getBlockList(final Connection connection, final String... blocked) {
        // Arrays.asList wraps the varargs array and the constructor copies it, so a call with no
        // IDs gives an empty list.
        return new BlockList(connection, Arrays.asList(blocked));
    }

    @Override
    public String toString() {
        return String.format("BlockList [blocked=%s]", this.blocked);
    }
}

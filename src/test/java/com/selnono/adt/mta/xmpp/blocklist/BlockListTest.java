/*
 * Runs alice's block list against the live server. Before each test her list is fetched through
 * BlockListManager, and a listener turns every block and unblock call into text in a queue. Pushes
 * arrive asynchronously, so tests poll that queue with a five-second timeout. The tests cover
 * block and unblock pushes with lower-casing, a second session seeing the stored list, an error
 * reply raised as XMPPException, a forged push from another account being dropped, and parsing of
 * the block element.
 */
package com.selnono.adt.mta.xmpp.blocklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selnono.adt.mta.xmpp.LocalServer;
import com.selnono.adt.mta.xmpp.blocklist.packet.BlockIQ;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

public class BlockListTest {
    /**
     * Listener calls arrive on connection threads; a blocking queue lets each test wait for the
     * next event in order.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private XMPPConnection alice;
    private BlockList blockList;

    @Before
    public void fetchBlockList() throws Exception {
        alice = LocalServer.login("alice");
        blockList = BlockListManager.getInstance().getBlockList(alice);
        blockList.addBlockListListener(new IBlockListListener() {
            @Override
            public void onBlocked(final Collection<String> jabberIDs) {
                events.add("blocked " + jabberIDs);
            }

            @Override
            public void onUnblocked(final Collection<String> jabberIDs) {
                events.add("unblocked " + jabberIDs);
            }
        });
    }

    @After
    public void disconnect() {
        alice.disconnect();
    }

    @Test
    public void blockAndUnblockFollowTheServersPushes() throws Exception {
        // The deprecated factory gives a list seeded with a local entry; it still follows the
        // server's pushes but keeps that entry after the unblock, as the last assertion checks.
        @SuppressWarnings("deprecation")
        final BlockList localList = BlockList.getBlockList(alice, "local@example.org");
        assertEquals(Arrays.asList("local@example.org"), localList.getBlocked().stream().toList());

        blockList.block("Spam@Example.org");
        assertEquals("blocked [spam@example.org]", events.poll(5, TimeUnit.SECONDS));
        assertTrue(blockList.getBlocked().contains("spam@example.org"));
        assertTrue(localList.getBlocked().contains("spam@example.org"));

        // A new session of the same account fetches its list from the server, which shows the
        // block was stored there and not only in this session.
        final XMPPConnection second = LocalServer.login("alice", "second", false);
        try {
            assertEquals(Arrays.asList("spam@example.org"),
                BlockListManager.getInstance().getBlockList(second).getBlocked().stream().toList());
        } finally {
            second.disconnect();
        }

        // The unblock push clears the fetched list and leaves only its own local entry in the
        // seeded one.
        blockList.unblock("spam@example.org");
        assertEquals("unblocked [spam@example.org]", events.poll(5, TimeUnit.SECONDS));
        assertTrue(blockList.getBlocked().isEmpty());
        assertEquals(Arrays.asList("local@example.org"), localList.getBlocked().stream().toList());
    }

    @Test
    public void anErrorReplyThrows() throws Exception {
        try {
            // Two @ signs make an invalid JID; the server replies with an error, and block raises
            // it as an XMPPException whose XMPPError condition is bad-request.
            blockList.block("a@b@c");
            fail("an invalid JID was blocked");
        } catch (final XMPPException expected) {
            assertEquals("bad-request", expected.getXMPPError().getCondition());
        }
    }

    @Test
    public void aPushFromAnotherAccountIsIgnored() throws Exception {
        final XMPPConnection bob = LocalServer.login("bob");
        try {
            final BlockingQueue<Packet> messages = new LinkedBlockingQueue<Packet>();
            alice.addPacketListener(messages::add, new MessageTypeFilter(Message.Type.chat));
            // A block IQ that bob sends to alice's full JID; it looks like a push but does not
            // come from her own account.
            final BlockIQ forged = new BlockIQ("victim@example.org");
            forged.setTo(alice.getUser());
            bob.sendPacket(forged);
            // Alice's listeners handle one packet after the other, so once the message is there the
            // forged push has been handled.
            final Message message = new Message(alice.getUser(), Message.Type.chat);
            message.setBody("after");
            bob.sendPacket(message);
            assertEquals("after", ((Message) messages.poll(5, TimeUnit.SECONDS)).getBody());
            // No listener event and no new entry show that the forged push was dropped.
            assertTrue(events.isEmpty());
            assertFalse(blockList.getBlocked().contains("victim@example.org"));
        } finally {
            bob.disconnect();
        }
    }

    @Test
    public void parsingLowerCasesTheBareAddressAndKeepsTheResource() throws Exception {
        final XmlPullParser parser = new MXParser();
        // Namespace processing is on so that the urn:xmpp:blocking declaration is resolved as it
        // is on a live stream.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader("<block xmlns='urn:xmpp:blocking'><item jid='Foo@Example.ORG/Res'/>"
            + "<item/><item jid='bar@example.org'/></block>"));
        // Moves from the document start to the block start tag, where parseIQ begins reading.
        parser.next();
        final BlockIQ block = new BlockIQ();
        block.parseIQ(parser);
        assertEquals(Arrays.asList("foo@example.org/Res", null, "bar@example.org"), block.getJabberIDs());
    }
}

/*
 * Tests the Query IQ for message archive requests in the urn:xmpp:mam:tmp namespace. The live test
 * sends dave's chat messages to erin and waits for each to be delivered. It then queries dave's
 * archive for those with erin, expecting an IQ result matched by packet ID and a result message
 * that carries the query id. The offline test compares getChildElementXML output for several
 * filter combinations.
 */
package org.jivesoftware.smack.packet;

import static org.junit.Assert.assertEquals;

import com.selnono.adt.mta.xmpp.LocalServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

public class QueryTest {
    private static final String MAM = "urn:xmpp:mam:tmp";

    @Test
    public void theServerAnswersWithArchivedMessagesOfTheQuery() throws Exception {
        // Keeps the queryid of each result, which Smack's default extension would drop.
        ProviderManager.getInstance().addExtensionProvider("result", MAM, (PacketExtensionProvider) parser -> {
            final DefaultPacketExtension result = new DefaultPacketExtension("result", MAM);
            result.setValue("queryid", parser.getAttributeValue("", "queryid"));
            // The depth of the result start tag; the loop below skips every nested event until the
            // matching END_TAG at that same depth, leaving the parser at the end of this element.
            final int depth = parser.getDepth();
            while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            }
            return result;
        });
        final XMPPConnection dave = LocalServer.login("dave");
        final XMPPConnection erin = LocalServer.login("erin");
        try {
            final PacketCollector received = erin.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
            for (final String body : new String[] {"one", "two"}) {
                final Message message = new Message(erin.getUser(), Message.Type.chat);
                message.setBody(body);
                dave.sendPacket(message);
                // Waits up to 5000 ms for each body, so both messages have reached erin before the
                // archive is queried.
                assertEquals(body, ((Message) received.nextResult(5000)).getBody());
            }

            final BlockingQueue<Packet> results = new LinkedBlockingQueue<Packet>();
            // Registered before the query is sent, so a result message that arrives early is not
            // missed.
            dave.addPacketListener(results::add, new PacketExtensionFilter("result", MAM));
            // Query id q1, a filter on erin@localhost, no start or end, and a limit of 1, which
            // the offline test shows is written into the RSM set element.
            final Query query = new Query("q1", "erin@localhost", null, null, 1);
            // Like the result listener, this collector exists before sending; it matches only the
            // reply carrying this query's packet ID.
            final PacketCollector reply = dave.createPacketCollector(new PacketIDFilter(query.getPacketID()));
            dave.sendPacket(query);

            assertEquals(IQ.Type.RESULT, ((IQ) reply.nextResult(5000)).getType());
            final Packet result = results.poll(5, TimeUnit.SECONDS);
            // Only the first result is checked; the custom provider kept its queryid attribute,
            // which must equal the id sent.
            assertEquals("q1", ((DefaultPacketExtension) result.getExtension("result", MAM)).getValue("queryid"));
        } finally {
            dave.disconnect();
            erin.disconnect();
        }
    }

    @Test
    public void theQueryElementWritesOnlyTheFiltersGiven() {
        // With only a query id given, the element carries just that attribute, with & escaped as
        // &amp;.
        assertEquals("<query xmlns=\"urn:xmpp:mam:tmp\" queryid=\"a&amp;b\"/>",
            new Query("a&b", null, null, null, 5).getChildElementXML());
        // with and start become child elements in that order, followed by the limit inside an RSM
        // set element.
        assertEquals("<query xmlns=\"urn:xmpp:mam:tmp\"><with>x@localhost</with><start>2026-01-01T00:00:00Z</start>"
            + "<set xmlns=\"http://jabber.org/protocol/rsm\"><limit>2</limit></set></query>",
            new Query(null, "x@localhost", "2026-01-01T00:00:00Z", null, 2).getChildElementXML());
        // The four-argument form writes end alone and an empty set element with no limit.
        assertEquals("<query xmlns=\"urn:xmpp:mam:tmp\"><end>2026-01-02T00:00:00Z</end>"
            + "<set xmlns=\"http://jabber.org/protocol/rsm\"></set></query>",
            new Query(null, null, null, "2026-01-02T00:00:00Z").getChildElementXML());
    }
}

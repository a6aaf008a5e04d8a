/*
 * A short tour of the library against the local server that server/start.sh starts: it logs in as
 * the test user alice and calls each part once. Run it with the command in README.md.
 */
import com.kenai.jbosh.BOSHClient;
import com.kenai.jbosh.BOSHClientConfig;
import com.kenai.jbosh.BOSHConfigurationRetriever;
import com.kenai.jbosh.BodyQName;
import com.kenai.jbosh.ComposableBody;
import com.selnono.adt.mta.bosh.BOSHConfigurationEx;
import com.selnono.adt.mta.xmpp.blocklist.BlockList;
import com.selnono.adt.mta.xmpp.blocklist.BlockListManager;
import com.selnono.adt.mta.xmpp.blocklist.IBlockListListener;

import java.net.URI;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Query;
import org.jivesoftware.smackx.bookmark.BookmarkManager;

/**
 * The tour runs top to bottom on one thread, and each part waits a bounded time for the server
 * before moving on. Any await or poll that times out is not treated as an error, so the tour
 * always reaches the next part.
 */
public class Example {
    public static void main(final String[] args) throws Exception {
        // Host, port and service name all point at the local server, and security is disabled, so
        // the connection stays plain TCP on 5222 with no TLS step.
        final ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, "localhost");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        final XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login("alice", "secret", "example");

        // XEP-0191: the server's pushes update the local list.
        final BlockList blockList = BlockListManager.getInstance().getBlockList(connection);
        // The count is two because each block or unblock push calls one listener method once, and
        // each call counts down by one.
        final CountDownLatch pushes = new CountDownLatch(2);
        blockList.addBlockListListener(new IBlockListListener() {
            public void onBlocked(final Collection<String> jabberIDs) {
                System.out.println("blocked " + jabberIDs + ", block list now " + blockList.getBlocked());
                pushes.countDown();
            }

            public void onUnblocked(final Collection<String> jabberIDs) {
                System.out.println("unblocked " + jabberIDs + ", block list now " + blockList.getBlocked());
                pushes.countDown();
            }
        });
        // Blocking and then unblocking the same JID leaves the user's block list as it was before
        // the tour.
        blockList.block("spammer@example.org");
        blockList.unblock("spammer@example.org");
        // The result of await is ignored, so if fewer than two pushes arrive within 5 seconds the
        // tour just goes on.
        pushes.await(5, TimeUnit.SECONDS);

        // XEP-0048 bookmarks in private storage.
        final BookmarkManager bookmarks = BookmarkManager.getBookmarkManager(connection);
        bookmarks.addBookmarkedConference("Team room", "team@conference.localhost", true, "alice", null);
        System.out.println("conference bookmarks " + bookmarks.getBookmarkedConferences());

        // Message archive: a message to bob, then the archive query for bob.
        final Message message = new Message("bob@localhost", Message.Type.chat);
        message.setBody("hello bob");
        connection.sendPacket(message);
        // Smack collectors only gather packets that arrive after they are created, so both
        // collectors are made before the query is sent and no reply can slip past them.
        final PacketCollector results =
            connection.createPacketCollector(new PacketExtensionFilter("result", "urn:xmpp:mam:tmp"));
        final Query query = new Query("example", "bob@localhost", null, null, 10);
        // Filtering on the query's own packet ID picks out its IQ answer from all other IQs on the
        // connection.
        final PacketCollector reply = connection.createPacketCollector(new PacketIDFilter(query.getPacketID()));
        connection.sendPacket(query);
        // nextResult gives null after 5000 ms without an answer, and that case is printed as
        // "unanswered".
        final IQ answer = (IQ) reply.nextResult(5000);
        int archived = 0;
        // pollResult does not block, so only results that arrived before the IQ answer (or before
        // the timeout) are counted.
        while (results.pollResult() != null) {
            archived++;
        }
        System.out.println("archive query " + (answer == null ? "unanswered" : answer.getType()) + ", "
            + archived + " archived message(s)");
        // The XMPP connection is closed here because the BOSH part opens its own separate session.
        connection.disconnect();

        // A BOSH session through the proxy, sent by ApacheHTTPSender.
        final BOSHConfigurationEx boshConfiguration = new BOSHConfigurationEx.BOSHConfigurationBuilder()
            .setHost("http://localhost:5280/bosh").setXMPPDomain("localhost").setProxyHost("127.0.0.1")
            .setProxyPort(8888).setProxyUsername("user").setProxyPassword("pass").build();
        // The configuration is stored on the shared retriever before the client is created, and
        // the next statement gives the same proxy host and port to the client's own config.
        BOSHConfigurationRetriever.getInstance().setConfiguration(boshConfiguration);
        final BOSHClient client = BOSHClient.create(BOSHClientConfig.Builder
            .create(URI.create("http://localhost:5280/bosh"), "localhost").setProxy("127.0.0.1", 8888).build());
        final CountDownLatch response = new CountDownLatch(1);
        client.addBOSHClientResponseListener(event -> {
            // Checking the count makes only the first response print; any later responses on the
            // session are ignored.
            if (response.getCount() > 0) {
                System.out.println("BOSH session " + event.getBody().getAttribute(
                    BodyQName.create("http://jabber.org/protocol/httpbind", "sid")) + " opened through the proxy");
                response.countDown();
            }
        });
        // The session request carries the xmpp:version attribute 1.0 in the urn:xmpp:xbosh
        // namespace, declared with the prefix xmpp.
        client.send(ComposableBody.builder().setNamespaceDefinition("xmpp", "urn:xmpp:xbosh")
            .setAttribute(BodyQName.createWithPrefix("urn:xmpp:xbosh", "version", "xmpp"), "1.0").build());
        // The wait is capped at 10 seconds and its result is not checked, so close runs whether or
        // not the session opened.
        response.await(10, TimeUnit.SECONDS);
        client.close();
    }
}

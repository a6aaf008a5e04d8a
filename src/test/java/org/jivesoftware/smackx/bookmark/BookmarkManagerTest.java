/*
 * Tests BookmarkManager against the server with carol's account. Each test seeds the private
 * bookmark storage through a separate connection and changes it through a manager on a connection
 * marked unavailable. A manager on another new connection then reads the outcome, so the checks
 * show what the server stored and not the writer's own state. Push tests use an available watcher
 * and record its listener calls as text. Every helper connection goes into a list that is
 * disconnected after each test.
 */
package org.jivesoftware.smackx.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.selnono.adt.mta.xmpp.LocalServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.packet.PrivateData;
import org.junit.After;
import org.junit.Test;

public class BookmarkManagerTest {
    /**
     * Bookmarks that contain this child element are read as shared, as the last test asserts for
     * all four kinds.
     */
    private static final String SHARED = "<shared_bookmark xmlns='http://jivesoftware.com/jive_bookmarks'/>";

    /**
     * Filled by the helpers and emptied by disconnecting each entry after every test.
     */
    private final List<XMPPConnection> connections = new ArrayList<XMPPConnection>();

    @After
    public void disconnect() {
        for (final XMPPConnection connection : connections) {
            connection.disconnect();
        }
    }

    /** A manager on a new connection of carol's; only an available one gets the server's pushes. */
    private BookmarkManager manager(final String resource, final boolean available) throws XMPPException {
        // Each call opens a new session of the same account, told apart by resource.
        final XMPPConnection connection = LocalServer.login("carol", resource, false);
        connections.add(connection);
        if (!available) {
            // A push replaces the manager's bookmarks: those of its own stores would race with its
            // next change.
            connection.sendPacket(new Presence(Presence.Type.unavailable));
        }
        // The manager for this connection; what it holds comes from the server's storage.
        return BookmarkManager.getBookmarkManager(connection);
    }

    /** Stores the bookmark storage as another client would, replacing what the server holds. */
    private void store(final String bookmarks) throws XMPPException {
        // Uses its own session and replaces the whole stored storage element, so each test starts
        // from exactly the bookmarks it gives, whatever earlier tests left.
        final XMPPConnection connection = LocalServer.login("carol", "store", false);
        connections.add(connection);
        new PrivateDataManager(connection).setPrivateData(new PrivateData() {
            public String getElementName() {
                return "storage";
            }

            public String getNamespace() {
                return "storage:bookmarks";
            }

            public String toXML() {
                // The fragment is inserted as given, so callers pass raw XML for the bookmark
                // elements.
                return "<storage xmlns='storage:bookmarks'>" + bookmarks + "</storage>";
            }
        });
    }

    /** The listener calls of the manager, as text. */
    private static BlockingQueue<String> events(final BookmarkManager manager) {
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        manager.addBookmarkListener(new IBookmarkListener() {
            public void bookmarksAdded(final Collection<IBookmark> added) {
                // Each call becomes its kind plus the collection's toString, which is the form the
                // push tests compare.
                events.add("added " + added);
            }

            public void bookmarksUpdated(final Collection<IBookmark> updated) {
                events.add("updated " + updated);
            }

            public void bookmarksDeleted(final Collection<IBookmark> deleted) {
                events.add("deleted " + deleted);
            }
        });
        return events;
    }

    @Test
    public void conferencesAreAddedOverwrittenAndRemoved() throws Exception {
        store("");
        final BookmarkManager manager = manager("a", false);
        // The third add reuses this JID and overwrites the whole entry: name, autojoin, nickname
        // and password all come from that call, so the password ends up null.
        manager.addBookmarkedConference("Room", "room@conference.localhost", true, "nick", "pw");
        manager.addBookmarkedConference("Other", "other@conference.localhost", false, null, null);
        // The name holds &, quotes and <, and it reads back unchanged, so storing escapes and
        // parsing restores it.
        manager.addBookmarkedConference("Tom & \"Jerry\" <3", "room@conference.localhost", false, "nick2", null);
        // Removal is keyed by JID and leaves only the overwritten room.
        manager.removeBookmarkedConference("other@conference.localhost");
        assertEquals("[BookmarkedConference [name=Tom & \"Jerry\" <3, autojoin=false, jid=room@conference.localhost, "
            + "nickname=nick2, password=null, shared=false]]",
            manager("b", false).getBookmarkedConferences().toString());
    }

    @Test
    public void urlsAreAddedOverwrittenAndRemoved() throws Exception {
        store("");
        final BookmarkManager manager = manager("a", false);
        manager.addBookmarkedURL("http://a.example/", "A", false);
        manager.addBookmarkedURL("http://b.example/feed", "B", false);
        // Same URL as the previous call, so name and isRss are replaced instead of a second entry
        // being added.
        manager.addBookmarkedURL("http://b.example/feed", "Feed", true);
        manager.removeBookmarkedURL("http://a.example/");
        assertEquals("[BookmarkedURL [name=Feed, URL=http://b.example/feed, isRss=true, shared=false]]",
            manager("b", false).getBookmarkedURLs().toString());
    }

    @Test
    public void desksMergeOnlyTheValuesGiven() throws Exception {
        // Seeded with every desk attribute so that the merge below can show which ones survive.
        store("<desk rmlink='rm:1' nickname='one' jid='desk@localhost' autojoin='true' inviter='boss@localhost'/>");
        final BookmarkManager manager = manager("a", false);
        // Merging on rm:1 replaces only the nickname; jid, autojoin and inviter keep their stored
        // values.
        manager.addBookmarkedDesk("rm:1", "uno");
        manager.addBookmarkedDesk("rm:2", "two");
        // A null nickname leaves uno in place, as the expected string shows.
        manager.addBookmarkedDesk("rm:1", null);
        manager.removeBookmarkedDesk("rm:2");
        assertEquals("[BookmarkedDesk [rmlink=rm:1, nickname=uno, jid=desk@localhost, autojoin=true, "
            + "inviter=boss@localhost, shared=false]]", manager("b", false).getBookmarkedDesks().toString());
    }

    @Test
    public void chatroomsKeepAutojoinOnMerge() throws Exception {
        store("<chatroom rmlink='rm:c1' nickname='one' autojoin='true'/>");
        final BookmarkManager manager = manager("a", false);
        // The chatroom call takes no autojoin value, so the stored true survives the merge while
        // the nickname becomes uno.
        manager.addBookmarkedChatroom("rm:c1", "uno");
        manager.addBookmarkedChatroom("rm:c2", "two");
        manager.removeBookmarkedChatroom("rm:c2");
        assertEquals("[BookmarkedChatroom [rmlink=rm:c1, nickname=uno, autojoin=true, shared=false]]",
            manager("b", false).getBookmarkedChatrooms().toString());
    }

    @Test
    public void pushesReplaceTheBookmarksAndCallTheListener() throws Exception {
        store("");
        final BookmarkManager watcher = manager("watch", true);
        // This first read loads the current state, so the pushes below are compared against it and
        // reported as changes.
        watcher.getBookmarkedURLs();
        final BlockingQueue<String> events = events(watcher);

        final BookmarkManager writer = manager("write", false);
        // Per push: a new URL reports added, the same URL with a new name reports updated, and a
        // removal reports deleted with the last known values (name Q).
        writer.addBookmarkedURL("http://push.example/", "P", false);
        assertEquals("added [BookmarkedURL [name=P, URL=http://push.example/, isRss=false, shared=false]]",
            events.poll(5, TimeUnit.SECONDS));
        writer.addBookmarkedURL("http://push.example/", "Q", false);
        assertEquals("updated [BookmarkedURL [name=Q, URL=http://push.example/, isRss=false, shared=false]]",
            events.poll(5, TimeUnit.SECONDS));
        writer.removeBookmarkedURL("http://push.example/");
        assertEquals("deleted [BookmarkedURL [name=Q, URL=http://push.example/, isRss=false, shared=false]]",
            events.poll(5, TimeUnit.SECONDS));
        // After the delete push the watcher's URLs are empty, so pushes replace its bookmarks as
        // well as reporting them.
        assertEquals(0, watcher.getBookmarkedURLs().size());
    }

    @Test
    public void aPushBeforeTheFirstReadReportsItsBookmarksAsAdded() throws Exception {
        store("");
        final BookmarkManager watcher = manager("watch", true);
        final BlockingQueue<String> events = events(watcher);
        // The watcher never read its bookmarks, so the push's single URL is reported as added and
        // then stays as its only URL.
        manager("write", false).addBookmarkedURL("http://first.example/", "F", false);
        assertEquals("added [BookmarkedURL [name=F, URL=http://first.example/, isRss=false, shared=false]]",
            events.poll(5, TimeUnit.SECONDS));
        assertEquals(1, watcher.getBookmarkedURLs().size());
    }

    @Test
    public void sharedBookmarksRefuseChangesAndKeepTheirMark() throws Exception {
        // Seeds one shared bookmark of each kind; the desk and the chatroom share rm:s. A
        // conference nested in an unknown element is stored too.
        store("<conference jid='shared@conference.localhost' autojoin='1'><nick>n</nick>" + SHARED + "</conference>"
            + "<url url='http://shared.example/' name='S'>" + SHARED + "</url>"
            + "<desk rmlink='rm:s'>" + SHARED + "</desk><chatroom rmlink='rm:s'>" + SHARED + "</chatroom>"
            + "<unknown xmlns='urn:example'><conference jid='hidden@conference.localhost'/></unknown>");
        final BookmarkManager manager = manager("a", false);
        // Any add or remove that touches a shared key throws IllegalArgumentException, for every
        // kind.
        assertThrows(IllegalArgumentException.class,
            () -> manager.addBookmarkedConference("x", "shared@conference.localhost", false, null, null));
        assertThrows(IllegalArgumentException.class,
            () -> manager.removeBookmarkedConference("shared@conference.localhost"));
        assertThrows(IllegalArgumentException.class,
            () -> manager.addBookmarkedURL("http://shared.example/", "x", true));
        assertThrows(IllegalArgumentException.class, () -> manager.removeBookmarkedURL("http://shared.example/"));
        assertThrows(IllegalArgumentException.class, () -> manager.addBookmarkedDesk("rm:s", "x"));
        assertThrows(IllegalArgumentException.class, () -> manager.removeBookmarkedDesk("rm:s"));
        assertThrows(IllegalArgumentException.class, () -> manager.addBookmarkedChatroom("rm:s", "x"));
        assertThrows(IllegalArgumentException.class, () -> manager.removeBookmarkedChatroom("rm:s"));

        // A change to a non-shared URL still succeeds and writes the storage back.
        manager.addBookmarkedURL("http://private.example/", null, false);
        final BookmarkManager fresh = manager("b", false);
        // The conference nested in the unknown element is not listed. The shared one keeps its
        // mark after the write-back, and its autojoin value '1' reads as true.
        assertEquals("[BookmarkedConference [name=null, autojoin=true, jid=shared@conference.localhost, nickname=n, "
            + "password=null, shared=true]]", fresh.getBookmarkedConferences().toString());
        assertEquals("[BookmarkedURL [name=S, URL=http://shared.example/, isRss=false, shared=true], "
            + "BookmarkedURL [name=null, URL=http://private.example/, isRss=false, shared=false]]",
            fresh.getBookmarkedURLs().toString());
        // The desk and the chatroom with the same rmlink are separate entries, and both are still
        // shared.
        assertEquals("rm:s true true", fresh.getBookmarkedDesk("rm:s").getRMLink() + " "
            + fresh.getBookmarkedDesk("rm:s").isShared() + " " + fresh.getBookmarkedChatroom("rm:s").isShared());
    }
}

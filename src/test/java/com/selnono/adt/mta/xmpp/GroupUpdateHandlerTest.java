/*
 * Integration test of GroupUpdateHandler against the local server, with two logged-in users. Bob
 * adds Erin, waits until the roster shows a "to" subscription, and creates the group only after
 * that. The test then adds Erin to the group, removes her, and checks that a second removal fails.
 * The packet reply timeout is changed partway through and restored in finally, along with closing
 * both connections.
 */
package com.selnono.adt.mta.xmpp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.junit.Test;

public class GroupUpdateHandlerTest {

    @Test
    public void entriesMoveBetweenGroupsOnceTheRosterPushShowsIt() throws Exception {
        final XMPPConnection bob = LocalServer.login("bob");
        final XMPPConnection erin = LocalServer.login("erin");
        // The global reply timeout is saved so the finally block can restore it for other tests.
        final int timeout = SmackConfiguration.getPacketReplyTimeout();
        try {
            final Roster roster = bob.getRoster();
            roster.createEntry("erin@localhost", "Erin", null);
            // Erin's roster accepts the subscription. Smack drops empty groups on each roster push,
            // so the group is made once the last push is in.
            RosterEntry entry = null;
            // Polling stops after at most 100 rounds of 50 ms, about 5 seconds, or as soon as the
            // entry exists with subscription type "to".
            for (int i = 0; i < 100 && (entry == null || entry.getType() != ItemType.to); i++) {
                Thread.sleep(50);
                entry = roster.getEntry("erin@localhost");
            }
            final RosterGroup group = roster.createGroup("friends");

            GroupUpdateHandler.addContact(roster, entry, group);
            assertTrue(roster.getEntry("erin@localhost").getGroups().contains(group));

            GroupUpdateHandler.removeContact(roster, entry, group);
            assertFalse(roster.getEntry("erin@localhost").getGroups().contains(group));

            // The shorter 500 ms timeout lets the expected failure come back quickly if it is a
            // timeout.
            SmackConfiguration.setPacketReplyTimeout(500);
            // The lambda needs an effectively final variable, and entry is reassigned in the loop.
            final RosterEntry member = entry;
            // Erin is no longer in the group at this point, so a second removal must throw
            // XMPPException.
            assertThrows(XMPPException.class, () -> GroupUpdateHandler.removeContact(roster, member, group));
            // The roster entry is removed so later runs start without Erin in Bob's roster.
            roster.removeEntry(entry);
        } finally {
            SmackConfiguration.setPacketReplyTimeout(timeout);
            bob.disconnect();
            erin.disconnect();
        }
    }
}

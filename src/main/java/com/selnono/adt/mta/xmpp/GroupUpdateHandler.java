/*
 * Adds a roster entry to a group or removes it from one, then blocks until a roster event shows
 * the change. Each call builds a new handler that registers itself as a roster listener, runs the
 * group action and waits on a one-shot latch. Every entries added, deleted or updated event
 * re-runs a membership check and releases the latch once the check passes. The listener is removed
 * in a finally block whatever the outcome, so a handler serves exactly one update.
 */
package com.selnono.adt.mta.xmpp;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

/**
 * 
 * Helper class for updating roster groups.
 * 
 * Adds or removes a RosterEntry to or from a RosterGroup and then waits until a roster event shows that the group
 * membership of the entry has actually changed.
 * 
 * Add/Remove will throw an instance of XMPPException on default response timeout as defined by SmackConfiguration.
 * 
 */
public class GroupUpdateHandler implements RosterListener {
    /**
     * Count of one: the first passing check opens it for good, and a release that happens before
     * await starts still lets await return at once.
     */
    private final CountDownLatch groupUpdatedLatch = new CountDownLatch(1);
    private final Roster roster;
    private final GroupUpdateRosterChecker rosterChecker;

    private GroupUpdateHandler(final Roster roster, final GroupUpdateRosterChecker rosterChecker) {
        this.roster = roster;
        this.rosterChecker = rosterChecker;
        // Registering here, before waitForRosterUpdate runs the action, means no roster push
        // triggered by that action can be missed.
        this.roster.addRosterListener(this);
    }

    /**
     * Relies on the listener the constructor already registered. The wait is bounded by Smack's
     * packet reply timeout in milliseconds: a value of 5000 gives up after five seconds with
     * "group update timeout".
     */
    private void waitForRosterUpdate(final Callable<Void> rosterAction) throws XMPPException {
        try {
            rosterAction.call();

            if (!this.groupUpdatedLatch.await(SmackConfiguration.getPacketReplyTimeout(), TimeUnit.MILLISECONDS)) {
                throw new XMPPException("group update timeout");
            }
        } catch (final InterruptedException e) {
            throw new XMPPException("group update interrupted", e);
        } catch (final XMPPException ex) {
            // XMPPExceptions from the action or from the timeout pass through unchanged, while any
            // other exception is wrapped below.
            throw ex;
        } catch (final Exception e) {
            throw new XMPPException(e);
        } finally {
            // Detaches in every case, failures included, so the handler stops receiving roster
            // events once the call returns or throws.
            this.roster.removeRosterListener(this);
        }
    }

    public static void removeContact(final Roster roster, final RosterEntry rosterEntry, final RosterGroup group)
            throws XMPPException {
        final GroupUpdateHandler groupUpdateHandler = new GroupUpdateHandler(roster, new GroupUpdateRosterChecker() {
            @Override
            public boolean checkRoster() {
                // Evaluated from the listener callbacks and passes once the entry no longer lists
                // the group.
                return !rosterEntry.getGroups().contains(group);
            }
        });

        groupUpdateHandler.waitForRosterUpdate(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                group.removeEntry(rosterEntry);
                return null;
            }
        });
    }

    public static void addContact(final Roster roster, final RosterEntry rosterEntry, final RosterGroup group)
            throws XMPPException {
        final GroupUpdateHandler groupUpdateHandler = new GroupUpdateHandler(roster, new GroupUpdateRosterChecker() {
            @Override
            public boolean checkRoster() {
                return rosterEntry.getGroups().contains(group);
            }
        });

        groupUpdateHandler.waitForRosterUpdate(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                group.addEntry(rosterEntry);
                return null;
            }
        });
    }

    // ==========================
    // IMPLEMENT RosterListener
    // ==========================

    @Override
    public void entriesAdded(final Collection<String> addresses) {
        this.checkRoster();
    }

    @Override
    public void entriesDeleted(final Collection<String> addresses) {
        this.checkRoster();
    }

    @Override
    public void entriesUpdated(final Collection<String> addresses) {
        this.checkRoster();
    }

    /**
     * Presence changes do not touch group membership, so they trigger no check.
     */
    @Override
    public void presenceChanged(final Presence presence) {
    }

    /**
     * Runs from the roster callbacks. Counting down more than once is harmless because the latch
     * stays at zero.
     */
    private void checkRoster() {
        if (this.rosterChecker.checkRoster()) {
            this.groupUpdatedLatch.countDown();
        }
    }

    private static interface GroupUpdateRosterChecker {
        boolean checkRoster();
    }
}

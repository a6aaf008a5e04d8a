/*
 * Callback receiving bookmarks in batches as they are added, updated or deleted, one collection
 * per call.
 */
package org.jivesoftware.smackx.bookmark;

import java.util.Collection;

public interface IBookmarkListener {

   public void bookmarksAdded (Collection<IBookmark> addedBookmarks);

   public void bookmarksUpdated (Collection<IBookmark> updatedBookmarks);

   public void bookmarksDeleted (Collection<IBookmark> deletedBookmarks);

}

package org.jivesoftware.smackx.bookmark;

/**
 * Marker type shared by all bookmarks, such as {@link BookmarkedURL} and
 * {@link BookmarkedDesk}.
 */
public interface IBookmark {

}

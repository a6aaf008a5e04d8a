/*
 * Holds one web-link bookmark whose URL is fixed at construction, plus a name and an RSS flag that
 * the protected setters can change later. isUpdated reports whether another URL bookmark differs
 * in any of these three fields.
 */
package org.jivesoftware.smackx.bookmark;

public class BookmarkedURL
   extends ABookmark
{
   private String                name;

   private final String          URL;

   private boolean               isRss;

   /**
    * Leaves name null and isRss false until the setters run.
    */
   protected BookmarkedURL (String url)
   {
      this.URL = url;
   }

   protected BookmarkedURL (String url, String _name, boolean _isRss)
   {
      this.URL = url;
      this.name = _name;
      this.isRss = _isRss;
   }

   public String getName ()
   {
      return name;
   }

   protected void setName (String _name)
   {
      name = _name;
   }

   public String getURL ()
   {
      return URL;
   }

   protected void setRss (boolean _rss)
   {
      isRss = _rss;
   }

   public boolean isRss ()
   {
      return isRss;
   }

   @Override
   boolean isUpdated (IBookmark theBookmark)
   {
      boolean retval = false;

      // Null, the same instance or a different bookmark type gives false.
      if (null != theBookmark && this != theBookmark
	  && theBookmark instanceof BookmarkedURL)
      {
	 BookmarkedURL bookmark = (BookmarkedURL) theBookmark;

	 // Compares name, then URL, then the RSS flag, stopping at the first pair reported changed.
	 retval = isUpdated (this.name, bookmark.name)
		  || isUpdated (this.URL, bookmark.URL)
		  || isUpdated (this.isRss, bookmark.isRss);
      }

      return retval;
   }

   @Override
   public String toString ()
   {
      return String.format ("BookmarkedURL [name=%s, URL=%s, isRss=%s, shared=%s]", this.getName (), this.getURL (), this.isRss (), isShared ());
   }
}

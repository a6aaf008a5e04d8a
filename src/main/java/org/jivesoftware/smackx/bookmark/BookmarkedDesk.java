/*
 * Holds one desk bookmark keyed by an rmLink fixed at construction, with a nickname, jid, autojoin
 * flag and inviter that may each stay null. update merges a newer desk into this one field by
 * field, and isUpdated tells whether another desk differs in any field, rmLink included.
 */
package org.jivesoftware.smackx.bookmark;

public class BookmarkedDesk
   extends ABookmark
{
   private final String           rmLink;

   private String                 nickname;

   private String                 jid;

   /**
    * Boxed so null can mean unset, which is distinct from false.
    */
   private Boolean                autojoin;

   private String                 inviter;

   protected BookmarkedDesk (String _rmLink, String _nickname)
   {
      // The short form leaves jid, autojoin and inviter null.
      this (_rmLink, _nickname, null, null, null);
   }

   protected BookmarkedDesk (String _rmLink, String _nickname, String _jid,
			     Boolean _autojoin, String _inviter)
   {
      rmLink = _rmLink;
      nickname = _nickname;
      jid = _jid;
      autojoin = _autojoin;
      inviter = _inviter;
   }

   public String getRMLink ()
   {
      return rmLink;
   }

   public String getNickname ()
   {
      return nickname;
   }

   public String getJID ()
   {
      return jid;
   }

   public Boolean getAutojoin ()
   {
      return autojoin;
   }

   public String getInviter ()
   {
      return inviter;
   }

   /**
    * Copies each non-null field of desk onto this one; a null field keeps the current value, so
    * this merge can never reset a field to null, and rmLink is never copied.
    */
   void update (BookmarkedDesk desk)
   {
      if (null != desk.getNickname ())
      {
	 this.nickname = desk.getNickname ();
      }

      if (null != desk.getJID ())
      {
	 this.jid = desk.getJID ();
      }

      if (null != desk.getAutojoin ())
      {
	 this.autojoin = desk.getAutojoin ();
      }

      if (null != desk.getInviter ())
      {
	 this.inviter = desk.getInviter ();
      }
   }

   @Override
   boolean isUpdated (IBookmark theBookmark)
   {
      boolean retval = false;

      // A null argument, this same instance or a non-desk bookmark yields false without comparing
      // any field.
      if (null != theBookmark && this != theBookmark
	  && theBookmark instanceof BookmarkedDesk)
      {
	 BookmarkedDesk bookmark = (BookmarkedDesk) theBookmark;

	 // Short-circuits on the first field pair reported changed, so later pairs are skipped.
	 retval = isUpdated (this.rmLink, bookmark.rmLink)
		  || isUpdated (this.nickname, bookmark.nickname)
		  || isUpdated (this.jid, bookmark.jid)
		  || isUpdated (this.autojoin, bookmark.autojoin)
		  || isUpdated (this.inviter, bookmark.inviter);
      }

      return retval;
   }

   @Override
   public String toString ()
   {
      return String.format ("BookmarkedDesk [rmlink=%s, nickname=%s, jid=%s, autojoin=%s, inviter=%s, shared=%s]", this.getRMLink (), this.getNickname (), this.getJID (), this.getAutojoin (), this.getInviter (), this.isShared ());
   }

}

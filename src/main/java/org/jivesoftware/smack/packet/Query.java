package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The std chat history Query packet. MAM System.
 */
public class Query extends IQ {

	private String queryid_ = null;
	
	private String with_ = null; // filter text to find messages that have been
									// sent by this buddy
	private String start_ = null;
	private String end_ = null;

	/**
	 * 0 means no limit. The RSM set is then written with no limit child.
	 */
	private int limit_ = 0;

	/**
	 * Create a userquery.
	 */
	public Query() {
		super();
		// With no queryid and no filters, getChildElementXML writes a self-closing query element.
		setType(Type.SET);
	}

	/**
	 * Create a userquery.
	 * 
	 * @param queryid
	 * @param with
	 *            buddy messages are directed to.
	 * @param start
	 *            date from
	 * @param end
	 *            date to
	 * @param limit
	 *            maximum number of results, 0 for none
	 */
	public Query(final String queryid, final String with, final String start, final String end, final int limit) {
		
		
		init(queryid, with, start, end);

		// A zero limit leaves the field at 0, which getChildElementXML treats as no limit.
		if (limit != 0)
			this.limit_ = limit;
	}

	/**
	 * Create a userquery.
	 * 
	 * @param queryid
	 * @param with
	 *            buddy messages are directed to.
	 * @param start
	 *            date from
	 * @param end
	 *            date to
	 */
	public Query(final String queryid, final String with, final String start, final String end) {
		init(queryid, with, start, end);
		
	}
	
	public void init(final String queryid, final String with, final String start, final String end){
		System.out.println("INIT QUERY PACKET");
		// A null argument leaves its field unchanged, so calling init again overrides only the
		// filters it is given.
		if (queryid != null) 
			this.queryid_ = queryid;
		
		if (with != null)
			this.with_ = with;

		if (start != null)
			this.start_ = start;

		if (end != null)
			this.end_ = end;

	
	}

	/**
	 * Create the query element with its filters.
	 */
	@Override
	public String getChildElementXML() {
		final StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"urn:xmpp:mam:tmp\"");
		
		if (this.queryid_ != null)
			buf.append(" queryid=\"" + StringUtils.escapeForXML(this.queryid_) + "\"");
		
		
		// The limit is written only when at least one of with, start or end is set. With no
		// filter, the element closes here.
		if (this.with_ == null && this.start_ == null && this.end_ == null) {
			
			buf.append("/>");
		} else {

			
			buf.append(">");
	
			if (this.with_ != null) {
				buf.append("<with>" + StringUtils.escapeForXML(this.with_) + "</with>");
			}

			if (this.start_ != null) {
				buf.append("<start>" + StringUtils.escapeForXML(this.start_) + "</start>");
			}

			if (this.end_ != null) {
				buf.append("<end>" + StringUtils.escapeForXML(this.end_) + "</end>");
			}

			if (this.limit_ != 0) {
				

				buf.append("<set xmlns=\"http://jabber.org/protocol/rsm\">");
				buf.append("<limit>" + this.limit_ + "</limit>");
				
				buf.append("</set>");

			}else{
				buf.append("<set xmlns=\"http://jabber.org/protocol/rsm\">");	
				buf.append("</set>");
			}
			
			buf.append("</query>");
		}

		return buf.toString();
	}

}

/*
 * Renders a JSP body tag that writes an HTML anchor whose href opens the Google Calendar event
 * template, prefilled from the tag's attributes. The container calls the setters first.
 * doAfterBody then captures and trims any body as the link label, and doEndTag builds the query
 * string, adds the HTML attributes, writes the anchor to the page and clears per-use state.
 * getDate and getTime turn the dates and times into the compact dates range. A missing site falls
 * back to the current request URL, and a relative one is expanded under the context path.
 */
package com.cj.link;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

// http://www.google.com/calendar/event?action=TEMPLATE&
// 		text=Programming%20Group%20Meeting&dates=20080426T130000Z/20080426T150000Z
// 		&details=Weekly%20meeting.%20Do%20not%20miss%20it.
// 		&location=Classroom%20136&trp=false&
// 		sprop=website:http://www.example.com&
// 		sprop=name:Example.com"
// 		title="add this event to Google Calendar">
// 		Programming Group Meeting
// </a>
public class GCalLinkTag extends BodyTagSupport {

	// parameters
	private String text = null;
	/**
	 * Dates are split on colon, slash or dash into year, month and day, and times keep only their
	 * digits plus appended seconds. dateStart must be set, because getDate tokenizes it
	 * unconditionally.
	 */
	private String dateStart = null;
	private String dateEnd = null;
	private String timeStart = null;
	private String timeEnd = null;
	private String name = null;
	private String site = null;
	private String location = null;
	private String details = null;

	// html options
	private String className = null;
	private String style = null;
	private String rel = null;

	// body content
	private String sBody = null;

	public void setName( String name ) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setSite( String site ) {
		this.site = site;
	}

	public String getSite() {
		return site;
	}

	public void setText( String text ) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setDateStart( String dateStart ) {
		this.dateStart = dateStart;
	}

	public String getDateStart() {
		return dateStart;
	}

	public void setDateEnd( String dateEnd ) {
		this.dateEnd = dateEnd;
	}

	public String getDateEnd() {
		return dateEnd;
	}

	public void setTimeStart( String timeStart ) {
		this.timeStart = timeStart;
	}

	public String getTimeStart() {
		return timeStart;
	}

	public void setTimeEnd( String timeEnd ) {
		this.timeEnd = timeEnd;
	}

	public String getTimeEnd() {
		return timeEnd;
	}

	public void setDetails( String details ) {
		this.details = details;
	}

	public String getDetails() {
		return details;
	}

	public void setLocation( String location ) {
		this.location = location;
	}

	public String getLocation() {
		return location;
	}

	public void setRel( String rel ) {
		this.rel = rel;
	}

	public String getRel() {
		return rel;
	}

	public void setStyle( String style ) {
		this.style = style;
	}

	public String getStyle() {
		return style;
	}

	public void setClassName( String className ) {
		this.className = className;
	}

	public String getClassName() {
		return className;
	}

	@Override
	public int doAfterBody() throws JspException {
		// Captures the evaluated body once. Clearing it keeps the raw body from being echoed, and
		// SKIP_BODY stops further evaluation. A missing body becomes an empty string, so doEndTag
		// falls back to the text attribute.
		BodyContent bodycontent = getBodyContent();
		if ( bodycontent != null ) {
			this.sBody = trim( bodycontent.getString() );
			bodycontent.clearBody();
		} else {
			this.sBody = "";
		}
		return SKIP_BODY;
	}

	@Override
	public int doEndTag() throws JspException {

		StringBuffer sLink = new StringBuffer( "<a href=\"http://www.google.com/calendar/event?action=TEMPLATE" );

		HttpServletRequest request = ( HttpServletRequest ) pageContext.getRequest();

		// With no usable body, the escaped text becomes the link label, and a null text becomes
		// the word null through String.valueOf. A non-empty body is inserted without escaping, so
		// any markup in it is kept.
		if ( sBody == null ) {
			sBody = escapeAttribute( String.valueOf( text ) );
		} else if ( sBody.length() == 0 ) {
			sBody = escapeAttribute( String.valueOf( text ) );
		}

		//  site
		if ( site == null ) {
			site = getThisUrl( request );
		} else if ( site.length() == 0 ) {
			site = getThisUrl( request );
		} else if ( !site.startsWith( "http" ) ) {
			site = expandUrl( request, site );
		}

		// title
		// &text=Programming%20Group%20Meeting
		sLink.append( "&text=" );
		// Encoding failures are swallowed, which leaves the parameter empty instead of failing the
		// tag. The same holds for name, details and location below.
		try {
			sLink.append( URLEncoder.encode( text, "UTF-8" ) );
		} catch ( Exception e ) {
		}

		// dates
		// &dates=20080426T130000Z/20080426T150000Z
		String sDates = getDate( dateStart );
		// With dateStart 2008-04-26, timeStart 13:00 and no end values, the range is
		// 20080426T130000Z/20080426T130000Z. Without any time it is the date-only
		// 20080426/20080426. The end reuses the start date or time when its own is absent.
		if ( timeStart != null ) {
			sDates += "T" + getTime( timeStart ) + "Z";
		}
		sDates += "/";
		if ( dateEnd == null ) {
			sDates += getDate( dateStart );
		} else {
			sDates += getDate( dateEnd );
		}
		if ( timeEnd != null ) {
			sDates += "T" + getTime( timeEnd ) + "Z";
		} else if ( timeStart != null ) {
			sDates += "T" + getTime( timeStart ) + "Z";
		}
		sLink.append( "&dates=" + sDates );

		// sprop
		// sprop=website:http://www.example.com&
		// sprop=name:Example.com"
		sLink.append( "&sprop=website:" + encodeURL( site ) );
		if ( name != null ) {
			try {
				sLink.append( "&sprop=name:" + URLEncoder.encode( name, "UTF-8" ) );
			} catch ( Exception e ) {
			}
		}

		// details
		//	&details=Weekly%20meeting.%20Do%20not%20miss%20it.
		if ( details != null ) {
			try {
				sLink.append( "&details=" + URLEncoder.encode( details, "UTF-8" ) );
			} catch ( Exception e ) {
			}
		}

		// location
		// &location=Classroom%20136
		if ( location != null ) {
			try {
				sLink.append( "&location=" + URLEncoder.encode( location, "UTF-8" ) );
			} catch ( Exception e ) {
			}
		}
		// Closes the href value. The attributes that follow are optional, except the fixed title.
		sLink.append( "\"" );

		// rel
		if ( rel != null ) {
			sLink.append( " rel=\"" );
			sLink.append( escapeAttribute( rel ) );
			sLink.append( "\"" );
		}

		// title
		sLink.append( " title=\"" );
		sLink.append( "add to Google Calendar" );
		sLink.append( "\"" );

		// class
		if ( className != null ) {
			sLink.append( " class=\"" );
			sLink.append( escapeAttribute( className ) );
			sLink.append( "\"" );
		}

		// style
		if ( style != null ) {
			sLink.append( " style=\"" );
			sLink.append( escapeAttribute( style ) );
			sLink.append( "\"" );
		}

		// body
		sLink.append( ">" );
		sLink.append( sBody );
		sLink.append( "</a>" );

		// A write failure is reported as a JspException, and in that case dropData is not reached.
		JspWriter xWriter = pageContext.getOut();
		try {
			xWriter.print( sLink.toString() );
		} catch ( IOException e ) {
			throw new JspException( "Google Calendar Tag: could not save data" );
		}

		// Resets per-use fields so a reused instance recomputes site and body next time. The event
		// parameters are not reset here and keep their values until the setters assign new ones.
		dropData();

		return EVAL_PAGE;
	}

	public void release() {
		dropData();
	}

	private void dropData() {

		this.className = null;
		this.style = null;
		this.sBody = null;
		this.rel = null;
		this.site = null;

	}

	/**
	 * Rebuilds the absolute URL of the current request, including its query. The port is added
	 * whenever it is not 80, so 8080 gives host:8080.
	 */
	private String getThisUrl( HttpServletRequest request ) {

		StringBuffer thisUrl = new StringBuffer( request.getScheme() );
		thisUrl.append( "://" );
		thisUrl.append( request.getServerName() );

		int port = request.getServerPort();
		if ( 80 != port ) {
			thisUrl.append( ":" );
			thisUrl.append( port );
		}
		// the request URI already starts with the context path
		thisUrl.append( request.getRequestURI() );
		String query = request.getQueryString();
		if ( query != null && query.length() > 0 ) {
			thisUrl.append( "?" );
			thisUrl.append( query );
		}
		return thisUrl.toString();
	}

	/**
	 * Builds an absolute URL by placing the context path before url. url is appended directly, so
	 * it needs its own leading slash.
	 */
	private String expandUrl( HttpServletRequest request, String url ) {

		StringBuffer thisUrl = new StringBuffer( request.getScheme() );
		thisUrl.append( "://" );
		thisUrl.append( request.getServerName() );

		int port = request.getServerPort();
		if ( 80 != port ) {
			thisUrl.append( ":" );
			thisUrl.append( port );
		}
		thisUrl.append( request.getContextPath() );
		thisUrl.append( url );

		return thisUrl.toString();
	}

	private String getSrc( String toSource ) {

		String src = toSource;
		int pos = src.indexOf( "?" );
		if ( pos > 0 ) {
			src = src.substring( 0, pos );
		}
		pos = src.indexOf( "#" );
		if ( pos > 0 ) {
			src = src.substring( 0, pos );
		}
		return src;
	}

	/**
	 * Escapes only question marks, ampersands, hashes, quotes and angle brackets, which would
	 * otherwise end the sprop value or the href. Spaces and other characters pass unchanged, so
	 * a?b&c becomes a%3Fb%26c.
	 */
	private String encodeURL( String toEncode ) {

		String to = toEncode;
		to = to.replace( "?", "%3F" );
		to = to.replaceAll( "&", "%26" );
		to = to.replaceAll( "#", "%23" );
		to = to.replace( "\"", "%22" );
		to = to.replace( "'", "%27" );
		to = to.replace( "<", "%3C" );
		to = to.replace( ">", "%3E" );
		return to;
	}

	/**
	 * Escapes the characters that matter inside a double-quoted attribute or element text. Single
	 * quotes pass through, and a null value throws on the length call.
	 */
	private String escapeAttribute( String value ) {

		StringBuilder out = new StringBuilder( value.length() );
		for ( int i = 0; i < value.length(); i++ ) {
			char c = value.charAt( i );
			switch ( c ) {
				case '&': out.append( "&amp;" ); break;
				case '"': out.append( "&quot;" ); break;
				case '<': out.append( "&lt;" ); break;
				case '>': out.append( "&gt;" ); break;
				default: out.append( c );
			}
		}
		return out.toString();
	}

	/**
	 * Drops colons and dashes and appends seconds, so 13:00 becomes 130000 and 9:30 becomes 93000.
	 */
	private String getTime( String toFix ) {

		String sTime = toFix;
		sTime = sTime.replaceAll( ":", "" );
		sTime = sTime.replaceAll( "-", "" );
		sTime += "00";
		return sTime;
	}

	/**
	 * Reads year, month and day tokens, widening a two-digit year with 20 and padding a one-digit
	 * month or day. A missing month or day defaults to 01, so 08-4-26 gives 20080426 and 2008
	 * alone gives 20080101.
	 */
	private String getDate( String toFix ) {

		StringTokenizer st = new StringTokenizer( toFix, ":/-" );

		//	Get year
		String year = st.nextToken();
		if ( year.length() == 2 ) {
			year = "20" + year;
		}

		//	Get month
		String month = "01";
		if ( st.hasMoreTokens() ) {
			month = st.nextToken();
		}

		//	Get day
		String day = "01";
		if ( st.hasMoreTokens() ) {
			day = st.nextToken();
		}
		if ( month.length() == 1 ) {
			month = "0" + month;
		}
		if ( day.length() == 1 ) {
			day = "0" + day;
		}

		return year + month + day;
	}

	/**
	 * Strips carriage returns, newlines and spaces from both ends only, while tabs and inner
	 * whitespace stay. A body of newline, space, Hi, space, newline becomes Hi.
	 */
	private String trim( String toTrim ) {

		String trimmed = toTrim;
		while ( trimmed.length() > 0 ) {
			char atChar = trimmed.charAt( 0 );
			if ( atChar == '\r' || atChar == '\n' || atChar == ' ' ) {
				trimmed = trimmed.substring( 1 );
			} else {
				break;
			}
		}
		// Each matching pass removes the last character while i steps down by one, so i always
		// points at the current last character.
		for ( int i = trimmed.length() - 1; i >= 0; i-- ) {
			char atChar = trimmed.charAt( i );
			if ( atChar == '\r' || atChar == '\n' || atChar == ' ' ) {
				trimmed = trimmed.substring( 0, trimmed.length() - 1 );
			} else {
				break;
			}
		}
		return trimmed;
	}

}

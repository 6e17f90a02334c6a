/*
 * Tests a JSP tag that writes calendar event links by starting one embedded Tomcat for the whole
 * class, requesting the test page with different query strings and checking the anchor lines it
 * returns. The static host is set once in start and reused by every request, and links are picked
 * by their order on the page.
 */
package com.cj.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Serves src/test/webapp/index.jsp through Jasper, which finds the tag by the TLD in target/classes.
public class GCalLinkTagTest {

	private static final String HREF = "<a href=\"http://www.google.com/calendar/event?action=TEMPLATE";
	private static Tomcat tomcat;
	private static String host;

	@BeforeClass
	public static void start() throws Exception {
		tomcat = new Tomcat();
		tomcat.setBaseDir( "target/tomcat" );
		// Port 0 lets the system choose a free port, so the real port is read only after start.
		tomcat.setPort( 0 );
		tomcat.addWebapp( "/ctx", new File( "src/test/webapp" ).getAbsolutePath() );
		// Calling this before start makes sure the server has a connector to bind.
		tomcat.getConnector();
		tomcat.start();
		host = "http://localhost:" + tomcat.getConnector().getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
	}

	// the links the page writes, one a tag
	private List<String> links( String query ) throws Exception {
		List<String> links = new ArrayList<String>();
		try ( Scanner in = new Scanner( new URL( host + "/ctx/index.jsp?" + query ).openStream(), "UTF-8" ) ) {
			while ( in.hasNextLine() ) {
				String line = in.nextLine();
				// Only lines that begin with the anchor count, so each link must start its own
				// line.
				if ( line.startsWith( "<a" ) ) {
					links.add( line );
				}
			}
		}
		return links;
	}

	@Test
	public void writesTheEventLink() throws Exception {
		// The request's own query shows up in the website value with ? and & encoded, so it cannot
		// split the calendar URL's parameters.
		assertEquals( HREF + "&text=Group+Meeting&dates=20080426T130000Z/20080426T150000Z"
				+ "&sprop=website:" + host + "/ctx/index.jsp%3Fid=1%26x=2&sprop=name:Example+%26+Co"
				+ "&details=Don%27t+miss+it.&location=Room+136\" title=\"add to Google Calendar\">Group Meeting</a>",
				links( "id=1&x=2" ).get( 0 ) );
	}

	@Test
	public void bodyIsTheLinkTextElseTheTextAttribute() throws Exception {
		List<String> links = links( "" );
		assertTrue( links.get( 1 ), links.get( 1 ).endsWith( "\">Bring <b>cake</b></a>" ) );
		// The body is kept as markup, while the text attribute is HTML-escaped.
		assertTrue( links.get( 2 ), links.get( 2 ).endsWith( "\">Fallback &lt;b&gt;&amp;</a>" ) );
	}

	@Test
	public void websiteIsMadeAbsoluteOrKept() throws Exception {
		List<String> links = links( "" );
		assertTrue( links.get( 1 ), links.get( 1 ).contains( "&sprop=website:" + host + "/ctx/events.jsp%3Fid=1\"" ) );
		// An absolute URL is kept but its ? and # are encoded.
		assertTrue( links.get( 2 ), links.get( 2 ).contains( "&sprop=website:http://example.com/a%3Fb=1%23c\"" ) );
	}

	@Test
	public void websiteFollowsEachRequest() throws Exception {
		// This earlier request checks that its query does not carry over into the next page.
		links( "id=1&x=2" );
		assertTrue( links( "id=3" ).get( 0 ).contains( "&sprop=website:" + host + "/ctx/index.jsp%3Fid=3&" ) );
	}

	@Test
	public void htmlOptionsAreEscaped() throws Exception {
		assertTrue( links( "" ).get( 1 ).contains( "\" rel=\"a&lt;b\" title=\"add to Google Calendar\""
				+ " class=\"big &quot;x&quot;\" style=\"color:red;x&amp;y\">" ) );
	}

	@Test
	public void datesReadEachFormAndEndDefaultsToStart() throws Exception {
		List<String> links = links( "" );
		assertTrue( links.get( 1 ), links.get( 1 ).contains( "&dates=20080406/20080407&" ) );
		// When only a start time is given, the end repeats it.
		assertTrue( links.get( 2 ), links.get( 2 ).contains( "&dates=20080101T093000Z/20080101T093000Z&" ) );
	}
}

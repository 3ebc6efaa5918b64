/*
 * Downloads the live score RSS feed as one string and parses it with SAX, collecting the title
 * text of each item into a list. The parser is its own content handler: state moves from OUTER to
 * CHANNEL, ITEM and TITLE as elements open, and characters keeps text only in the TITLE and
 * CHANNEL states. parseRSS downloads, replaces ampersands, posts MSG_PARSING, parses and then
 * dumps the feed, while the channel's pubDate reaches the handler during the parse.
 */
package dorbenix.livescore.cupcake;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class RSSParser extends DefaultHandler  {
	
	private final String TAG = getClass().getSimpleName();
	
	private static final String ITEM_TAG = "item";
	private static final String TITLE_TAG = "title";
	private static final String CHANNEL_TAG = "channel";
	private static final String DATE_TAG = "pubDate";
	private static final int OUTER = 0;
	private static final int TITLE = 3;
	private static final int CHANNEL = 1;
	private static final int ITEM = 2;
	/**
	 * Once an item opens, state never goes back to CHANNEL, so only channel elements before the
	 * first item are seen in that state.
	 */
	private int state = OUTER;
	/**
	 * Gathers one title across several characters callbacks and is cleared at that title's end
	 * tag.
	 */
	private String currentText = null;
	/**
	 * Holds the latest text chunk seen in channel state, which at the pubDate end tag is that
	 * element's text.
	 */
	private String currentDate = null;
	private List<String> results;
	private final Handler handler;
	
	public RSSParser(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may split one text node over several calls, so title chunks are appended rather than
		// replaced.
		if (state == TITLE) {
			if (currentText == null) {
				currentText = new String(ch, start, length);
			} else {
				currentText += new String(ch, start, length);
			}
		}
		if (state == CHANNEL) {
			currentDate = new String(ch, start, length);
		}
	}
	
	@Override
	public void startDocument() throws SAXException {
		results = new ArrayList<String>(1000);
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if (CHANNEL_TAG.equals(localName)) {
			state = CHANNEL;
		} else if (ITEM_TAG.equals(localName)) {
			state = ITEM;
		} else if (TITLE_TAG.equals(localName) && state == ITEM) {
			state = TITLE;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (TITLE_TAG.equals(localName) && state == TITLE) {
			results.add(currentText);
			currentText = null;
			state = ITEM;
		}
		// pubDate is reported only while still in channel state, that is, before the first item
		// opens.
		if (DATE_TAG.equals(localName) && state == CHANNEL) {
			Message msg = handler.obtainMessage(Constants.MSG_DATE);
			msg.obj = currentDate;
			handler.sendMessage(msg);
			Log.d(TAG, "Trying to set title to " + currentDate);
		}
	}
	
	public List<String> parseRSS() {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// localName is only filled in with namespaces on, which the JVM's parser leaves off.
		spf.setNamespaceAware(true);
		XMLReader xr = null;
		try {
			SAXParser sp = spf.newSAXParser();
			xr = sp.getXMLReader();
			xr.setContentHandler(this);
			// Keep the downloaded feed from pulling in external entities
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			Log.e(TAG, "Error parsing XML", e);
		}
		long dlStart = SystemClock.uptimeMillis();
		String rss = downloadRss(Constants.URL, handler);
		long dlEnd = SystemClock.uptimeMillis();
		Log.d(TAG,"downloaded "+rss.length()+" bytes in "+(dlEnd-dlStart)+" ms.");
		long repStart = SystemClock.uptimeMillis();
		// Every ampersand becomes the word and before parsing, so "A & B" is parsed as "A and B";
		// a bare ampersand is not allowed in XML text.
		if (rss.indexOf('&') != -1) {
			rss = rss.replaceAll("&", "and");
		}
		long repEnd = SystemClock.uptimeMillis();
		Log.d(TAG, "replaced &s in " + (repEnd - repStart) + " ms.");
		handler.sendEmptyMessage(Constants.MSG_PARSING);
		long parseStart = SystemClock.uptimeMillis();
		try {
			// The dump follows the parse in the same try block, so it is written only when parsing
			// threw nothing.
			xr.parse(new InputSource(new StringReader(rss)));
			writeRSS(rss);
		} catch (Exception e) {
			Log.e(TAG, "Error parsing XML", e);
		}
		long parseEnd = SystemClock.uptimeMillis();
	    Log.d(TAG,"parsed "+results.size()+" rss entries in "+(parseEnd-parseStart)+" ms.");
	    return results;
	}
	
	/**
	 * Lines are read with the platform default charset and joined without separators. On a bad URL
	 * or read error, the string resource id is posted as the message code and whatever text was
	 * read so far, possibly empty, is returned.
	 */
	public String downloadRss(final String urlStr, Handler handler) {
		InputStream is = null;
		StringBuilder sb = new StringBuilder();
		try {
			URL u = new URL(urlStr);
			is = u.openStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String s;
			while ((s = br.readLine()) != null) {
				sb.append(s);
			}
		} catch (MalformedURLException mue) {
			handler.sendEmptyMessage(R.string.exception_malformedurl);
			Log.e(TAG, "Wrong url ?", mue);
		} catch (IOException ioe) {
			handler.sendEmptyMessage(R.string.exception_io);
			Log.e(TAG, "IOException detected.", ioe);
		} finally {
			try {
				// is stays null when the URL or openStream failed, leaving nothing to close.
				if (is != null) {
					is.close();
				}
			} catch (IOException ioe) {
				handler.sendEmptyMessage(R.string.exception_io);
				Log.e(TAG, "Oops - an IOException happened.", ioe);
			}
		}
		return sb.toString();
	}
	
	// Dumps the downloaded feed to a file on external storage
	private void writeRSS(String rss) {
		// The millisecond timestamp gives each dump its own file name. The file closes even when a
		// write fails.
		try (FileWriter fw = new FileWriter(Environment.getExternalStorageDirectory()
				+ "/livescore-rss_" + System.currentTimeMillis() + ".xml")) {
			fw.write(rss);
		} catch (Exception e) {
			handler.sendEmptyMessage(R.string.exception_file);
			Log.e(TAG, "Can't dump rss", e);
		}
	}
}

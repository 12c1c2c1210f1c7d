/*
 * Turns an XML property list from a stream into plain Java objects: dict becomes a HashMap, array
 * an ArrayList, string a String, integer an Integer, real a Double, and true/false a Boolean.
 * parse creates a fresh instance holding one pull parser, checks for the root plist tag and hands
 * its first child element to parseTag, which recurses through parseDict and parseArray. Each
 * helper leaves the parser on the end tag of the element it consumed, so the caller's next nextTag
 * lands on the following sibling or the parent's end tag. Tag names are compared ignoring case.
 */
package com.xm.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PListParser {

	public static Object parse(InputStream input) throws XmlPullParserException, IOException {
		PListParser parser = new PListParser();
		return parser.parseImpl(input);
	}

	private XmlPullParser mXPP;

	private PListParser() {}

	private Object parseImpl(InputStream input) throws XmlPullParserException, IOException {

		Object retval = null;

		XmlPullParserFactory factory;
		factory = XmlPullParserFactory.newInstance();
		mXPP = factory.newPullParser();
		// A null encoding lets the pull parser detect it from the document itself.
		mXPP.setInput(input, null);
		int curToken = moveToNextTag();

		if (!((curToken == XmlPullParser.START_TAG) && (mXPP.getName().equalsIgnoreCase("plist")))) {
			throw new IOException("Expected tag 'plist' while got '" + mXPP.getName() + "'");
		}

		curToken = moveToNextTag();

		// A plist with no child element yields null.
		if (curToken == XmlPullParser.START_TAG) {
			retval = parseTag();
		}			

		return retval;
	}


	private Object parseTag() throws IOException, XmlPullParserException {
		Object retval = null;

		String tagName = mXPP.getName(); 

		if (tagName.equalsIgnoreCase("dict")) {
			retval = parseDict();
		} else if (tagName.equalsIgnoreCase("array")) {
			retval = parseArray();
		} else if (tagName.equalsIgnoreCase("string")) {
			retval = readSimpleText();
		} else if (tagName.equalsIgnoreCase("integer")) {
			// Integer.valueOf throws NumberFormatException on non-numeric or out-of-range text,
			// and on an empty element, which reads as an empty string.
			retval = Integer.valueOf(readSimpleText());
		} else if (tagName.equalsIgnoreCase("true")) {
			// true and false must be empty elements, because text between their tags fails in
			// nextTag.
			int curToken = moveToNextTag();
			if (curToken == XmlPullParser.END_TAG)
				retval = true;
			else {
				throw new IOException("Expected END_TAG not found");
			}

		} else if (tagName.equalsIgnoreCase("false")) {
			int curToken = moveToNextTag();
			if (curToken == XmlPullParser.END_TAG)
				retval = false;
			else {
				throw new IOException("Expected END_TAG not found");
			}

		} else if (tagName.equalsIgnoreCase("real")) {
			retval = Double.valueOf(readSimpleText());
		} else {
			throw new IOException("Unknown tag '" + tagName + "'");
		}

		return retval;
	}

	private Map<String, Object> parseDict() throws XmlPullParserException, IOException {
		Map<String, Object> retval = new HashMap<String, Object>();
		while (true) {
			int curToken = moveToNextTag();
			// The dict's own end tag stops the loop. When a key repeats, the last value wins,
			// because put overwrites.
			if (curToken != XmlPullParser.START_TAG)
				break;
			if (mXPP.getName().equalsIgnoreCase("key")) {
				String keyName = readSimpleText();

				curToken = moveToNextTag();
				if (curToken == XmlPullParser.START_TAG) {
					retval.put(keyName, parseTag());
				}
				else {
					throw new IOException("Expected START_TAG not found");
				}
			} else {
				throw new IOException("Expected tag 'key' while got '" + mXPP.getName() + "'");
			}

		}
		return retval;
	}

	private List<Object> parseArray() throws XmlPullParserException, IOException {
		List<Object> retval = new ArrayList<Object>();

		while (true) {
			int curToken = moveToNextTag();

			if (curToken != XmlPullParser.START_TAG)
				break;
			else {
				retval.add(parseTag());
			}
		}

		return retval;
	}

	private String readSimpleText() throws IOException, XmlPullParserException {
		String retval = null;
		int curToken = mXPP.nextToken();
		if (curToken == XmlPullParser.END_TAG) {
			// An empty element such as <string/> gives an empty string, not null.
			retval = new String();
		} else if (curToken == XmlPullParser.TEXT) {
			retval = mXPP.getText();
			curToken = moveToNextTag();
			if (curToken != XmlPullParser.END_TAG) {
				throw new IOException("Expected END_TAG not found");
			}
		} else {
			throw new IOException("Expected TEXT not found");
		}
		return retval;
	}

	/**
	 * nextTag skips whitespace-only text and comments, and throws XmlPullParserException on any
	 * other text.
	 */
	private int moveToNextTag() throws XmlPullParserException, IOException {
		return mXPP.nextTag();

	}

}

/*
 * Flattens an XML document read from a stream into a map of string keys and values by walking the
 * pull parser's events once. A start tag without attributes maps its tag name to the element's
 * text, while a start tag with attributes maps each attribute name to its value and its text is
 * not read. Keys are not qualified by depth, so a later entry with the same name overwrites an
 * earlier one. A parse or read failure outside a single element's text yields an empty map.
 */
package de.altaro.android.connector.parser.xml;

import de.dalrelor.logger.Level;
import de.altaro.android.connector.parser.TypeParser;
import de.altaro.android.internal.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlTypeParser implements TypeParser {
    private final InputStream inputStream;

    public XmlTypeParser(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public Map<String, String> parseType() {
        try {
            return parseToMap();
        } catch (XmlPullParserException e) {
            LogUtil.log(Level.ERROR, "Error in parsing XML.", e);
        } catch (IOException e) {
            LogUtil.log(Level.ERROR, "Error in reading XML.", e);
        }
        // Entries collected before the failure are dropped, and the returned map is immutable.
        return Collections.emptyMap();
    }

    private Map<String, String> parseToMap() throws XmlPullParserException, IOException {
        Map<String, String> parsedParams = new HashMap<>();
        XmlPullParser xmlPullParser = createXmlParser();

        int eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String tag = xmlPullParser.getName();
            if (tag != null && eventType == XmlPullParser.START_TAG) {
                if (xmlPullParser.getAttributeCount() == 0) {
                    // Depth is saved before nextText moves the parser, so the check below can tell
                    // a child's start tag from the next sibling or the end of this element.
                    int depth = xmlPullParser.getDepth();
                    putNameWithText(parsedParams, xmlPullParser, tag);
                    // If the element had child elements, the parser stops on the first child's
                    // start tag, which is handled next without advancing past it.
                    if (xmlPullParser.getEventType() == XmlPullParser.START_TAG
                            && xmlPullParser.getDepth() > depth) {
                        eventType = XmlPullParser.START_TAG;
                        continue;
                    }
                } else {
                    putAllAttributes(parsedParams, xmlPullParser);
                }
            }
            // For a text-only element nextText leaves the parser on its end tag, so this steps
            // past it.
            eventType = xmlPullParser.next();
        }

        return parsedParams;
    }

    private XmlPullParser createXmlParser() throws XmlPullParserException {
        XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
        xmlPullParser.setInput(new InputStreamReader(inputStream));
        return xmlPullParser;
    }

    private void putNameWithText(Map<String, String> parsedParams, XmlPullParser xmlPullParser, String tag) {
        try {
            // nextText returns the text up to the matching end tag, or an empty string for an
            // element such as <a/>; if a child element follows instead, it throws, the warning is
            // logged and no entry is added for this tag.
            parsedParams.put(tag, xmlPullParser.nextText());
        } catch (XmlPullParserException xmlException) {
            LogUtil.log(Level.WARN, "Error in parsing tag without attributes XML.", xmlException);
        } catch (IOException ioException) {
            LogUtil.log(Level.WARN, "Error in parsing tag without attributes XML.", ioException);
        }
    }

    private void putAllAttributes(Map<String, String> parsedParams, XmlPullParser xmlPullParser) {
        // Attributes are keyed by name alone, so they share one key space with tag names:
        // <id>5</id> followed by <item id="7"/> leaves id mapped to 7.
        for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
            String tag = xmlPullParser.getAttributeName(i);
            String attribute = xmlPullParser.getAttributeValue(i);
            parsedParams.put(tag, attribute);
        }
    }

    @Override
    public String toString() {
        return "XmlTypeParser{" +
                "inputStream=" + inputStream +
                '}';
    }
}

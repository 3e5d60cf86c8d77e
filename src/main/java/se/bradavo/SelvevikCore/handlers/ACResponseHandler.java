/*
 * Pulls the text of the image_id element out of a SAX parse of a response. getImageId returns that
 * text, or null if no such element was seen.
 */
package se.bradavo.SelvevikCore.handlers;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * For getting the image id from a response
 */
public class ACResponseHandler extends DefaultHandler {

	String image_id;
	StringBuffer stringBuffer;
	
	public void startDocument() {}
	public void endDocument() {}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		if (localName.equals("image_id")) {
			stringBuffer = new StringBuffer();
		}
	}

	public void endElement(String namespaceURI, String localName, String qName) {
		if (localName.equals("image_id")) {
			image_id = stringBuffer.toString();
		}
	}

	public void characters(char[] ch, int start, int length) {
		// The buffer exists only once an image_id tag has opened, so any text before that is
		// dropped.
		if(stringBuffer != null) {
			stringBuffer.append(ch, start, length);
		}
	}

	public String getImageId() {
		return image_id;
	}

}

/*
 * Builds an ACVersionDataSet from a SAX parse of a version element. It stores the text of the app
 * child as a string and the text of the specification child as an integer. getParsedData returns
 * the set after parsing.
 */
package se.bradavo.SelvevikCore.handlers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import se.bradavo.SelvevikCore.datasets.ACVersionDataSet;

public class ACVersionHandler extends DefaultHandler {

	private ACVersionDataSet acVersionDataSet;
	private StringBuffer stringBuffer;
	int level = 0;
	
	public void startDocument() throws SAXException {
		acVersionDataSet = new ACVersionDataSet();
	}

	public void endDocument() throws SAXException {
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Resetting on each start tag means only the text of the element that just closed is in
		// the buffer when app or specification ends.
		stringBuffer = new StringBuffer();
		if (localName.equals("version")) {
			level = 1;
		}
		else if (localName.equals("app")) {
			level = 2;
		}
		else if (localName.equals("specification")) {
			level = 2;
		}
	}

	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (localName.equals("version")) {
			level = 0;
		}
		else if (localName.equals("app")) {
			level = 1;
		}
		else if (localName.equals("specification")) {
			level = 1;
		}
		
		if (localName.equals("app")) {
			acVersionDataSet.setApp(stringBuffer.toString());
		}
		else if (localName.equals("specification")) {
			// Integer.valueOf throws NumberFormatException for empty or non-numeric text, and also
			// when the number has surrounding whitespace. That exception propagates out of the
			// parse.
			acVersionDataSet.setSpecification(Integer.valueOf(stringBuffer.toString()));			
		}
	}

	public void characters(char[] ch, int start, int length) {
		stringBuffer.append(ch, start, length);
	}
	
	public ACVersionDataSet getParsedData() {
		return acVersionDataSet;
	}
	
}

/*
 * Builds an ACAdsDataSet from a SAX parse of an ad listing. startDocument creates the data set and
 * startElement opens a fresh text buffer, plus a new ACAd for each ad inside the ads element.
 * characters fills the buffer, and endElement copies the buffered text of leaf elements into the
 * current ad or into the data set's totals. The level field (0 outside, 1 inside list, 2 inside
 * ads) decides when ad tags count. The result is read with getParsedACAdsDataSet once the parse
 * ends.
 */
package se.bradavo.SelvevikCore.handlers;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import se.bradavo.SelvevikCore.datasets.ACAd;
import se.bradavo.SelvevikCore.datasets.ACAdsDataSet;
import se.bradavo.SelvevikCore.datasets.ACListAd;

public class ACAdsHandler extends DefaultHandler {

	private ACAdsDataSet acAdsDataSet;
	private ArrayList<ACListAd> ads;
	private ACAd currentAd;
	private StringBuffer stringBuffer;
	/**
	 * Holds 0 before list, 1 inside list and 2 inside ads; an ad tag is only created or stored
	 * while this is 2.
	 */
	int level = 0;
	
	public void startDocument() throws SAXException {
		acAdsDataSet = new ACAdsDataSet();
	}

	public void endDocument() throws SAXException {
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Every start tag resets the buffer, so at an end tag it holds only the text since the
		// latest start tag. Values are therefore read only from leaf elements.
		stringBuffer = new StringBuffer();
		if (localName.equals("list")) {
			level = 1;
		}
		else if (localName.equals("ads")) {
			level = 2;
			ads = new ArrayList<ACListAd>();
		}

		if (level == 2 && localName.equals("ad")) {
			currentAd = new ACAd();
		}
	}

	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (localName.equals("list")) {
			level = 0;
		}
		else if (localName.equals("ads")) {
			level = 1;
			// setAds receives the list when ads closes, after every ad in it has been added.
			acAdsDataSet.setAds(ads);
		}
		
		if (level == 2 && localName.equals("ad")) {
			ads.add(currentAd);
		}
		
		else if (localName.equals("total")) {
			acAdsDataSet.setTotal(stringBuffer.toString());
		}
		else if (localName.equals("company_ads")) {
			acAdsDataSet.setCompanyAds(stringBuffer.toString());
		}
		else if (localName.equals("private_ads")) {
			acAdsDataSet.setPrivateAds(stringBuffer.toString());			
		}
		
		else if (localName.equals("url")) {
		}
		else if (localName.equals("list_id")) {
			// Integer.valueOf throws NumberFormatException for empty or non-numeric text, and that
			// exception propagates out of the parse.
			currentAd.setListId(Integer.valueOf(stringBuffer.toString()));			
		}
		else if (localName.equals("list_time")) {
			currentAd.setListTime(stringBuffer.toString());			
		}
		else if (localName.equals("date")) {
			currentAd.setDate(stringBuffer.toString());			
		}
		else if (localName.equals("category")) {
		}
		else if (localName.equals("category_name")) {
			currentAd.setCategoryName(stringBuffer.toString());			
		}
		else if (localName.equals("subject")) {
			currentAd.setSubject(stringBuffer.toString());			
		}
		else if (localName.equals("company_ad")) {
			currentAd.setCompanyAd(stringBuffer.toString());			
		}
		else if (localName.equals("type")) {
		}
		else if (localName.equals("region")) {
		}
		else if (localName.equals("region_name")) {
			currentAd.setRegionName(stringBuffer.toString());
		}
		else if (localName.equals("price")) {
			currentAd.setPrice(stringBuffer.toString());			
		}
		else if (localName.equals("thumb")) {
			currentAd.setThumb(stringBuffer.toString());
			// For a thumb such as a/thumbs/b.jpg the large image becomes a/mob_images/b.jpg. Text
			// without "thumbs" leaves the large image unset.
			if (stringBuffer.toString().contains("thumbs")) {
				currentAd.setThumbLarge(stringBuffer.toString().replace("thumbs", "mob_images"));
			}
		}
		else if (localName.equals("logo")) {
			currentAd.setLogoUrl(stringBuffer.toString());
		}
		else if (localName.equals("mplus")) {
			currentAd.setMplus(stringBuffer.toString());			
		}
		else if (localName.equals("city")) {
		}
		else if (localName.equals("city_name")) {
		}
		else if (localName.equals("price_red_arrow")) {
		}
	}

	public void characters(char[] ch, int start, int length) {
		// SAX may split one text node over several calls, so chunks are appended rather than
		// assigned.
		stringBuffer.append(ch, start, length);
	}
	
	public ACAdsDataSet getParsedACAdsDataSet() {
		return acAdsDataSet;
	}
	
}

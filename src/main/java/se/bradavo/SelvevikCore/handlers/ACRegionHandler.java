/*
 * Builds an ACRegionsDataSet from a SAX parse of regions. Each region holds lists of cities and
 * municipalities, and each municipality holds subareas. The level field names the open list (1
 * regions, 2 cities, 3 municipalities, 4 subareas) and decides which current object an id, name or
 * url tag fills. Lists are created when their wrapper opens and attached to the owner when it
 * closes, so a region's cities and municipalities are set on currentRegion before the region is
 * added. getParsedData returns the set after parsing.
 */
package se.bradavo.SelvevikCore.handlers;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import se.bradavo.SelvevikCore.datasets.ACCity;
import se.bradavo.SelvevikCore.datasets.ACMunicipality;
import se.bradavo.SelvevikCore.datasets.ACRegion;
import se.bradavo.SelvevikCore.datasets.ACRegionsDataSet;
import se.bradavo.SelvevikCore.datasets.ACSubarea;

public class ACRegionHandler extends DefaultHandler {

	private ACRegionsDataSet acRegionsDataSet;
	private ArrayList<ACRegion> regions;
	private ArrayList<ACCity> cities;
	private ArrayList<ACMunicipality> municipalities;
	private ArrayList<ACSubarea> subareas;
	
	private ACRegion currentRegion;
	private ACCity currentCity;
	private ACMunicipality currentMunicipality;
	private ACSubarea currentSubarea;

	private StringBuffer stringBuffer;
	/**
	 * Closing a list returns this to the level of that list's owner: 1 after cities or
	 * municipalities, 3 after subareas.
	 */
	private int level = 0;
	
	public void startDocument() throws SAXException {
		acRegionsDataSet = new ACRegionsDataSet();
	}

	public void endDocument() throws SAXException {
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// The buffer is reset on each start tag, so only leaf elements carry usable text at their
		// end tag.
		stringBuffer = new StringBuffer();
		if (localName.equals("regions")) {
			level = 1;
			regions = new ArrayList<ACRegion>();
		}
		else if (localName.equals("cities")) {
			level = 2;
			cities = new ArrayList<ACCity>();
		}
		else if (localName.equals("municipalities")) {
			level = 3;
			municipalities = new ArrayList<ACMunicipality>();
		}
		else if (localName.equals("subareas")) {
			level = 4;
			subareas = new ArrayList<ACSubarea>();
		}

		// Each tag name is checked together with the level, so a region, city, municipality or
		// subarea only starts an object inside its own list.
		if (level == 1 && localName.equals("region")) {
			currentRegion = new ACRegion();
		}
		else if (level == 2 && localName.equals("city")) {
			currentCity = new ACCity();
		}
		else if (level == 3 && localName.equals("municipality")) {
			currentMunicipality = new ACMunicipality();
		}
		else if (level == 4 && localName.equals("subarea")) {
			currentSubarea = new ACSubarea();
		}

	}

	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (localName.equals("regions")) {
			level = 0;
			acRegionsDataSet.setRegions(regions);
		}
		else if (localName.equals("cities")) {
			level = 1;
			currentRegion.setCities(cities);
		}
		else if (localName.equals("municipalities")) {
			// Municipalities sit directly under a region, so closing their list returns to level 1
			// just as cities does.
			level = 1;
			currentRegion.setMunicipalities(municipalities);
		}
		else if (localName.equals("subareas")) {
			level = 3;
			currentMunicipality.setSubareas(subareas);
		}
		
		if (level == 1 && localName.equals("region")) {
			regions.add(currentRegion);
		}
		else if (level == 2 && localName.equals("city")) {
			cities.add(currentCity);
		}
		else if (level == 3 && localName.equals("municipality")) {
			municipalities.add(currentMunicipality);
		}
		else if (level == 4 && localName.equals("subarea")) {
			subareas.add(currentSubarea);
		}
		
		else if (localName.equals("url")) {
			// Only regions and cities take a url, so a url at level 3 or 4 falls through the
			// switch.
			switch(level) {
			case 1:
				currentRegion.setUrl(stringBuffer.toString());
				break;
			case 2:
				currentCity.setUrl(stringBuffer.toString());
				break;
			}
		}
		else if (localName.equals("id")) {
			// Inside a subarea (level 4) an id goes to currentSubarea. Once subareas closes, level
			// 3 sends a later id to currentMunicipality.
			switch(level) {
			case 1:
				currentRegion.setId(stringBuffer.toString());
				break;
			case 2:
				currentCity.setId(stringBuffer.toString());
				break;
			case 3:
				currentMunicipality.setId(stringBuffer.toString());
				break;
			case 4:
				currentSubarea.setId(stringBuffer.toString());
				break;
			}
		}
		else if (localName.equals("name")) {
			switch(level) {
			case 1:
				currentRegion.setName(stringBuffer.toString());				
				break;
			case 2:
				currentCity.setName(stringBuffer.toString());
				break;
			case 3:
				currentMunicipality.setName(stringBuffer.toString());
				break;
			case 4:
				currentSubarea.setName(stringBuffer.toString());
				break;
			}
		}
	}

	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one text node in pieces, hence the append.
		stringBuffer.append(ch, start, length);
	}
	
	public ACRegionsDataSet getParsedData() {
		return acRegionsDataSet;
	}
	
}

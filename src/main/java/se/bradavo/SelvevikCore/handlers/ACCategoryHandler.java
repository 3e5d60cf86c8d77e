/*
 * Builds an ACCategoriesDataSet from a SAX parse of a three-tier list: category groups, their
 * categories, and those categories' subcategories. The level field tracks the tier (1 catlist, 2
 * categories, 3 subcategories), so the shared category, id, name and parent tags reach the group,
 * category or subcategory that is open. Each list is created when its wrapper opens and is
 * attached to its owning object when the wrapper closes. getParsedData returns the finished set.
 */
package se.bradavo.SelvevikCore.handlers;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import se.bradavo.SelvevikCore.datasets.ACCategoriesDataSet;
import se.bradavo.SelvevikCore.datasets.ACCategory;
import se.bradavo.SelvevikCore.datasets.ACCategoryGroup;
import se.bradavo.SelvevikCore.datasets.ACSubcategory;

public class ACCategoryHandler extends DefaultHandler {

	private ACCategoriesDataSet acCategoriesDataSet;
	private ArrayList<ACCategoryGroup> categoryGroups;
	private ArrayList<ACCategory> categories;
	private ArrayList<ACSubcategory> subcategories;
	
	private ACCategoryGroup currentCategoryGroup;
	private ACCategory currentCategory;
	private ACSubcategory currentSubcategory;
	
	private StringBuffer stringBuffer;
	/**
	 * Holds the tier of the innermost open wrapper. endElement restores the outer tier before
	 * deciding which object a closing tag belongs to.
	 */
	int level = 0;
	
	public void startDocument() throws SAXException {
		acCategoriesDataSet = new ACCategoriesDataSet();
	}

	public void endDocument() throws SAXException {
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		stringBuffer = new StringBuffer();
		if (localName.equals("catlist")) {
			level = 1;
			categoryGroups = new ArrayList<ACCategoryGroup>();
		}
		else if (localName.equals("categories")) {
			level = 2;
			categories = new ArrayList<ACCategory>();
		}
		else if (localName.equals("subcategories")) {
			level = 3;
			subcategories = new ArrayList<ACSubcategory>();
		}

		// A category tag builds a category at tier 2 and a subcategory at tier 3, so the same tag
		// name is told apart only by level.
		if (level == 1 && localName.equals("category_group")) {
			currentCategoryGroup = new ACCategoryGroup();
		}
		else if (level == 2 && localName.equals("category")) {
			currentCategory = new ACCategory();
		}
		else if (level == 3 && localName.equals("category")) {
			currentSubcategory = new ACSubcategory();
		}
	}

	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (localName.equals("catlist")) {
			level = 0;
			acCategoriesDataSet.setCategoryGroups(categoryGroups);
		}
		else if (localName.equals("categories")) {
			level = 1;
			currentCategoryGroup.setCategories(categories);
		}
		else if (localName.equals("subcategories")) {
			// Closing subcategories drops level to 2 first. The parent category's own closing tag
			// that follows is then added to categories, not subcategories.
			level = 2;
			currentCategory.setSubcategories(subcategories);
		}
		
		if (level == 1 && localName.equals("category_group")) {
			categoryGroups.add(currentCategoryGroup);
		}
		else if (level == 2 && localName.equals("category")) {
			categories.add(currentCategory);
		}
		else if (level == 3 && localName.equals("category")) {
			subcategories.add(currentSubcategory);
		}
		
		else if (localName.equals("id")) {
			// An id closing inside a subcategory (level 3) goes to currentSubcategory. An id after
			// that category's subcategories list has closed is back at level 2 and goes to
			// currentCategory.
			switch(level) {
			case 1:
				currentCategoryGroup.setId(stringBuffer.toString());
				break;
			case 2:
				currentCategory.setId(stringBuffer.toString());
				break;
			case 3:
				currentSubcategory.setId(stringBuffer.toString());
				break;
			}
		}
		else if (localName.equals("name")) {
			switch(level) {
			case 1:
				currentCategoryGroup.setName(stringBuffer.toString());				
				break;
			case 2:
				currentCategory.setName(stringBuffer.toString());
				break;
			case 3:
				currentSubcategory.setName(stringBuffer.toString());
				break;
			}
		}
		else if (localName.equals("parent")) {
			// Groups take no parent, so a parent tag at level 1 falls through the switch.
			switch(level) {
			case 2:
				currentCategory.setParent(stringBuffer.toString());
				break;
			case 3:
				currentSubcategory.setParent(stringBuffer.toString());
				break;
			}
		}
	}

	public void characters(char[] ch, int start, int length) {
		// Text can arrive in several chunks per node, so each chunk is appended to the buffer
		// reset by the last start tag.
		stringBuffer.append(ch, start, length);
	}
	
	public ACCategoriesDataSet getParsedData() {
		return acCategoriesDataSet;
	}
	
}

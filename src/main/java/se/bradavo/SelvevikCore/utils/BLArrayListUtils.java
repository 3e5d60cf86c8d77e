/*
 * Makes new ArrayLists holding the same category group or region objects as the given list. Adding
 * to or removing from the copy leaves the source list untouched, while changes made to an element
 * show in both lists.
 */
package se.bradavo.SelvevikCore.utils;

import java.util.ArrayList;
import java.util.Iterator;

import se.bradavo.SelvevikCore.datasets.ACCategoryGroup;
import se.bradavo.SelvevikCore.datasets.ACRegion;

public class BLArrayListUtils 
{

	/**
	 * A null list throws NullPointerException when its iterator is requested.
	 */
	public static ArrayList<ACCategoryGroup> copyCategoryGroupArrayList(ArrayList<ACCategoryGroup> categoryGroupArrayList)
	{
		// Copy Children
		ArrayList<ACCategoryGroup> copiedArrayList = new ArrayList<ACCategoryGroup>();
		for (Iterator<ACCategoryGroup> iterator = categoryGroupArrayList.iterator(); iterator.hasNext();) 
		{
			ACCategoryGroup object = iterator.next();
			copiedArrayList.add(object);
		}
		return copiedArrayList;
	}
	
	public static ArrayList<ACRegion> copyRegionList(ArrayList<ACRegion> regionarrayList) 
	{
		// Copy Children
		ArrayList<ACRegion> copiedArrayList = new ArrayList<ACRegion>();
		for (Iterator<ACRegion> iterator = regionarrayList.iterator(); iterator.hasNext();) 
		{
			ACRegion object = iterator.next();
			copiedArrayList.add(object);
		}
		return copiedArrayList;
	}
}

/*
 * Holds a list of ACCategoryGroup that starts empty. The setter replaces the list object, and the
 * getter returns it without copying.
 */
package se.bradavo.SelvevikCore.datasets;

import java.util.ArrayList;

public class ACCategoriesDataSet {
    private ArrayList<ACCategoryGroup> categoryGroups = new ArrayList<ACCategoryGroup>();
    
    public ACCategoriesDataSet() {

    }

    public void setCategoryGroups(ArrayList<ACCategoryGroup> categoryGroups) {
        this.categoryGroups = categoryGroups;
    }
    public ArrayList<ACCategoryGroup> getCategoryGroups() {
        return categoryGroups;
    }
}

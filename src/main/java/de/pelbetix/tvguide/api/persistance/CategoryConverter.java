/*
 * Maps a Category to its constant name and back for a text column. Null maps to null, and an
 * unknown name makes valueOf throw.
 */
package de.pelbetix.tvguide.api.persistance;

import de.pelbetix.tvguide.api.model.Category;

public class CategoryConverter {

    public Category toCategory(String category) {
        return category == null ? null : Category.valueOf(category);
    }

    public String fromCategory(Category category) {
        return category == null ? null : category.toString();
    }
}

package com.bravolor.fat.country;

import java.util.Locale;

/**
 * Gives a country its index letter from its sort key.
 */
public class GetCountryNameSort {

    /**
     * The key's first letter in upper case, "#" when it starts with no letter A-Z, null when
     * there is no key.
     */
    public String getSortLetterBySortKey(String sortKey) {
        if (sortKey == null || sortKey.trim().isEmpty()) {
            return null;
        }
        String letter = sortKey.trim().substring(0, 1).toUpperCase(Locale.ENGLISH);
        return letter.matches("[A-Z]") ? letter : "#";
    }
}

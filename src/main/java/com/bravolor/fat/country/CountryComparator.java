package com.bravolor.fat.country;

import java.util.Comparator;

/**
 * Sorts countries by index letter, "#" (and no letter) last, then by the spelling of the name.
 */
public class CountryComparator implements Comparator<CountrySortModel> {

    @Override
    public int compare(CountrySortModel o1, CountrySortModel o2) {
        boolean other1 = o1.sortLetters == null || "#".equals(o1.sortLetters);
        boolean other2 = o2.sortLetters == null || "#".equals(o2.sortLetters);
        if (other1 != other2) {
            return other1 ? 1 : -1;
        }
        if (!other1 && !o1.sortLetters.equals(o2.sortLetters)) {
            return o1.sortLetters.compareTo(o2.sortLetters);
        }
        return o1.countrySortKey.compareToIgnoreCase(o2.countrySortKey);
    }
}

package com.bravolor.fat.country;

/**
 * One row of the country list: name, dialling code ("+86"), the name's spelling used to sort it
 * and the index letter of its section.
 */
public class CountrySortModel {

    public String countryName;
    public String countryNumber;
    public String countrySortKey;
    public String sortLetters;

    public CountrySortModel(String countryName, String countryNumber, String countrySortKey) {
        this.countryName = countryName;
        this.countryNumber = countryNumber;
        this.countrySortKey = countrySortKey;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryNumber() {
        return countryNumber;
    }
}

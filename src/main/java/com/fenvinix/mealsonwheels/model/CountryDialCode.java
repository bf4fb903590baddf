package com.fenvinix.mealsonwheels.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A country and its telephone dial code (for example "United States/Canada", "+1"), as picked on
 * the sign-in screen.
 */
public class CountryDialCode {
    private String countryName;
    private String dialCode;

    public CountryDialCode(String countryName, String dialCode) {
        this.countryName = countryName;
        this.dialCode = dialCode;
    }

    /**
     * The dial codes the sign-in screen offers; the first one is the default choice.
     */
    public static List<CountryDialCode> getDefaultCodes() {
        // A new list is built on each call, so a caller may change it without affecting others.
        // Index 0 is the default choice, so order matters.
        List<CountryDialCode> codes = new ArrayList<>();
        codes.add(new CountryDialCode("United States/Canada", "+1"));
        codes.add(new CountryDialCode("Mexico", "+52"));
        codes.add(new CountryDialCode("United Kingdom", "+44"));
        codes.add(new CountryDialCode("Ireland", "+353"));
        codes.add(new CountryDialCode("Australia", "+61"));
        codes.add(new CountryDialCode("New Zealand", "+64"));
        return codes;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getDialCode() {
        return dialCode;
    }

    /**
     * The row text of the dial code list, for example "United Kingdom (+44)".
     */
    public String getDisplay() {
        return countryName + " (" + dialCode + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CountryDialCode that = (CountryDialCode) o;

        // Both fields are compared null-safely. hashCode combines the same two fields as 31 *
        // hash(countryName) + hash(dialCode), so equal entries hash alike.
        if (countryName != null ? !countryName.equals(that.countryName) : that.countryName != null)
            return false;
        return dialCode != null ? dialCode.equals(that.dialCode) : that.dialCode == null;
    }

    @Override
    public int hashCode() {
        int result = countryName != null ? countryName.hashCode() : 0;
        result = 31 * result + (dialCode != null ? dialCode.hashCode() : 0);
        return result;
    }
}

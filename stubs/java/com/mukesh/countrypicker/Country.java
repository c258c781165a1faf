// Stand-in for the CountryPicker library's Country (the library is not served by any registry here): the world's countries from java.util.Locale, dial codes from libphonenumber.
package com.mukesh.countrypicker;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One country: its English name, ISO 3166 code, international dial code and flag. The list holds
 * every ISO country that java.util.Locale knows, sorted by name. The flag is one placeholder
 * drawable for all countries.
 */
public class Country {

    private static List<Country> countries;

    final String name;
    final String code;
    final String dialCode;

    private Country(String name, String code, String dialCode) {
        this.name = name;
        this.code = code;
        this.dialCode = dialCode;
    }

    /** The country with this English name (case and surrounding spaces aside), or null when none has it. */
    public static Country getCountryByName(String countryName) {
        if (countryName == null) {
            return null;
        }
        String wanted = countryName.trim();
        for (Country country : allCountries()) {
            if (country.name.equalsIgnoreCase(wanted)) {
                return country;
            }
        }
        return null;
    }

    /** The flag's drawable resource id. */
    public int getFlag() {
        return R.drawable.country_flag_placeholder;
    }

    /** Every country, sorted by English name; built once. */
    static synchronized List<Country> allCountries() {
        if (countries == null) {
            Map<String, Integer> dialCodes = dialCodesByRegion();
            List<Country> list = new ArrayList<Country>();
            for (String code : Locale.getISOCountries()) {
                String name = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
                if (name == null || name.length() == 0 || name.equals(code)) {
                    continue;
                }
                Integer dial = dialCodes.get(code);
                list.add(new Country(name, code, dial == null ? "" : "+" + dial));
            }
            final Collator collator = Collator.getInstance(Locale.ENGLISH);
            Collections.sort(list, new Comparator<Country>() {
                @Override
                public int compare(Country a, Country b) {
                    return collator.compare(a.name, b.name);
                }
            });
            countries = Collections.unmodifiableList(list);
        }
        return countries;
    }

    /** ISO region code to calling code, read from libphonenumber's own table. */
    private static Map<String, Integer> dialCodesByRegion() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        Map<String, Integer> byRegion = new HashMap<String, Integer>();
        for (Integer callingCode : util.getSupportedCallingCodes()) {
            for (String region : util.getRegionCodesForCountryCode(callingCode)) {
                byRegion.put(region, callingCode);
            }
        }
        return byRegion;
    }
}

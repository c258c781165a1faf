// Stand-in for the CountryPicker library's listener (the library is not served by any registry here).
package com.mukesh.countrypicker;

public interface CountryPickerListener {

    /** Called with the picked country: English name, ISO code, dial code ("+84", or "" when it has none) and flag drawable. */
    void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
}

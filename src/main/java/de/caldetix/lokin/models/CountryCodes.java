/*
 * Maps two-letter lowercase codes to German country names, with one static lookup from a code
 * string to its name.
 */
package de.caldetix.lokin.models;

public enum CountryCodes {

        hr("Kroatien"),
        sk("Slowakei"),
        it("Italien"),
        hu("Ungarn"),
        at("Österreich"),
        cz("Tschechische Republik"),
        lu("Luxemburg"),
        by("Weißrussland"),
        si("Slowenien"),
        de("Deutschland"),
        dk("Dänemark"),
        an("Niederlande"),
        pl("Polen"),
        fr("Frankreich"),
        ch("Schweiz"),
        ru("Russland"),
        be("Belgien");

    private String mCountry;

    CountryCodes(String country) {
        mCountry = country;
    }

    /**
     * Scans every constant and compares its name() with the code, case-sensitively: "de" returns
     * "Deutschland", while "DE", an unknown code or null returns null.
     */
    public static String getCountyStringByCode(String code) {
        for (CountryCodes c : CountryCodes.values()) {
            if (c.name().equals(code)) {
                return c.mCountry;
            }
        }
        return null;
    }
}

package ph.privivex.nce.more.minimize;

/**
 * A country that can have its own abroad rules: its name, ISO code and dialling prefix, and
 * whether it is the one picked in a list. countryCode, countryIso and code all hold the ISO code,
 * which is what the exceptions table and the server key a country by.
 */
public class CountryExceptionModel {

    public int id;
    public String name;
    public String countryCode;
    public String countryIso;
    public String code;
    public String prefix;
    public boolean selected;

    /**
     * A country of the resource lists: name, ISO code and dialling prefix.
     */
    public CountryExceptionModel(String name, String countryCode, String prefix) {
        this(-1, name, countryCode, prefix);
    }

    /**
     * A row of the exceptions table: its id, name, ISO code and numeric code.
     */
    public CountryExceptionModel(int id, String name, String countryIso, String prefix) {
        this.id = id;
        this.name = name;
        this.countryCode = countryIso;
        this.countryIso = countryIso;
        this.code = countryIso;
        this.prefix = prefix;
    }

    @Override
    public String toString() {
        return name;
    }
}

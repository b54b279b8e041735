package ph.privivex.nce.model;

/**
 * The parts of a contact's name, as a shared contact card carries them.
 */
public class Name {

    public String prefix;
    public String firstName;
    public String middleName;
    public String lastName;
    public String suffix;
    public String displayName;

    public Name(String prefix, String firstName, String middleName, String lastName, String suffix,
                String displayName) {
        this.prefix = prefix;
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.suffix = suffix;
        this.displayName = displayName;
    }
}

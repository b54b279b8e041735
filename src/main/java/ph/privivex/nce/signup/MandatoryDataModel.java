package ph.privivex.nce.signup;

/**
 * The profile a new user fills in at sign-up (and edits later in My Info), sent to the server as
 * the mandatory data. Callers fill the names, the e-mail and the country; the seven values
 * between e-mail and country are passed on as given (the callers leave them empty).
 */
public class MandatoryDataModel {

    public String firstName;
    public String lastName;
    public String email;
    public String[] otherData;
    public String country;

    public MandatoryDataModel(String firstName, String lastName, String email, String other1, String other2,
                              String other3, String other4, String other5, String other6, String other7,
                              String country) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.otherData = new String[]{other1, other2, other3, other4, other5, other6, other7};
        this.country = country;
    }
}

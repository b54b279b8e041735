package ph.privivex.nce.contacts;

/**
 * What an app user published about a number: whether the number belongs to an app user, the
 * presence, the mood message and photo, and the app number. A null field was not told.
 */
public class MoodModel {

    public String number;
    public Boolean appUser;
    public boolean newSignUp;
    public String appNumber;
    public Integer presence;
    public String message;
    public String photo;

    public MoodModel() {
    }

    public MoodModel(String number) {
        this.number = number;
    }
}

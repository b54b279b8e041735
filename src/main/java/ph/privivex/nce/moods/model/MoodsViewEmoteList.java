/*
 * Holds a single entry despite the class name: an id, a user string, a first and last name, a
 * photo URL and an emote type string, each read by Gson from its snake_case key.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsViewEmoteList {

    @SerializedName("id")
    private String id;
    @SerializedName("user")
    private String user;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("photo_url")
    private String photoUrl;
    /**
     * emote_type is kept as free text, and nothing here limits it to a fixed set of values.
     */
    @SerializedName("emote_type")
    private String emoteType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getEmoteType() {
        return emoteType;
    }

    public void setEmoteType(String emoteType) {
        this.emoteType = emoteType;
    }

    @Override
    public String toString() {
        // Prints with the annotated keys, so the output uses first_name, last_name, photo_url and
        // emote_type rather than the Java names.
        return new Gson().toJson(this);
    }
}

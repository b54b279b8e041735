/*
 * Names one followed user who gave an emote: the user value with first and last name, read from
 * JSON. MoodsActivityModel holds a list of these under followee_emote.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsFolloweeEmoteModel {

    /**
     * Unlike MoodsGroupMember, which also reads photo_url, this type has only these three keys.
     */
    @SerializedName("user")
    private String user;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;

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

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

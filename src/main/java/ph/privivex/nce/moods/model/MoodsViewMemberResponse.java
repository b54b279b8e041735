/*
 * Carries a member-listing reply: a status, an error text and two separate lists of
 * MoodsGroupMember under the keys admins and members.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MoodsViewMemberResponse {

    @SerializedName("status")
    private int status;
    @SerializedName("error")
    private String error;
    /**
     * The two lists are filled independently. Nothing here checks whether a member appears in
     * both, and either list stays null when its key is absent.
     */
    @SerializedName("admins")
    private List<MoodsGroupMember> admins;
    @SerializedName("members")
    private List<MoodsGroupMember> members;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public List<MoodsGroupMember> getAdmins() {
        return admins;
    }

    public void setAdmins(List<MoodsGroupMember> admins) {
        this.admins = admins;
    }

    public List<MoodsGroupMember> getMembers() {
        return members;
    }

    public void setMembers(List<MoodsGroupMember> members) {
        this.members = members;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

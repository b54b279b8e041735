/*
 * Reads the reply to an emote request: status and error, a total under emote_count, the counts for
 * each emote in emoteList, and a list of MoodsViewEmoteList entries under emotes.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MoodsEmoteResponse {

    @SerializedName("status")
    private int status;
    @SerializedName("error")
    private String error;
    /**
     * This is read on its own. Nothing here ties it to the five counts in emoteList, so counts of
     * 2,0,1,0,0 say nothing about what emote_count holds.
     */
    @SerializedName("emote_count")
    private int emoteCount;
    @SerializedName("emote_list")
    private MoodsEmoteListModel emoteList;
    /**
     * A missing emotes key leaves the list null, not empty, so check it before iterating.
     */
    @SerializedName("emotes")
    private List<MoodsViewEmoteList> emotes;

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

    public int getEmoteCount() {
        return emoteCount;
    }

    public void setEmoteCount(int emoteCount) {
        this.emoteCount = emoteCount;
    }

    public MoodsEmoteListModel getEmoteList() {
        return emoteList;
    }

    public void setEmoteList(MoodsEmoteListModel emoteList) {
        this.emoteList = emoteList;
    }

    public List<MoodsViewEmoteList> getEmotes() {
        return emotes;
    }

    public void setEmotes(List<MoodsViewEmoteList> emotes) {
        this.emotes = emotes;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

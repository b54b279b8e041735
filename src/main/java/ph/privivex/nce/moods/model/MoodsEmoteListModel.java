/*
 * Reads a count for each of five emotes from the JSON keys "1" to "5" and offers them read-only
 * through get1 to get5.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsEmoteListModel {

    /**
     * A key missing from the JSON leaves its count at 0.
     */
    @SerializedName("1")
    private int one;
    @SerializedName("2")
    private int two;
    @SerializedName("3")
    private int three;
    @SerializedName("4")
    private int four;
    @SerializedName("5")
    private int five;

    public int get1() {
        return one;
    }

    public int get2() {
        return two;
    }

    public int get3() {
        return three;
    }

    public int get4() {
        return four;
    }

    public int get5() {
        return five;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

/*
 * Describes one media item by five values read from the JSON keys ct, fid, tfid, zw and zh, and
 * can be passed between Android components as a Parcelable. The Parcel constructor reads the
 * values in exactly the order writeToParcel writes them. Android uses CREATOR to rebuild instances
 * from a Parcel.
 */
package ph.privivex.nce.moods.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsMediaModel implements Parcelable {

    @SerializedName("ct")
    private String ct;
    @SerializedName("fid")
    private String fid;
    @SerializedName("tfid")
    private String tfid;
    @SerializedName("zw")
    private int zw;
    @SerializedName("zh")
    private int zh;

    public MoodsMediaModel() {
    }

    /**
     * Sets only fid and ct, so tfid stays null and zw and zh stay 0.
     */
    public MoodsMediaModel(String fid, String ct) {
        this.fid = fid;
        this.ct = ct;
    }

    /**
     * Reads three strings and then two ints in the same order writeToParcel writes them; changing
     * the order in one method but not the other would put values into the wrong fields.
     */
    protected MoodsMediaModel(Parcel in) {
        ct = in.readString();
        fid = in.readString();
        tfid = in.readString();
        zw = in.readInt();
        zh = in.readInt();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ct);
        dest.writeString(fid);
        dest.writeString(tfid);
        dest.writeInt(zw);
        dest.writeInt(zh);
    }

    /**
     * Android finds this public static field by its name when unparcelling, so the name and
     * modifiers must stay as they are.
     */
    public static final Creator<MoodsMediaModel> CREATOR = new Creator<MoodsMediaModel>() {
        @Override
        public MoodsMediaModel createFromParcel(Parcel in) {
            return new MoodsMediaModel(in);
        }

        @Override
        public MoodsMediaModel[] newArray(int size) {
            return new MoodsMediaModel[size];
        }
    };

    public String getCt() {
        return ct;
    }

    public void setCt(String ct) {
        this.ct = ct;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getTfid() {
        return tfid;
    }

    public void setTfid(String tfid) {
        this.tfid = tfid;
    }

    public int getZw() {
        return zw;
    }

    public void setZw(int zw) {
        this.zw = zw;
    }

    public int getZh() {
        return zh;
    }

    public void setZh(int zh) {
        this.zh = zh;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

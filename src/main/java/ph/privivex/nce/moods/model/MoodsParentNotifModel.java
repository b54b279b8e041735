/*
 * Ties a title to a notification block and a group record, which Gson reads from the keys title,
 * notification and group.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsParentNotifModel {

    @SerializedName("title")
    private String title;
    @SerializedName("notification")
    private MoodsNotificationModel notification;
    /**
     * Only this field's Java name differs from its key, and its accessors are named after the
     * field.
     */
    @SerializedName("group")
    private MoodsGroupModel moodsGroupModel;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public MoodsNotificationModel getNotification() {
        return notification;
    }

    public void setNotification(MoodsNotificationModel notification) {
        this.notification = notification;
    }

    public MoodsGroupModel getMoodsGroupModel() {
        return moodsGroupModel;
    }

    public void setMoodsGroupModel(MoodsGroupModel moodsGroupModel) {
        this.moodsGroupModel = moodsGroupModel;
    }

    @Override
    public String toString() {
        // Prints the nested notification and group inline, using their own annotated keys.
        return new Gson().toJson(this);
    }
}

/*
 * Describes one group: its id, title, description and photo URL, plus the group's post nested
 * under the key post as a full MoodsPostModel. Group events carry this model, and
 * MoodsGroupPostEventResultModel takes the post out of it.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsGroupModel {

    @SerializedName("id")
    private String id;
    @SerializedName("title")
    private String title;
    @SerializedName("description")
    private String description;
    @SerializedName("photo_url")
    private String photoUrl;
    /**
     * This is null when the JSON has no post key. MoodsGroupPostEventResultModel checks only for a
     * null group, so a null post passes straight through it.
     */
    @SerializedName("post")
    private MoodsPostModel post;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public MoodsPostModel getPost() {
        return post;
    }

    public void setPost(MoodsPostModel post) {
        this.post = post;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

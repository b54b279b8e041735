/*
 * Holds page details as Gson reads them: a url, a final_url, a URL under cannonical_url, a title,
 * a description and a list of image strings.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MoodsSourceContentModel {

    @SerializedName("url")
    private String url;
    @SerializedName("final_url")
    private String finalUrl;
    /**
     * The key is spelled cannonical_url and must match the incoming JSON exactly, so changing the
     * spelling here alone would leave the field null.
     */
    @SerializedName("cannonical_url")
    private String cannonicalUrl;
    @SerializedName("title")
    private String title;
    @SerializedName("description")
    private String description;
    /**
     * images stays null when the key is absent, while an empty JSON array gives an empty list.
     */
    @SerializedName("images")
    private List<String> images;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFinalUrl() {
        return finalUrl;
    }

    public void setFinalUrl(String finalUrl) {
        this.finalUrl = finalUrl;
    }

    public String getCannonicalUrl() {
        return cannonicalUrl;
    }

    public void setCannonicalUrl(String cannonicalUrl) {
        this.cannonicalUrl = cannonicalUrl;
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

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

package ehorizon.com.data.database.entity.response;

/**
 * One image found by the image search: its address and its code.
 */
public class StickerSearchEntity {

    public String imageUrl;
    public String code;

    public StickerSearchEntity() {
    }

    public StickerSearchEntity(String imageUrl, String code) {
        this.imageUrl = imageUrl;
        this.code = code;
    }

    @Override
    public String toString() {
        return "StickerSearchEntity{imageUrl='" + imageUrl + "', code='" + code + "'}";
    }
}

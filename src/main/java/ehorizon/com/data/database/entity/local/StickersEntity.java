package ehorizon.com.data.database.entity.local;

/**
 * A sticker of a sticker group: its name and code, the address of its image on the sticker store
 * and, once downloaded, the image's local path.
 */
public class StickersEntity {

    public String name;
    public String code;
    public String groupName;
    public String imageUrl;
    public String url;
    public String imagePath;
    public String localPath;
    public String stickerPath;
    public int isNew;

    public StickersEntity() {
    }

    public StickersEntity(String name, String code, String groupName, String imageUrl) {
        this.name = name;
        this.code = code;
        this.groupName = groupName;
        this.imageUrl = imageUrl;
        this.url = imageUrl;
    }

    @Override
    public String toString() {
        return "StickersEntity{name='" + name + "', code='" + code + "', groupName='" + groupName + "', imageUrl='"
                + imageUrl + "', localPath='" + localPath + "'}";
    }
}

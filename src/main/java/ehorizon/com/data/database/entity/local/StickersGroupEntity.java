package ehorizon.com.data.database.entity.local;

/**
 * A sticker group: its name, its place among the groups, and how many of its stickers are new.
 */
public class StickersGroupEntity {

    public String name;
    public int order;
    public int newCount;

    public StickersGroupEntity() {
    }

    public StickersGroupEntity(String name, int order, int newCount) {
        this.name = name;
        this.order = order;
        this.newCount = newCount;
    }

    @Override
    public String toString() {
        return "StickersGroupEntity{name='" + name + "', order=" + order + ", newCount=" + newCount + "}";
    }
}

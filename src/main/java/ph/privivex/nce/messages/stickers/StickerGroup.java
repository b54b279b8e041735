/*
 * Lists the sticker groups with their display names. Declaration order sets the tab order in
 * StickerDialog and the sticker order in StickerDialog_, and name() serves as the tab tag.
 */
package ph.privivex.nce.messages.stickers;

public enum StickerGroup {

    CHAI("Voopee Chai"),
    STICKOJI("Stickoji"),
    PIGSA("Voopee Pigsa");

    private final String description;


    private StickerGroup(String description) {
        this.description = description;
    }

    public final String getDescription() {
        return this.description;
    }
}

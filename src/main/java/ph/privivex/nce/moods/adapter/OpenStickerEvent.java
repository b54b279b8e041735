package ph.privivex.nce.moods.adapter;

/**
 * The sticker of the post being written was tapped: the sticker picker opens to change it.
 */
public class OpenStickerEvent {
}

package ph.privivex.nce.moods.adapter;

/**
 * The remove button of the sticker of the post being written was tapped.
 */
public class RemoveStickerEvent {
}

package ph.privivex.nce.background.presence;

/**
 * The page of the initial presence SUBSCRIBE that is being sent.
 */
public class SubscribeTransaction {

    public final SubscribeMessage message;

    public SubscribeTransaction(SubscribeMessage message) {
        this.message = message;
    }
}

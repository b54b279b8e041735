package ph.privivex.nce.topup;

/**
 * A card top-up request sent to the server (as JSON) with the CARD_TOP_UP function: who pays
 * (name, email, number), how much ("50.00"), and the card service and saved card chosen.
 */
public class CardDetails {

    public String name;
    public String email;
    public String msisdn;
    public String amount;
    public String customerId;
    public String reference;
    public int cardType;
    public int cardOption;
    public int mode;

    public CardDetails() {
    }
}

/*
 * MessageAlertDialog builds one from the intent extras of the same names; type is 0 when that
 * extra is absent.
 */
package ph.privivex.nce.background;

/**
 * One unread message shown in the new-message pop-up.
 */
public class UnreadMessage {

    public String address;
    public String name;
    public String date;
    public String body;
    public int type;

    public UnreadMessage(String address, String name, String date, String body, int type) {
        this.address = address;
        this.name = name;
        this.date = date;
        this.body = body;
        this.type = type;
    }
}

package ph.privivex.nce.contacts.adapters;

/**
 * The contact the contacts page acts on.
 */
public class NceContactImpl {

    public NceContactImpl() {
    }
}

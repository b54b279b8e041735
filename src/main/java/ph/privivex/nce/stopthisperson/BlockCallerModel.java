package ph.privivex.nce.stopthisperson;

/**
 * A block request sent to the server (as JSON) with the BLOCK_CALLER function: status 1 blocks,
 * 0 keeps the number listed but lets it through, -1 removes it; number is one number or several,
 * each followed by ";".
 */
public class BlockCallerModel {

    public int status;
    public String number;

    public BlockCallerModel(int status, String number) {
        this.status = status;
        this.number = number;
    }
}

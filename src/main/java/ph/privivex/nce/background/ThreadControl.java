package ph.privivex.nce.background;

/**
 * The thread control NCEUpdateConnections creates with each connection check. The checks call
 * none of its members, so it holds nothing.
 */
public class ThreadControl {
}

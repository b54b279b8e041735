/*
 * View interface with no methods, so implementing it adds no obligations.
 */
package ph.privivex.nce.moods.contract;

public interface MoodsGroupSettingsContract {

    interface View {
    }
}

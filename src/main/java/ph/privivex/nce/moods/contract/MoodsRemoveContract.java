/*
 * View callbacks for a removal, whose success result is typed only as Object.
 */
package ph.privivex.nce.moods.contract;

public interface MoodsRemoveContract {

    interface View {

        void onRemoveSuccess(Object removeResponse);

        void showRemovingDialog();

        void onRemoveFailed();
    }
}

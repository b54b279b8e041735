/*
 * Sends one credit transfer to the server on a background thread and reports the outcome through
 * the TransferView that created it. It builds a JSON body with the recipient, the sender, the
 * amount and a cookie, and posts it with 30-second connect and read timeouts. An HTTP 200 reply is
 * decoded, and its FICS.BODY1 object decides the result. On success the balance, limit and history
 * are updated and a dialog is shown. It shares TransferView's static progress dialog and timeout
 * timer: it cancels the timer and closes the dialog once a reply parses. When nothing parses, the
 * timer started by TransferView.startTransfer reports the failure instead.
 */
package ph.privivex.nce.more;

import android.text.TextUtils;

import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import ph.privivex.nce.Utils;
import ph.privivex.nce.database.TransferHistoryTable;

import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

/** Transfer network task */
class TransferNetworkTask implements Runnable {
    /**
     * Source of the recipient number and amount, and the target of showResultDialog once the
     * result is known.
     */
    final TransferView transferView;

    TransferNetworkTask(TransferView transferView) {
        this.transferView = transferView;
    }

    @Override
    public void run() {
        DefaultHttpClient httpClient = null;
        String responseStr = null;
        HttpResponse responseOb;
        try {
            // Request shape:
            // {"x-function":"INAPPBT","FICS":{"TO_USER","FROM_USER","BODY1","COOKIE"}}, with both
            // numbers passed through StringUtils.normalizeNumber.
            JSONObject mainObj = new JSONObject();
            JSONObject ficsObj = new JSONObject();
            mainObj.put("x-function", "INAPPBT");
            ficsObj.put("TO_USER", StringUtils.normalizeNumber(transferView.recipientNumber));
            ficsObj.put("FROM_USER", StringUtils.normalizeNumber(Common.getInstance().getUserNumber()));
            // The amount is sent as Java's double text, so 12.5 becomes "12.5" and 10 becomes
            // "10.0".
            ficsObj.put("BODY1", String.valueOf(transferView.amount));
            ficsObj.put("COOKIE", SettingsProvider.COOKIE_VALUE);
            mainObj.put("FICS", ficsObj);
            HttpParams httpRequestParameters = new BasicHttpParams();

            // Set the Timeout in milliSeconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            HttpConnectionParams.setConnectionTimeout(httpRequestParameters, 30 * 1000);
            // The read timeout also applies per socket read, so a stalled reply fails after 30 s,
            // which is later than TransferView's 20-second timer.
            HttpConnectionParams.setSoTimeout(httpRequestParameters, 30 * 1000);
            httpClient = new DefaultHttpClient(httpRequestParameters);
            // The body is posted to the URL held in SettingsProvider.GET_TRANSFER_LIMIT.
            HttpPost httpRequest = new HttpPost(SettingsProvider.GET_TRANSFER_LIMIT);
            StringEntity inputEntity = new StringEntity(mainObj.toString());
            httpRequest.setEntity(inputEntity);
            responseOb = httpClient.execute(httpRequest);
            // The body is read before the status check, so the entity is consumed on every status
            // code.
            responseStr = EntityUtils.toString(responseOb.getEntity());
            // Any non-200 status does nothing here, which leaves the failure dialog to the timer.
            if (responseOb.getStatusLine().getStatusCode() == 200) {
                responseStr = StringUtils.decodeResponse(responseStr);
                try {
                    // The reply is decoded first and must hold FICS.BODY1 as an object; if it
                    // doesn't, the exception skips the timer cancel and the dialog dismissal
                    // below.
                    JSONObject ficsRespObj = new JSONObject(responseStr).getJSONObject("FICS");
                    JSONObject bodyObj = ficsRespObj.getJSONObject("BODY1");
                    // Stopping the timer here keeps it from showing a second, failure dialog after
                    // this result.
                    if (TransferView.transferTimer != null)
                        TransferView.transferTimer.cancel();

                    /** Dismiss progress dialog */
                    if (TransferView.progressDialog.isShowing())
                        TransferView.progressDialog.dismiss();
                    // optString returns "" for a missing key, so every field below is non-null and
                    // absent values compare as empty.
                    String message = bodyObj.optString("message"),
                            status = bodyObj.optString("status"),
                            transferredDate = bodyObj.optString("ts"),
                            amountTrans = bodyObj.optString("actualTransfer"),
                            currency = bodyObj.optString("currency"),
                            txnId = bodyObj.optString("transaction_id"),
                            balance = bodyObj.optString("currentBalance"),
                            limit = bodyObj.optString("allowed_max_transfer"),
                            toUser = bodyObj.optString("to_user");
                        // A transaction id already stored in the history table is dropped with no
                        // dialog, so a repeated reply is not recorded or announced twice.
                        if (!TransferHistoryTable.containsTransaction(txnId)) {
                            // The server's own status field, not the HTTP code, decides success. A
                            // success also needs a non-empty currentBalance to be applied.
                            if (status.equals("200")) {
                                if (!TextUtils.isEmpty(balance)) {
                                    Common.getInstance().setBalance(balance);
                                    // An empty allowed_max_transfer keeps the previously stored
                                    // limit.
                                    Common.getInstance().setTransferLimit(limit.equals("") ? Common.getInstance().getTransferLimit() : limit);
                                    Common.getInstance().setLastUpdated("Last updated " + Utils.formatDate(new Date().getTime()));
                                    // The history row stores the server's recipient, the amount
                                    // actually transferred and its timestamp, plus the fixed flags
                                    // "1" and "0".
                                    TransferHistoryTable.insert(toUser, amountTrans, "1", "0", transferredDate, txnId);
                                    transferView.showResultDialog(message, false);
                                } else {
                                    // A status of "200" without a balance is still shown as an
                                    // error, using the server message.
                                    transferView.showResultDialog(message, true);
                                }
                            } else {
                                transferView.showResultDialog(message, true);
                            }

                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            // Network and JSON failures are only logged; the user learns of them from the timer's
            // dialog.
            ex.printStackTrace();
        } finally {
            // Shutting down the connection manager in finally releases the client's connections on
            // every path, error paths included.
            if (httpClient != null && httpClient.getConnectionManager() != null)
                httpClient.getConnectionManager().shutdown();
        }
    }
}

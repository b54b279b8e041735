/*
 * Handles the reply to the HTTP sign-up request on the UI thread. If the sign-up timeout has not
 * fired and the reply carries an SMS message, it stores that message as a received message and
 * gives the local profile the selected number as user and display name. It then moves SipManager
 * to SIGN_UP_SUCCESSFUL.
 */
package ph.privivex.nce.signup;

import org.json.JSONException;
import org.json.JSONObject;

import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.utils.Common;

class SignUpResultHandler
        implements TermsAndConditionsActivity.SignUpInterface
{
  SignUpResultHandler(TermsAndConditionsActivity activity) {}

  public final void onResult(JSONObject result)
  {
    // A reply that arrives after SignUpTimeoutTimer set timeoutExpired is dropped. So is the empty
    // object a failed post returns, since it has no "x-function" key.
    if ((!TermsAndConditionsActivity.timeoutExpired) && (result != null)) {
      try
      {
        if (result.has("x-function"))
        {
          String logTag = TermsAndConditionsActivity.logTag;
          new StringBuilder("result: ").append(result.toString(2));
          if (result.get("x-function") != null)
          {
            logTag = TermsAndConditionsActivity.logTag;
            new StringBuilder("x-function: ").append(result.get("x-function").toString());
          }
          // getJSONObject and get throw JSONException when "FICS" or "SMS_MSG" is absent. Such a
          // reply ends in the catch below and never reaches the success state.
          if ((result.getJSONObject("FICS") != null) && (result.getJSONObject("FICS").get("SMS_MSG") != null))
          {
            // The message time is the device clock shifted by the time offset held in Common.
            NCESMSServiceImpl.getInstance().insertReceivedMessage("", result.getJSONObject("FICS").get("SMS_FROM").toString(), null, result.getJSONObject("FICS").get("SMS_MSG").toString(), System.currentTimeMillis() + Common.getInstance().getTimeOffset(), null);
            String number = HalfPriceService.localProfile.getNumberSelected();
            HalfPriceService.localProfile.setUserName(number);
            HalfPriceService.localProfile.setDisplayName(number);
            SipManager.getInstance().setStatusChanged(SipManagerState.SIGN_UP_SUCCESSFUL);
          }
        }
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}

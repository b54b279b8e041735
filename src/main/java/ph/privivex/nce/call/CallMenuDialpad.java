/*
 * Provides an in-call DTMF keypad. onActivityCreated binds twelve key layouts to this fragment as
 * click listener and sets their backgrounds. The dial field is disabled, so its text changes only
 * through appendDigit. Each click maps the view id to a digit, '*' or '#', appends it and records
 * it as lastDigit, then sends that one character as a DTMF tone through HalfPriceService.
 */
package ph.privivex.nce.call;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;

public class CallMenuDialpad extends OptimizedFragment implements View.OnClickListener {

    private EditText dialField;
    private LinearLayout[] keyButtons;
    private char lastDigit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131427380, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reset whenever the activity is recreated; every id registered below has a case in
        // onClick, so this blank is replaced before any tone is sent.
        lastDigit = ' ';

        dialField = (EditText) getView().findViewById(2131298330);
        // Disabled so the user cannot type; the field only echoes pressed keys.
        dialField.setEnabled(false);

        Common.getInstance().setupActivity(getActivity());

        // Slots 0 to 9 hold the digit keys in order, slot 10 holds '*' and slot 11 holds '#',
        // matching the ids in onClick.
        keyButtons = new LinearLayout[12];
        keyButtons[0] = (LinearLayout) getView().findViewById(2131296490);
        keyButtons[1] = (LinearLayout) getView().findViewById(2131296475);
        keyButtons[2] = (LinearLayout) getView().findViewById(2131296487);
        keyButtons[3] = (LinearLayout) getView().findViewById(2131296486);
        keyButtons[4] = (LinearLayout) getView().findViewById(2131296465);
        keyButtons[5] = (LinearLayout) getView().findViewById(2131296464);
        keyButtons[6] = (LinearLayout) getView().findViewById(2131296482);
        keyButtons[7] = (LinearLayout) getView().findViewById(2131296480);
        keyButtons[8] = (LinearLayout) getView().findViewById(2131296462);
        keyButtons[9] = (LinearLayout) getView().findViewById(2131296473);
        keyButtons[10] = (LinearLayout) getView().findViewById(2131296457);
        keyButtons[11] = (LinearLayout) getView().findViewById(2131296466);

        for (LinearLayout keyButton : keyButtons) {
            keyButton.setOnClickListener(this);
        }

        keyButtons[0].setBackgroundResource(2131232435);
        keyButtons[1].setBackgroundResource(2131232437);
        keyButtons[2].setBackgroundResource(2131232435);
        keyButtons[3].setBackgroundResource(2131232438);
        keyButtons[4].setBackgroundResource(2131232435);
        keyButtons[5].setBackgroundResource(2131232435);
        keyButtons[6].setBackgroundResource(2131232435);
        keyButtons[7].setBackgroundResource(2131232435);
        keyButtons[8].setBackgroundResource(2131232435);
        keyButtons[9].setBackgroundResource(2131232435);

        // The two backgrounds for the '*' and '#' keys are swapped depending on whether the device
        // runs API 11 or later.
        if (Common.getInstance().isApiLevelAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
            keyButtons[10].setBackgroundResource(2131232433);
            keyButtons[11].setBackgroundResource(2131232434);
        } else {
            keyButtons[10].setBackgroundResource(2131232434);
            keyButtons[11].setBackgroundResource(2131232433);
        }
    }

    @Override
    public void onClick(View v) {
        // Each of the twelve registered ids has a case, so every click records a character before
        // the tone is sent.
        switch (v.getId()) {
            case 2131296490:
                this.appendDigit('0');
                break;
            case 2131296475:
                this.appendDigit('1');
                break;
            case 2131296487:
                this.appendDigit('2');
                break;
            case 2131296486:
                this.appendDigit('3');
                break;
            case 2131296465:
                this.appendDigit('4');
                break;
            case 2131296464:
                this.appendDigit('5');
                break;
            case 2131296482:
                this.appendDigit('6');
                break;
            case 2131296480:
                this.appendDigit('7');
                break;
            case 2131296462:
                this.appendDigit('8');
                break;
            case 2131296473:
                this.appendDigit('9');
                break;
            case 2131296466:
                this.appendDigit('#');
                break;
            case 2131296457:
                this.appendDigit('*');
                break;
        }
        SipManager.getInstance().getHalfPriceService();
        // Sends lastDigit as a one-character string, for example '5' becomes "5"; a repeated key
        // sends the same tone again.
        HalfPriceService.sendDtmfTone("" + lastDigit);
    }

    /**
     * Keeps the field text and lastDigit in step, so the tone sent always matches the character
     * last shown.
     */
    private void appendDigit(char digit) {
        dialField.append("" + digit);
        lastDigit = digit;
    }
}

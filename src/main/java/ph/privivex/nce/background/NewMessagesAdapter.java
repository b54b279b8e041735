package ph.privivex.nce.background;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.customviews.OptimizedDialog;
import ph.privivex.nce.messages.emoticons.EmoticonParser;
import ph.privivex.nce.messages.stickers.StickerParser;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

public class NewMessagesAdapter extends PagerAdapter {
    ArrayList<UnreadMessage> messages = new ArrayList<>();
    private Activity activity;
    private LayoutInflater inflater;
    private String messageBody;
    private TextView messageView;
    private SpannableStringBuilder spannableText;

    public NewMessagesAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.bgproc_new_message_item, container, false);

        messageView = (TextView) itemView.findViewById(R.id.message_tv);

        UnreadMessage ms = messages.get(position);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) messageView.getLayoutParams();

        // margins between the popup pages
        if (getCount() > 1) {
            int margin = Utils.dpToPx(15);
            if (position == 0) {
                lp.setMargins(0, 0, margin, 0);
            } else if (position == getCount() - 1) {
                lp.setMargins(margin, 0, 0, 0);
            } else {
                lp.setMargins(margin, 0, margin, 0);
            }
        } else {
            lp.setMargins(0, 0, 0, 0);
        }

        messageView.setLayoutParams(lp);


        try {

            messageBody = ms.body;
            int messageType = ms.type;

            new StringBuilder("popup-body: ").append(messageBody).append(" messageType: ")
                    .append(messageType);

            if (messageType == 1) {
                SmsMmsUtils.updateMessageView(messageBody, null, messageView);
                messageView.setGravity(Gravity.CENTER);
            } else {
                spannableText = new SpannableStringBuilder("");
                if (StickerParser.hasStickerEntry(messageBody) || StringUtils.isStickerMessage(messageBody)) {
                    messageView.setText(R.string.sticker_recieved);
                    messageView.setGravity(Gravity.CENTER);
                } else {
                    if (SmsMmsUtils.getJsonValue(messageBody, "path").contains("m4a")) {
                        messageView.setText(R.string.audio_message_sent_received);
                        messageView.setGravity(Gravity.CENTER);
                    } else {
                        if (StringUtils.isPinMessage(messageBody)) {
                            messageView.setText(R.string.pin_received_noncereceived);
                        } else {
                            if (!NceAppSettings.Messaging.isEmoticonsEnabled()) {
                                messageView.setText(VoopeeApplication.getInstance().getString(R.string.emoticons_texts_disabled_message));
                            } else {
                                messageView.setText(TextUtils.concat(spannableText, EmoticonParser
                                        .parseWithDensity(messageBody, VoopeeApplication.getAppContext().getResources().getIntArray(R.array.emoji_choices)[NceAppSettings.Messaging.getEmojiChoice()])));

                                messageView.setGravity(Gravity.LEFT);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        OptimizedDialog.releaseView((View) object);
        container.removeView((LinearLayout) object);
    }

    public final String getAddress(int position) {
        return position < messages.size() ? messages.get(position).address : "";
    }

    public final String getName(int position) {
        return position < messages.size() ? messages.get(position).name : "";
    }

    public final String getDate(int position) {
        return position < messages.size() ? messages.get(position).date : "";
    }


}

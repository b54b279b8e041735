/*
 * Shows a placeholder image and a message inflated from layout_empty_view. Every constructor calls
 * initView, which inflates the layout into this view and then binds mImage and mTxtMessage, so the
 * setters work as soon as construction ends. Each setter takes either a resource id or a ready
 * value. The id forms resolve the id through the view's context and then set the drawable or the
 * text.
 */
package ph.privivex.nce.messages.stickers.stickers.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import ph.privivex.nce.R;

public class EmptyView extends ConstraintLayout {
    @BindView(R.id.img_placeholder)
    public AppCompatImageView mImage;

    @BindView(R.id.txt_message)
    public AppCompatTextView mTxtMessage;

    public EmptyView(Context context) {
        super(context);
        initView();
    }

    public EmptyView(Context context, @Nullable AttributeSet attr) {
        super(context, attr);
        initView();
    }

    public EmptyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Passing this view as the root attaches the inflated children to it, and the returned
        // view is this layout itself.
        View contentView = inflater.inflate(R.layout.layout_empty_view, this);
        ButterKnife.bind(this, contentView);
    }

    public void setImage(@DrawableRes int res) {
        setImage(ContextCompat.getDrawable(getContext(), res));
    }

    public void setImage(Drawable drawable) {
        mImage.setImageDrawable(drawable);
    }

    public void setMessage(@StringRes int stringRes) {
        mTxtMessage.setText(getContext().getString(stringRes));
    }

    public void setMessage(String message) {
        mTxtMessage.setText(message);
    }
}

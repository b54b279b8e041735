package ph.privivex.nce.customviews;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An activity that lets go of its views' drawables and listeners when it is destroyed, so a
 * finished screen does not keep its bitmaps alive.
 */
public class OptimizedActivity extends AppCompatActivity {

    @Override
    protected void onDestroy() {
        View content = findViewById(android.R.id.content);
        if (content instanceof ViewGroup) {
            OptimizedDialog.unbindDrawables(content);
        }
        super.onDestroy();
    }
}

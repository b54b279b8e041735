package ph.privivex.nce.moods.view.activity;

import android.os.Bundle;

import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.moods.view.fragment.ExpressionViewPagerFragment;
import ph.privivex.nce.utils.ThemeUtils;

/**
 * Shows who gave which emote to a post, for the post screen opened as its own activity. The
 * intent carries "postId" and "oldMoodsActivityModel", handed on to the list.
 */
public class ExpressionViewPagerActivity extends NCEBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ExpressionViewPagerFragment fragment = new ExpressionViewPagerFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }
}

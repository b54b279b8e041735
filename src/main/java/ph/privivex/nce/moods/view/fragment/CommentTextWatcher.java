/*
 * Reacts to each edit of the fragment's comment box by switching the post button between two
 * backgrounds, depending on whether the text is blank. It also asks the fragment to adjust the
 * compose box height once the box has a measured height.
 */
package ph.privivex.nce.moods.view.fragment;

import android.text.Editable;
import android.text.TextWatcher;

import ph.privivex.nce.R;

class CommentTextWatcher implements TextWatcher {
  final MoodsViewPostFragment fragment;

  CommentTextWatcher(MoodsViewPostFragment MoodsViewPostFragment) {
    fragment = MoodsViewPostFragment;
  }

  @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Whitespace-only text counts as blank, so spaces alone keep the blank-state background.
    if (s.toString().trim().trim().length() == 0) {
      fragment.postComment.setBackgroundResource(R.drawable.bg_post_greemoods);
    } else {
      fragment.postComment.setBackgroundResource(R.drawable.bg_post_red);
    }

    String tag = MoodsViewPostFragment.TAG;
    (new StringBuilder()).append(fragment.composeComment.getHeight()).append(" Height");

    tag = MoodsViewPostFragment.TAG;
    (new StringBuilder("max height")).append(fragment.composeMaxHeight);

    // A height of zero is skipped, which is what the box reports before it has been laid out.
    if (fragment.composeComment.getHeight() != 0) {
      fragment.adjustComposeHeight();
    }
  }

  @Override public void afterTextChanged(Editable s) {

  }
}

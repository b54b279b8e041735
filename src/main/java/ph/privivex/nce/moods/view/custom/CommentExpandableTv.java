/*
 * Shows a comment line as the poster's name, a space and the comment body, and switches it between
 * a cut form ending in "... read more" and a full form ending in " show less". makeExpandable
 * stores the row's models and text, sets the plain text and waits for one layout pass. If the text
 * needs more than maxLines lines it calls collapse; otherwise only the name is made a link.
 * collapse and expand each pass the text they build through EmojiCache and attach clickable parts
 * in the callback, and each one's suffix link calls the other. Taps on the name post
 * openUserWallTask and taps on the body post openPostTask, both after 200 ms.
 */
package ph.privivex.nce.moods.view.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;

import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.klinker.android.link_builder.TouchableMovementMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.moods.cache.EmojiCache;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsCommentListModel;
import ph.privivex.nce.moods.model.MoodsPostModel;
import ph.privivex.nce.moods.view.activity.MoodsUserWallActivity;
import ph.privivex.nce.moods.view.fragment.MoodsGroupWallFragment;

public class CommentExpandableTv extends AppCompatTextView {

	// number of lines shown while collapsed
	public int maxLines = Integer.MAX_VALUE;
	/**
	 * When true, the trailing "read more" link is drawn at 70% of the text size.
	 */
	public boolean shrinkSuffix;
	/**
	 * Comment body without the name; collapse and expand return at once while it is null.
	 */
	public CharSequence fullText;
	/**
	 * Name prefix of the displayed text; its length fixes where the name link ends and the body
	 * starts in every span offset.
	 */
	public CharSequence userName;
	public MoodsCommentListModel commentModel;
	public MoodsActivityModel activityModel;
	public MoodsPostModel postModel;
	public String postId;
	public int position;
	/**
	 * lastPostId and lastLineEnd cache the cut offset per post: collapse re-measures lastLineEnd
	 * only when postId differs from the post it last measured.
	 */
	private String lastPostId;
	/**
	 * emojiFlags and emojiCacheKey are passed unchanged to every EmojiCache.loadEmojis call.
	 */
	public SparseBooleanArray emojiFlags;
	public Object emojiCacheKey;
	private int lastLineEnd;
	public Fragment fragment;
	public Object tag;
	/**
	 * Set by a tap on the name and cleared when openUserWallTask runs; openPostTask does nothing
	 * while it is true.
	 */
	public boolean linkClicked = false;
	GestureDetectorCompat gestureDetector;

	public CommentExpandableTv(Context context) {
		this(context, null);
		gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener());
	}

	public CommentExpandableTv(Context context, AttributeSet attrs) {
		super(context, attrs);

		gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener());
	}

	@TargetApi(11)
	public CommentExpandableTv(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener());
	}

	/**
	 * Sets the comment of a post row: the name, a space, then the text. Text longer than maxLines
	 * collapses once laid out; otherwise the name becomes the link to the user wall.
	 */
	public final void makeExpandable(Fragment fragment, SparseBooleanArray emojiFlags, int position, String postId,
			MoodsActivityModel activityModel, MoodsPostModel postModel, MoodsCommentListModel commentModel,
			CharSequence userName, CharSequence fullText, Object tag, Object emojiCacheKey) {
		this.fragment = fragment;
		this.emojiFlags = emojiFlags;
		this.position = position;
		this.postId = postId;
		this.activityModel = activityModel;
		this.postModel = postModel;
		this.commentModel = commentModel;
		this.userName = userName;
		this.fullText = fullText;
		this.tag = tag;
		this.emojiCacheKey = emojiCacheKey;
		// Reset on each bind so a name tap from earlier content can't suppress openPostTask.
		linkClicked = false;

		final String text = userName + " " + fullText;
		// Clears the LengthFilter that expand installs, so the new text is not cut to the previous
		// comment's length.
		setFilters(new InputFilter[0]);
		setText(text);
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so the check runs for one layout pass only, not on every later
				// relayout.
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
				// maxLines is this class's field, not the TextView limit; with its default
				// Integer.MAX_VALUE this branch is never taken.
				if (getLineCount() > maxLines) {
					collapse();
				} else {
					EmojiCache.getInstance().loadEmojis(text, CommentExpandableTv.this.emojiFlags,
							CommentExpandableTv.this.emojiCacheKey, new ReadMoreListener(CommentExpandableTv.this,
									CommentExpandableTv.this.userName));
				}
			}
		});
	}

	@Override
	public void scrollTo(int x, int y) {
		// intentionally empty: the text view never scrolls its content
	}

	// opens the url in a browser, adding "http://" when no http(s) scheme is given
	private void openUrl(String url) {
		Uri uri = Uri.parse(url);
		Uri target = !url.startsWith("http://") && !url.startsWith("https://") ? Uri.parse("http://" + url) : uri;
		Intent intent = new Intent(Intent.ACTION_VIEW, target);
		getContext().startActivity(intent);
	}

	/**
	 * Builds "name body-prefix... read more" from the current text and layout, choosing the cut
	 * point in one of three ways, and sets it with spans once emojis load. Any exception, such as
	 * an out-of-range substring or line index, is caught and printed, and the current text stays.
	 */
	public final void collapse() {
		if(fullText == null)
			return;

		try {
			final CharSequence mName = userName;
			// A later collapse of the same post, such as from "show less", reuses the offset
			// measured at the first collapse instead of the current layout.
			if (TextUtils.isEmpty(lastPostId) ||
					(!TextUtils.isEmpty(lastPostId) && !lastPostId.equals(postId)))
				lastLineEnd = getLayout().getLineEnd(maxLines - 1);
			lastPostId = postId;
			int i;
			int halflineCount=0;
			String readMore;
			new StringBuilder("mFullText.toString().length():: ").append(getText().length());
			// Counts how many of the visible lines end with an explicit newline rather than by
			// wrapping.
			for(i=0; i<maxLines; i++) {
				new StringBuilder("getLayout().getLineStart(i):: ").append(getLayout().getLineStart(i));
				new StringBuilder("getLayout().getLineEnd(i):: ").append(getLayout().getLineEnd(i));
				String lineString=getText().toString().substring(getLayout().getLineStart(i), getLayout().getLineEnd(i));
				if(lineString.endsWith("\n")){
					halflineCount++;
				}
			}
			// Mostly newline-ended lines: the 13 characters of "... read more" are taken off the
			// cut only when the last visible line has at least 13 characters. Example with
			// maxLines 3: lines "a\n", "b\n" and a 20-character third line give halflineCount 2,
			// so 13 characters are cut.
			if(halflineCount >= (maxLines-1)) {
				new StringBuilder("last line length:: ").append(getText().toString().substring(getLayout().getLineStart(maxLines - 1), getLayout().getLineEnd(maxLines - 1)).length());
			readMore = getText().toString().substring(mName.length() + 1, (getText().toString().substring(getLayout().getLineStart(maxLines - 1), getLayout().getLineEnd(maxLines - 1)).length() >= 13 ? lastLineEnd-13 : lastLineEnd));
			// A trailing newline is dropped.
			readMore = (readMore.endsWith("\n") ? readMore.substring(0, readMore.length() - 1) : readMore) + "... read more";
			// Spans over the loaded text of length L: the name [0, name length) opens the user
			// wall, the body [name length + 1, L - 9) with its "... " opens the post, and the last
			// 9 characters, "read more", call expand.
			EmojiCache.getInstance().loadEmojis(mName + " " + readMore, emojiFlags, emojiCacheKey, new EmojiCache.EmojiLoadingListener() {
				@Override
				public void onEmojisLoaded(CharSequence text) {
					CommentExpandableTv.this.setMovementMethod(LinkMovementMethod.getInstance());

					SpannableStringBuilder ssb = new SpannableStringBuilder(text);
					if (shrinkSuffix) {
						// 9 is the length of "read more", so only those words shrink, not the
						// dots.
						ssb.setSpan(new RelativeSizeSpan(0.7f), ssb.length() - 9, ssb.length(), 0);
					}
					ssb.setSpan(new LinkClickableSpan(Color.rgb(0, 0, 0)) {
						@Override
						public void onClick(View widget) {
							// Removing before posting turns repeated taps within 200 ms into one
							// openPostTask run.
							removeCallbacks(openPostTask);
							postDelayed(openPostTask, 200);
						}
					}, mName.length() + 1, ssb.length() - 9, 0);
					ssb.setSpan(new LinkClickableSpan(Color.rgb(33, 150, 243)) {
						@Override
						public void onClick(View widget) {
							expand();
						}
					}, ssb.length() - 9, ssb.length(), 0);

					ssb.setSpan(new LinkClickableSpan(Color.rgb(33, 150, 243)) {
						@Override
						public void onClick(View widget) {
							linkClicked = true;
							removeCallbacks(openUserWallTask);
							postDelayed(openUserWallTask, 200);
						}
					}, 0, mName.length(), 0);

					setText(ssb, BufferType.SPANNABLE);
				}
			});
			}
			else if(lastLineEnd >= 14){
				readMore = getText().toString().substring(mName.length() + 1, lastLineEnd-13);
				readMore = (readMore.endsWith("\n") ? readMore.substring(0, readMore.length() - 1) : readMore) + "... read more";
				EmojiCache.getInstance().loadEmojis(mName + " " + readMore, emojiFlags, emojiCacheKey, new EmojiCache.EmojiLoadingListener() {
					@Override
					public void onEmojisLoaded(CharSequence text) {
						CommentExpandableTv.this.setMovementMethod(LinkMovementMethod.getInstance());

						SpannableStringBuilder ssb = new SpannableStringBuilder(text);
						if (shrinkSuffix) {
							ssb.setSpan(new RelativeSizeSpan(0.7f), ssb.length() - 9, ssb.length(), 0);
						}
						ssb.setSpan(new LinkClickableSpan(Color.rgb(0, 0, 0)) {
							@Override
							public void onClick(View widget) {
								removeCallbacks(openPostTask);
								postDelayed(openPostTask, 200);
							}
						}, mName.length() + 1, ssb.length() - 9, 0);
						ssb.setSpan(new LinkClickableSpan(Color.rgb(33, 150, 243)) {
							@Override
							public void onClick(View widget) {
								expand();
							}
						}, ssb.length() - 9, ssb.length(), 0);

						ssb.setSpan(new LinkClickableSpan(Color.rgb(33, 150, 243)) {
							@Override
							public void onClick(View widget) {
								linkClicked = true;
								removeCallbacks(openUserWallTask);
								postDelayed(openUserWallTask, 200);
							}
						}, 0, mName.length(), 0);

						setText(ssb, BufferType.SPANNABLE);
					}
				});
			}
			else
			{
				// lastLineEnd below 14: keep the whole body and append the suffix; a body that is
				// only "\n" keeps its newline because of the length check.
				readMore = getText().toString().substring(mName.length() + 1, getText().length());
				readMore = (readMore.endsWith("\n") && readMore.length() > 1 ? readMore.substring(0, readMore.length() - 1) : readMore) + "... read more";
				EmojiCache.getInstance().loadEmojis(mName + " " + readMore, emojiFlags, emojiCacheKey, new EmojiCache.EmojiLoadingListener() {
					@Override
					public void onEmojisLoaded(CharSequence text) {
						CommentExpandableTv.this.setMovementMethod(LinkMovementMethod.getInstance());

						SpannableStringBuilder ssb = new SpannableStringBuilder(text);
						if (shrinkSuffix) {
							ssb.setSpan(new RelativeSizeSpan(0.7f), ssb.length() - 9, ssb.length(), 0);
						}
						ssb.setSpan(new LinkClickableSpan(Color.rgb(0, 0, 0)) {
							@Override
							public void onClick(View widget) {
								removeCallbacks(openPostTask);
								postDelayed(openPostTask, 200);
							}
						}, mName.length() + 1, ssb.length() - 9, 0);
						ssb.setSpan(new LinkClickableSpan(Color.rgb(33, 150, 243)) {
							@Override
							public void onClick(View widget) {
								expand();
							}
						}, ssb.length() - 9, ssb.length(), 0);

						ssb.setSpan(new LinkClickableSpan(Color.rgb(33, 150, 243)) {
							@Override
							public void onClick(View widget) {
								linkClicked = true;
								removeCallbacks(openUserWallTask);
								postDelayed(openUserWallTask, 200);
							}
						}, 0, mName.length(), 0);

						setText(ssb, BufferType.SPANNABLE);
					}
				});
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Number of non-overlapping Patterns.WEB_URL matches in text, 0 when none; expand uses it only
	 * to test for any URL.
	 */
	public static int countUrls(String text) {
		List<String> urls = new ArrayList<String>();

		Matcher matchUrl = Patterns.WEB_URL.matcher(text);
		while(matchUrl.find()) {
			urls.add(matchUrl.group());
		}
		return urls.size();
	}

	/**
	 * Lifts the TextView line limit, caps the length at name, space, body with " show less" plus 9
	 * more characters, and once emojis load attaches LinkBuilder links. The name opens the user
	 * wall, each URL opens in a browser, plain body pieces open the post, and "show less" calls
	 * collapse.
	 */
	public final void expand() {
		if(fullText == null)
			return;

		setLinksClickable(true);
		setMaxLines(Integer.MAX_VALUE);

		final String expandedText = fullText+" show less";
		final CharSequence mName = userName;
		final int totalLength;
		totalLength = mName.length() + 1 + expandedText.length() + 9;

		setFilters(new InputFilter[]{new InputFilter.LengthFilter(totalLength)});

		new StringBuilder("showMore -> totalLength: ").append(expandedText.length());
		new StringBuilder("showMore -> mName: ").append(mName);

		EmojiCache.getInstance().loadEmojis(mName + " " + expandedText, emojiFlags, emojiCacheKey, new EmojiCache.EmojiLoadingListener() {
			@Override
			public void onEmojisLoaded(CharSequence text) {
				List<Link> links = new ArrayList<Link>();
				links.add(new Link(mName.toString())
						.setTextColor(Color.rgb(33, 150, 243))
						.setOnClickListener(new Link.OnClickListener() {
							@Override
							public void onClick(String clickedText) {
								linkClicked = true;
								removeCallbacks(openUserWallTask);
								postDelayed(openUserWallTask, 200);
							}
						})
						.setUnderlined(false));

				// The emoji-loaded text is used only to find URLs; the plain pieces are cut from
				// fullText.
				if(countUrls(text.toString()) > 0) {
					int startIndex = 0;

					// For each URL match, the inner loop finds each occurrence of it in fullText,
					// adds the plain text from startIndex up to it and moves startIndex past the
					// URL. Example: fullText "see " + a 5-character URL + " now": the URL is found
					// at 4, "see " is added, startIndex becomes 0 + 4 + 5 = 9, the next search
					// from 6 finds nothing, and lastStr is " now".
					Matcher matchUrl = Patterns.WEB_URL.matcher(text.toString());
					while (matchUrl.find()) {

						final String url = matchUrl.group();
						int previousUrlIdx = startIndex - 1;
						while(true) {
							previousUrlIdx++;
							int urlIndex = fullText.toString().indexOf(url, previousUrlIdx);
							if(urlIndex == -1)
								break;

							final String preUrl = fullText.toString().substring(startIndex, urlIndex);
							links.add(new Link(preUrl)
									.setTextColor(Color.rgb(0, 0, 0))
									.setUnderlined(false)
									.setOnClickListener(new Link.OnClickListener() {
										@Override
										public void onClick(String clickedText) {
											removeCallbacks(openPostTask);
											postDelayed(openPostTask, 200);
										}
									}));

							startIndex += preUrl.length() + url.length();
							previousUrlIdx = urlIndex + 1;
						}

						links.add(new Link(url)
								.setTextColor(Color.rgb(33,150,243))
								.setOnClickListener(new Link.OnClickListener() {
									@Override
									public void onClick(String clickedText) {
										openUrl(url);
									}
								}));
					}
					// Plain text after the last URL, up to the end of fullText; empty when the
					// body ends with a URL.
					final String lastStr = fullText.toString().substring(startIndex, fullText.length());
					new StringBuilder("url index start : ").append(fullText.length());
					links.add(new Link(lastStr)
							.setTextColor(Color.rgb(0, 0, 0))
							.setUnderlined(false)
							.setOnClickListener(new Link.OnClickListener() {
								@Override
								public void onClick(String clickedText) {
									removeCallbacks(openPostTask);
									postDelayed(openPostTask, 200);
								}
							}));

				}
				else {
					// No URLs: the whole body is one plain link that opens the post.
					links.add(new Link(fullText.toString())
							.setTextColor(Color.rgb(0, 0, 0))
							.setUnderlined(false)
							.setOnClickListener(new Link.OnClickListener() {
								@Override
								public void onClick(String clickedText) {
									removeCallbacks(openPostTask);
									postDelayed(openPostTask, 200);
								}
							}));

				}

				links.add(new Link("show less")
						.setOnClickListener(new Link.OnClickListener() {
							@Override
							public void onClick(String clickedText) {
								collapse();
							}
						})
						.setTextColor(Color.rgb(33, 150, 243))
						.setUnderlined(false));

				LinkBuilder.on(CommentExpandableTv.this)
						.addLinks(links).build();
				// touchable movement method delivers the clicks on the links
				setMovementMethod(TouchableMovementMethod.getInstance());
			}
		});

	}

	/**
	 * Opens the commenter's wall from commentModel and does nothing without it: with no fragment
	 * it starts MoodsUserWallActivity with the values as extras, otherwise it passes the same keys
	 * in a Bundle to moodsManager.openUserWall.
	 */
	Runnable openUserWallTask = new Runnable() {
		@Override
		public void run() {
			linkClicked = false;
			if (commentModel != null) {
				if(fragment == null) {
					Intent myIntent = new Intent(getContext(), MoodsUserWallActivity.class);
					myIntent.putExtra("userFollowee", commentModel.getUser());
					myIntent.putExtra("userName", userName.toString());
					myIntent.putExtra("userPhoto", commentModel.getPhotoUrl());
					myIntent.putExtra("oldMoodsActivityModel", activityModel != null ? activityModel.toString() : "");
					getContext().startActivity(myIntent);
				}
				else
				{
					Bundle fragmentArguments = new Bundle();
					fragmentArguments.putString("userFollowee", commentModel.getUser());
					fragmentArguments.putString("userName", userName.toString());
					fragmentArguments.putString("userPhoto", commentModel.getPhotoUrl());
					fragmentArguments.putString("oldMoodsActivityModel", activityModel != null ? activityModel.toString() : "");
					HalfPriceAndroidClientActivity.getInstance().moodsManager.openUserWall(fragmentArguments, true);
				}
			}
		}
	};

	/**
	 * Opens this row's post through moodsManager.openPost only while postNavigationEnabled is on
	 * and linkClicked is clear; models travel as their toString form, and a MoodsGroupWallFragment
	 * adds its group fields.
	 */
	Runnable openPostTask = new Runnable() {
		@Override
		public void run() {
			if (HalfPriceAndroidClientActivity.postNavigationEnabled && !linkClicked) {
				Bundle fArguments = new Bundle();
				fArguments.putInt("position", position);
				fArguments.putString("postId", postId);
				if(activityModel != null)
					fArguments.putString("moodsActivityModel", activityModel.toString());
				if(postModel != null)
					fArguments.putString("moodsPostModel", postModel.toString());
				if(fragment instanceof MoodsGroupWallFragment) {
					fArguments.putString("groupName", ((MoodsGroupWallFragment)fragment).groupName);
					fArguments.putString("groupId", ((MoodsGroupWallFragment)fragment).groupId);
					fArguments.putString("groupDesc", ((MoodsGroupWallFragment)fragment).groupDesc);
					fArguments.putString("groupImg", ((MoodsGroupWallFragment) fragment).groupImg);
				}
				HalfPriceAndroidClientActivity.getInstance().moodsManager.openPost(fArguments, false);
			}
		}
	};
}

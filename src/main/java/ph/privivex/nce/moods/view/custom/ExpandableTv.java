/*
 * Shows a post's text collapsed to four lines with a trailing "... read more" link, expands it to
 * the full text with a "show less" link, and opens the post when the rest of the text is tapped.
 * makeExpandable stores the post context and the full text, then waits for one global layout to
 * decide: text laid out past four lines goes to collapseText, while shorter text is made tappable
 * through a gesture detector. collapseText and showMore switch to each other through their link
 * spans, and each sets the new spanned text only inside the emoji loader's callback. collapseText
 * and showMore do nothing until makeExpandable has stored a text.
 */
package ph.privivex.nce.moods.view.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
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
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.moods.cache.EmojiCache;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsPostModel;
import ph.privivex.nce.moods.view.fragment.MoodsGroupWallFragment;

/**
 * One instance is rebound per post by calling makeExpandable again, which resets the text filters,
 * the collapsed line count and smallSuffix for the new post.
 */
public class ExpandableTv extends AppCompatTextView {
	
    /** The number of lines shown while collapsed */
    int collapsedLines = Integer.MAX_VALUE;

    /** The complete text of the post */
    CharSequence fullText;

    /**
     * Only passed on to the emoji loader with each text to render; this view never reads it
     * itself.
     */
    SparseBooleanArray expandedStates;

	/**
	 * Post context set by makeExpandable and copied into the Bundle that opens the post; the
	 * models go in as their toString() forms.
	 */
	private MoodsActivityModel activityModel;

	private MoodsPostModel postModel;

	private String postId;

	private int position;

	/**
	 * Contributes the four group fields to the Bundle only when it is a MoodsGroupWallFragment.
	 */
	private Fragment fragment;

	private Object tag;

    /**
     * Handed to the emoji loader together with each text.
     */
    Object emojiOwner;

    /**
     * When true, the last nine characters, which are the words "read more" or "show less", are
     * drawn at 70% size; makeExpandable resets it to false for every post.
     */
    private boolean smallSuffix;

    /**
     * Post id for which lastLineEnd was last measured, so collapseText measures again only when
     * the bound post changes.
     */
    private String lastPostId;
    

    /**
     * Receives this view's touches only for short text; makeExpandable gives it a double-tap
     * listener whose confirmed single tap opens the post.
     */
    GestureDetectorCompat gestureDetector;
    public ExpandableTv(Context context) {
        // Chains to the two-argument constructor, then assigns a new detector in place of the one
        // built there.
        this(context, null);
        gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener());
  
    }

    @TargetApi(11)
    public ExpandableTv(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener());
    }

    public ExpandableTv(Context context, AttributeSet attrs) {
        super(context, attrs);

        gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener());
    }


    /**
     * Offset into the laid-out text just past the last collapsed line; together with lastPostId it
     * is cached per post.
     */
    private int lastLineEnd;
    
    /**
     * Sets the post text; once laid out, text longer than four lines is collapsed
     * with a "read more" link, shorter text opens the post on a single tap.
     */
	public final void makeExpandable(Fragment fragment, SparseBooleanArray expandedStates, Object tag, int position, String postId, MoodsActivityModel activityModel, MoodsPostModel postModel, CharSequence text, Object ownerObject) {
    	
    	// These fields must be set before the layout listener is added, because the listener and
    	// every open-post handler read them later.
    	this.fragment = fragment;
    	this.expandedStates = expandedStates;
    	this.tag = tag;
    	this.position = position;
    	this.postId = postId;
    	this.activityModel = activityModel;
    	this.postModel = postModel;
    	
        smallSuffix = false;
    	this.emojiOwner = ownerObject;
 
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("makeExpandable fullText::").append(text);
        
        // The caller's CharSequence is kept as given; the collapsed and expanded texts are built
        // from its toString().
        fullText = text;
        collapsedLines = 4;
        // Four lines are the collapsed size; maxLines is one higher so that a fifth line can still
        // be laid out before the listener compares getLineCount() with collapsedLines.
        setMaxLines(collapsedLines + 1);
        // Clearing filters before setText matters on a rebound view: a LengthFilter left by
        // showMore for an earlier post would otherwise cut the new text to that post's expanded
        // length.
        setFilters(new InputFilter[0]);
        setText(text);
        setLinksClickable(true);
        
        // Line breaks exist only after layout, so the collapse decision runs in a global-layout
        // listener; each makeExpandable call adds a new one.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // The listener removes itself before doing anything, so it runs once and later
                // layouts do not repeat the decision; the removal method was renamed in API 16,
                // hence the version check.
                ViewTreeObserver obs = getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
                
                gestureDetector.setIsLongpressEnabled(true);
                
                // More than four laid-out lines means the text is cut down; removing the touch
                // listener gives touches back to the default handling, so LinkMovementMethod can
                // dispatch the "read more" and open-post spans.
                if (getLineCount() > collapsedLines) {
                    collapseText();
                    setOnTouchListener(null);
                } else {
                    // Short text is shown whole within four lines, and the entire text becomes one
                    // link that opens the post.
                    if (fullText != null) {
                    setMaxLines(collapsedLines);
                    CharSequence ss = fullText;

                    // The spanned text is built from the string the loader hands back, not from
                    // fullText, so span offsets count from that result.
                    EmojiCache.getInstance().loadEmojis(ss.toString(), expandedStates, emojiOwner, new EmojiCache.EmojiLoadingListener() {
            			@Override
            			public void onEmojisLoaded(final CharSequence ss) {
            			    setMovementMethod(LinkMovementMethod.getInstance());
            		        final SpannableStringBuilder builder3 = new SpannableStringBuilder(ss);

            			        if(smallSuffix){
                        			builder3
            			            .setSpan(new RelativeSizeSpan(0.7f),
                                    builder3.length() - 9,
                                    builder3.length(), 0);
            			        }
            			        
            			  
                            // Black span over the whole text; a tap opens the post, but only while
                            // the activity's postClicksEnabled flag is on and postId is set.
                            LinkClickableSpan theMore1 = new LinkClickableSpan(Color.rgb(0, 0, 0)) {
            						
            						@Override
            						public void onClick(View widget) {
            					        	if (HalfPriceAndroidClientActivity.postClicksEnabled) {
            					    			if (postId != null) {
            					    				// The bundle always carries position and postId; the
            					    				// two models are added only when both are non-null,
            					    				// and the group fields only for a group wall
            					    				// fragment.
            					    				final Bundle bundle = new Bundle();
            					    				bundle.putInt("position", position);
            					    				bundle.putString("postId", postId);
            					    				if (activityModel != null && postModel != null) {
            					    					
            					    					bundle.putString("moodsActivityModel", activityModel.toString());
            					    					bundle.putString("moodsPostModel", postModel.toString());

            					    					postModel.getData().getMoodsBodyModel().getMoodsMediaModel();
            					    						
            					    				}
            					    				if (fragment instanceof MoodsGroupWallFragment) {
            					    					bundle.putString("groupName", ((MoodsGroupWallFragment)fragment).groupName);
            					    					bundle.putString("groupId", ((MoodsGroupWallFragment)fragment).groupId);
            					    					bundle.putString("groupDesc", ((MoodsGroupWallFragment)fragment).groupDesc);
            					    					bundle.putString("groupImg", ((MoodsGroupWallFragment)fragment).groupImg);
            					    				}
            					    				HalfPriceAndroidClientActivity.getInstance().moodsManager.openPost(bundle, false);
            					    			}
            					    		}
            					        	}
            					};
            		            
            					builder3
            		            .setSpan(theMore1,
            		                0,
            		                builder3.length(), 0);
            		            
                            // Placed at the text's end with equal start and end, so in this branch
                            // it covers no characters.
                            LinkClickableSpan theMore = new LinkClickableSpan(Color.rgb(33, 150, 243)) {
								
								@Override
								public void onClick(View widget) {
									showMore();
								}
							};
            		            
            					builder3
                                .setSpan(theMore,
                                    builder3.length(),
                                    builder3.length(), 0);
            					
            					// BufferType.SPANNABLE keeps the spans on the shown text so
            					// LinkMovementMethod can find them.
            					setText(builder3, BufferType.SPANNABLE);
            				}});
                    }
                    // onSingleTapConfirmed fires only after the double-tap timeout passes without
                    // a second tap, so a double tap does not open the post.
                    gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
						
						@Override
						public boolean onSingleTapConfirmed(MotionEvent e) {
				        	// Builds the same bundle as the span handlers and opens the post
				        	// through the same openPost call with false.
				        	if (HalfPriceAndroidClientActivity.postClicksEnabled) {
				    			if (postId != null) {
				    				final Bundle bundle = new Bundle();
				    				bundle.putInt("position", position);
				    				bundle.putString("postId", postId);
				    				if (activityModel != null && postModel != null) {
				    					
				    					bundle.putString("moodsActivityModel", activityModel.toString());
				    					bundle.putString("moodsPostModel", postModel.toString());

				    					postModel.getData().getMoodsBodyModel().getMoodsMediaModel();
				    						
				    				}
				    				if (fragment instanceof MoodsGroupWallFragment) {
				    					bundle.putString("groupName", ((MoodsGroupWallFragment)fragment).groupName);
				    					bundle.putString("groupId", ((MoodsGroupWallFragment)fragment).groupId);
				    					bundle.putString("groupDesc", ((MoodsGroupWallFragment)fragment).groupDesc);
				    					bundle.putString("groupImg", ((MoodsGroupWallFragment)fragment).groupImg);
				    				}
				    				HalfPriceAndroidClientActivity.getInstance().moodsManager.openPost(bundle, false);
				    			}
				    		}
				        	// The detector's answer is ignored, because the touch listener below
				        	// returns true for every event regardless.
				        	return false;
						}
						
						@Override
						public boolean onDoubleTapEvent(MotionEvent e) {
							return false;
						}
						
						@Override
						public boolean onDoubleTap(MotionEvent e) {
							return false;
						}
					});
                    
					// Returning true keeps the event from LinkMovementMethod, so the whole-text
					// link does not open the post a second time; the detector alone answers taps
					// through onSingleTapConfirmed.
					setOnTouchListener(new OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {

			                gestureDetector.onTouchEvent(event);
							return true;
						}
					});
				}
            }
        });
        
        
    }

    /**
     * Shortens the text to the collapsed lines and appends a "read more" link
     */
    public final void collapseText() {
    	// Without a stored text the method returns and the view keeps whatever it shows.
    	if (fullText != null) {
        setLinksClickable(true);
        
        // getLayout() is null before the view is laid out, so every layout read below can throw;
        // the catch prints the trace and leaves the current text in place.
        try {
            // The cut offset is measured only for a new post, because for the same post the layout
            // may already hold the collapsed or expanded text instead of fullText.
            if (TextUtils.isEmpty(lastPostId) || (!TextUtils.isEmpty(lastPostId) && !lastPostId.equals(postId))) {
                // With four collapsed lines this is getLineEnd(3), the offset just past the fourth
                // line.
                lastLineEnd = getLayout().getLineEnd(collapsedLines - 1);
            }
            lastPostId = postId;
            
            
             new StringBuilder().append("mFullText.toString().length():: ").append(fullText.toString().length());
            // Counts how many of the four kept lines end in a hard line break, slicing fullText
            // with each line's layout start and end.
            int lineCount = 0;
            for (int i = 0; i < collapsedLines; i++) {
            	new StringBuilder().append("getLayout().getLineStart(i):: ").append(getLayout().getLineStart(i));
            	new StringBuilder().append("getLayout().getLineEnd(i):: ").append(getLayout().getLineEnd(i));
            	if (fullText.toString().substring(getLayout().getLineStart(i), getLayout().getLineEnd(i)).endsWith("\n")) {
            		lineCount++;
            	}
			}

            // With at least three of the four lines ended by newlines, a fourth line shorter than
            // 13 characters is kept whole instead of being cut. For example, a fourth line from
            // offset 120 to 150 (30 characters) is cut at lastLineEnd - 13 = 137, while one from
            // 120 to 128 is kept up to 128.
            if (lineCount >= collapsedLines - 1) {
            	new StringBuilder().append("last line length:: ").append(fullText.toString().substring(getLayout().getLineStart(collapsedLines - 1), getLayout().getLineEnd(collapsedLines - 1)).length());
            	
            	// 13 characters are left for the "... read more" suffix
            	String text = fullText.toString().substring(0, (fullText.toString().substring(getLayout().getLineStart(collapsedLines - 1), getLayout().getLineEnd(collapsedLines - 1)).length() >= 13) ? lastLineEnd - 13 : lastLineEnd );
                // A trailing newline is dropped so the suffix stays on the last kept line rather
                // than starting a fifth.
                if (text.endsWith("\n")) {
                    text = text.substring(0, text.length() - 1);
                }
                
            	// The suffix is 13 characters, three dots plus " read more"; its last nine, "read
            	// more", form the expand link below.
            	final String ss = text + "... read more";
                
                
                // The text is replaced only when the loader calls back, with spans laid on the
                // string it returns.
                EmojiCache.getInstance().loadEmojis(ss, expandedStates, emojiOwner, new EmojiCache.EmojiLoadingListener() {
        			
        			
        			@Override
        			public void onEmojisLoaded(final CharSequence ss) {
        			    setMovementMethod(LinkMovementMethod.getInstance());
        		        final SpannableStringBuilder builder3 = new SpannableStringBuilder(ss);

        			        if(smallSuffix){
                    			builder3
        			            .setSpan(new RelativeSizeSpan(0.7f),
                                builder3.length() - 9,
                                builder3.length(), 0);
        			        }
        			        
        			  
                        LinkClickableSpan theMore1 = new LinkClickableSpan(Color.rgb(0, 0, 0)) {
        						
        						@Override
        						public void onClick(View widget) {
        					        	if (HalfPriceAndroidClientActivity.postClicksEnabled) {
        					    			if (postId != null) {
        					    				final Bundle bundle = new Bundle();
        					    				bundle.putInt("position", position);
        					    				bundle.putString("postId", postId);
        					    				if (activityModel != null && postModel != null) {
        					    					
        					    					bundle.putString("moodsActivityModel", activityModel.toString());
        					    					bundle.putString("moodsPostModel", postModel.toString());

        					    					postModel.getData().getMoodsBodyModel().getMoodsMediaModel();
        					    						
        					    				}
        					    				if (fragment instanceof MoodsGroupWallFragment) {
        					    					bundle.putString("groupName", ((MoodsGroupWallFragment)fragment).groupName);
        					    					bundle.putString("groupId", ((MoodsGroupWallFragment)fragment).groupId);
        					    					bundle.putString("groupDesc", ((MoodsGroupWallFragment)fragment).groupDesc);
        					    					bundle.putString("groupImg", ((MoodsGroupWallFragment)fragment).groupImg);
        					    				}
        					    				HalfPriceAndroidClientActivity.getInstance().moodsManager.openPost(bundle, false);
        					    			}
        					    		}
        					        	}
        					};
        		            
        					// Everything before the last nine characters, the three dots included,
        					// opens the post.
        					builder3
        		            .setSpan(theMore1,
        		                0,
        		                builder3.length() - 9, 0);
        		            
                        LinkClickableSpan theMore = new LinkClickableSpan(Color.rgb(33, 150, 243)) {
							
							@Override
							public void onClick(View widget) {
								showMore();
							}
						};
        		            
        					// The last nine characters, "read more", expand the text through
        					// showMore.
        					builder3
                            .setSpan(theMore,
                                builder3.length() - 9,
                                builder3.length(), 0);
        					
        					setText(builder3, BufferType.SPANNABLE);
        				}});
            } else {
            	
            	// Here 13 characters are always taken off the fourth line's end; lastLineEnd of at
            	// least 14 leaves at least one character, so 200 keeps offsets 0 to 187 and 14
            	// keeps one.
            	if (lastLineEnd >= 14) {
                	new StringBuilder().append(lastLineEnd);
                	
                	String text = fullText.toString().substring(0, lastLineEnd - 13);
                    if (text.endsWith("\n")) {
                        text = text.substring(0, text.length() - 1);
                    }
                    
                	final String ss = text + "... read more";
                    
                    
                    EmojiCache.getInstance().loadEmojis(ss, expandedStates, emojiOwner, new EmojiCache.EmojiLoadingListener() {
            			
            			
            			@Override
            			public void onEmojisLoaded(final CharSequence ss) {
            			    setMovementMethod(LinkMovementMethod.getInstance());
            		        final SpannableStringBuilder builder3 = new SpannableStringBuilder(ss);

            			        if(smallSuffix){
                        			builder3
            			            .setSpan(new RelativeSizeSpan(0.7f),
                                    builder3.length() - 9,
                                    builder3.length(), 0);
            			        }
            			        
            			  
                            LinkClickableSpan theMore1 = new LinkClickableSpan(Color.rgb(0, 0, 0)) {
            						
            						@Override
            						public void onClick(View widget) {
            					        	if (HalfPriceAndroidClientActivity.postClicksEnabled) {
            					    			if (postId != null) {
            					    				final Bundle bundle = new Bundle();
            					    				bundle.putInt("position", position);
            					    				bundle.putString("postId", postId);
            					    				if (activityModel != null && postModel != null) {
            					    					
            					    					bundle.putString("moodsActivityModel", activityModel.toString());
            					    					bundle.putString("moodsPostModel", postModel.toString());

            					    					postModel.getData().getMoodsBodyModel().getMoodsMediaModel();
            					    						
            					    				}
            					    				if (fragment instanceof MoodsGroupWallFragment) {
            					    					bundle.putString("groupName", ((MoodsGroupWallFragment)fragment).groupName);
            					    					bundle.putString("groupId", ((MoodsGroupWallFragment)fragment).groupId);
            					    					bundle.putString("groupDesc", ((MoodsGroupWallFragment)fragment).groupDesc);
            					    					bundle.putString("groupImg", ((MoodsGroupWallFragment)fragment).groupImg);
            					    				}
            					    				HalfPriceAndroidClientActivity.getInstance().moodsManager.openPost(bundle, false);
            					    			}
            					    		}
            					        	}
            					};
            		            
            					builder3
            		            .setSpan(theMore1,
            		                0,
            		                builder3.length() - 9, 0);
            		            
                            LinkClickableSpan theMore = new LinkClickableSpan(Color.rgb(33, 150, 243)) {
								
								@Override
								public void onClick(View widget) {
									showMore();
								}
							};
            		            
            					builder3
                                .setSpan(theMore,
                                    builder3.length() - 9,
                                    builder3.length(), 0);
            					
            					setText(builder3, BufferType.SPANNABLE);
            				}});
                } else {
                	// When the four lines end within 13 characters, the text now shown is used
                	// whole, and its trailing newline is dropped only if another character
                	// remains.
                	String text = this.getText().toString();
                    if (text.endsWith("\n") && text.length() > 1) {
                        text = text.substring(0, text.length() - 1);
                    }
                	final String ss = text + "... read more";
                    EmojiCache.getInstance().loadEmojis(ss, expandedStates, emojiOwner, new EmojiCache.EmojiLoadingListener() {
            			
            			@Override
            			public void onEmojisLoaded(final CharSequence ss) {
            			    setMovementMethod(LinkMovementMethod.getInstance());
            		        final SpannableStringBuilder builder3 = new SpannableStringBuilder(ss);

            			        if(smallSuffix){
                        			builder3
            			            .setSpan(new RelativeSizeSpan(0.7f),
                                    builder3.length() - 9,
                                    builder3.length(), 0);
            			        }
            			        
            			  
                        LinkClickableSpan theMore1 = new LinkClickableSpan(Color.rgb(0, 0, 0)) {
        						
        						@Override
        						public void onClick(View widget) {
        					        	if (HalfPriceAndroidClientActivity.postClicksEnabled) {
        					    			if (postId != null) {
        					    				final Bundle bundle = new Bundle();
        					    				bundle.putInt("position", position);
        					    				bundle.putString("postId", postId);
        					    				if (activityModel != null && postModel != null) {
        					    					
        					    					bundle.putString("moodsActivityModel", activityModel.toString());
        					    					bundle.putString("moodsPostModel", postModel.toString());

        					    					postModel.getData().getMoodsBodyModel().getMoodsMediaModel();
        					    						
        					    				}
        					    				if (fragment instanceof MoodsGroupWallFragment) {
        					    					bundle.putString("groupName", ((MoodsGroupWallFragment)fragment).groupName);
        					    					bundle.putString("groupId", ((MoodsGroupWallFragment)fragment).groupId);
        					    					bundle.putString("groupDesc", ((MoodsGroupWallFragment)fragment).groupDesc);
        					    					bundle.putString("groupImg", ((MoodsGroupWallFragment)fragment).groupImg);
        					    				}
        					    				HalfPriceAndroidClientActivity.getInstance().moodsManager.openPost(bundle, false);
        					    			}
        					    		}
        					        	}
        					};
        		            
        					builder3
        		            .setSpan(theMore1,
        		                0,
        		                builder3.length() - 9, 0);
        		            
                        LinkClickableSpan theMore = new LinkClickableSpan(Color.rgb(33, 150, 243)) {
							
							@Override
							public void onClick(View widget) {
								showMore();
							}
						};
        		            
        					builder3
                            .setSpan(theMore,
                                builder3.length() - 9,
                                builder3.length(), 0);
        					
        					setText(builder3, BufferType.SPANNABLE);
        				}});
                    
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    	}
    }
    
    /**
     * Shows the whole text followed by a "show less" link
     */
    public final void showMore() {
    	// Without a stored text the method returns and the view keeps whatever it shows.
    	if (fullText != null) {
        setLinksClickable(true);
        // Lifting maxLines lets the full text use as many lines as it needs.
        setMaxLines(Integer.MAX_VALUE);

        // " show less" is ten characters; the last nine, "show less", become the collapse link,
        // and the leading space joins the open-post span.
        final String ss = fullText + " show less";
        final int totalLength = ss.length();

        // setText passes text through the view's filters, so the length cap is set to exactly the
        // expanded string. For example, a 50-character post gives a cap of 60. The filter stays on
        // the view until a later makeExpandable clears it.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(totalLength)});
        new StringBuilder().append("showMore -> totalLength: ").append(ss.length());
        
        
        // The expanded text appears only once the loader calls back; spans are placed on the
        // string it returns.
        EmojiCache.getInstance().loadEmojis(ss, this.expandedStates, emojiOwner, new EmojiCache.EmojiLoadingListener() {
			
			
			@Override
			public void onEmojisLoaded(final CharSequence ss) {
			    setMovementMethod(LinkMovementMethod.getInstance());
		        final SpannableStringBuilder builder1 = new SpannableStringBuilder(ss);
		        
		        LinkClickableSpan theMore1 = new LinkClickableSpan(Color.rgb(0, 0, 0)) {
						
						@Override
						public void onClick(View widget) {
					        	if (HalfPriceAndroidClientActivity.postClicksEnabled) {
					    			if (postId != null) {
					    				final Bundle bundle = new Bundle();
					    				bundle.putInt("position", position);
					    				bundle.putString("postId", postId);
					    				if (activityModel != null && postModel != null) {
					    					
					    					bundle.putString("moodsActivityModel", activityModel.toString());
					    					bundle.putString("moodsPostModel", postModel.toString());

					    					postModel.getData().getMoodsBodyModel().getMoodsMediaModel();
					    						
					    				}
					    				if (fragment instanceof MoodsGroupWallFragment) {
					    					bundle.putString("groupName", ((MoodsGroupWallFragment)fragment).groupName);
					    					bundle.putString("groupId", ((MoodsGroupWallFragment)fragment).groupId);
					    					bundle.putString("groupDesc", ((MoodsGroupWallFragment)fragment).groupDesc);
					    					bundle.putString("groupImg", ((MoodsGroupWallFragment)fragment).groupImg);
					    				}
					    				HalfPriceAndroidClientActivity.getInstance().moodsManager.openPost(bundle, false);
					    			}
					    		}
					        	}
					};
		            
					builder1
		            .setSpan(theMore1,
		                0,
		                builder1.length() - 9, 0);
					
                LinkClickableSpan theMore = new LinkClickableSpan(Color.rgb(33, 150, 243)) {
						
						@Override
						public void onClick(View widget) {
							// Tapping "show less" runs collapseText, which for the same post
							// reuses the cached cut offset instead of measuring the expanded
							// layout.
							collapseText();
						}
					};
		            
					builder1
                    .setSpan(theMore,
                        builder1.length() - 9,
                        builder1.length(), 0);
					
					setText(builder1, BufferType.SPANNABLE);
				}});
    	}
    }

	@Override
	public void scrollTo(int x, int y) {
		// Scroll requests are ignored so the text never scrolls inside the view
	}
}

/*
 * Binds five parallel lists (names, local paths, statuses, ids and upload file names) to the rows
 * of a greeting list, reading index i of each list for row i. Each row's play button background
 * holds its state: play, stop, upload, error or none. The click handler picks its action by
 * comparing that background by reference with the adapter's cached drawables. One shared
 * MediaPlayer plays local files under transient audio focus, while uploads and retries run on
 * background threads through the greetings manager. setActiveGreeting and setVoicemailGreeting
 * must be called before rows are bound outside edit mode, and setEditMode(true) builds the per-row
 * selection flags that edit mode reads.
 */
package ph.privivex.nce.more.adapters;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.Constants;
import ph.privivex.nce.GenericDialog;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.database.GreetingsTable;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.more.GreetingEdit;
import ph.privivex.nce.more.GreetingsManager;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.FontUtils;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.StringUtils;

public class GreetingsAdapter extends BaseAdapter {

    public Context context;
    /**
     * The five greeting lists are parallel. getCount uses only greetingNames, so the other four
     * lists need at least as many entries or getView's get(position) throws.
     */
    public ArrayList<String> greetingNames;
    public ArrayList<String> greetingPaths;
    public ArrayList<Integer> greetingStatuses;
    public ArrayList<String> greetingFileNames;
    public ArrayList<Integer> greetingIds;
    /**
     * A single player serves every row, so starting one greeting stops and resets whatever was
     * playing before.
     */
    public MediaPlayer mediaPlayer;

    private LayoutParams nameLayoutParams;
    private LayoutParams checkBoxLayoutParams;
    private LayoutInflater inflater;

    private AudioManager audioManager;
    /**
     * These drawables are loaded once and then compared with == in the click handler. A row only
     * reacts to clicks if its background was set to one of these exact objects.
     */
    Drawable playIcon;
    Drawable stopIcon;
    private Drawable checkedIcon;
    private Drawable uncheckedIcon;
    private Drawable uploadIcon;
    private Drawable errorIcon;

    GreetingsManager greetingsManager;
    /**
     * These three lists are kept in step by the checkbox listener. Entries are added only when the
     * name is not already present, so rebinding a checked row does not duplicate it.
     */
    public ArrayList<String> selectedIds;
    public ArrayList<String> selectedPaths;
    public ArrayList<String> selectedNames;
    /**
     * Holds one checked flag per position. It stays null until setEditMode(true) fills it with
     * false for every name.
     */
    private ArrayList<Boolean> selections;
    EventBus eventBus;

    /**
     * Holds the name of the last greeting started. A row shows the stop icon only while the player
     * is playing and this value equals the row's name.
     */
    private String playingGreeting;
    /**
     * Holds the name whose upload was just started. getView shows a spinner for that row while the
     * upload queue holds an "http" entry.
     */
    private String pendingGreeting;
    public String activeGreeting;
    private String voicemailGreeting;
    private GenericDialog dialog;

    private GreetingEdit greetingEdit;
    private boolean editMode = false;
    /**
     * Read once in the constructor. It only chooses which "active" label text is shown.
     */
    private boolean voicemailEnabled = false;
    private String TAG = GreetingsAdapter.class.getSimpleName();

    /**
     * Caches one row's child views in the row's tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView nameView;
        ImageView playButton;
        TextView statusView;
        CheckBox selectBox;
        CheckBox voicemailBox;
        LinearLayout rowContainer;
        ProgressBar progressBar;
    }

    public GreetingsAdapter(Context context, ArrayList<Integer> greetingStatuses, ArrayList<String> greetingNames, ArrayList<String> greetingPaths,
                            ArrayList<Integer> greetingIds, ArrayList<String> greetingFileNames) {
        this.context = context;
        this.greetingNames = greetingNames;
        this.greetingPaths = greetingPaths;
        this.greetingStatuses = greetingStatuses;
        this.greetingFileNames = greetingFileNames;
        this.greetingIds = greetingIds;

        inflater = LayoutInflater.from(context);
        mediaPlayer = new MediaPlayer();
        // The audio manager comes from the SIP service. The same service's focus listener is
        // passed when focus is requested and again when it is abandoned.
        audioManager = SipManager.getInstance().getHalfPriceService().getAudioManager();

        playIcon = context.getResources().getDrawable(R.drawable.m42_ic_play);
        stopIcon = context.getResources().getDrawable(R.drawable.m43_ic_stop);
        checkedIcon = Utils.getCheckedDrawable();
        uncheckedIcon = context.getResources().getDrawable(R.drawable.ic_checkbox_blank_outline_grey600_36dp);
        uploadIcon = context.getResources().getDrawable(R.drawable.m40_ic_upload_gray_36);
        errorIcon = context.getResources().getDrawable(R.drawable.m44_ic_warning_orange);

        selectedIds = new ArrayList<String>();
        selectedNames = new ArrayList<String>();
        selectedPaths = new ArrayList<String>();

        eventBus = EventBus.getDefault();
        dialog = new GenericDialog();
        greetingEdit = GreetingEdit.newInstance();

        //Config
        String greetingVMSettings = "";
        if (HalfPriceAndroidClientActivity.getInstance() != null
                && HalfPriceAndroidClientActivity.getInstance().moreManager != null
                && HalfPriceAndroidClientActivity.getInstance().moreManager.greetingVoicemailFragment != null
                && HalfPriceAndroidClientActivity.getInstance().moreManager.greetingVoicemailFragment.pendingSettings != null
                && !HalfPriceAndroidClientActivity.getInstance().moreManager.greetingVoicemailFragment.pendingSettings.equals("")) {
            greetingVMSettings = HalfPriceAndroidClientActivity.getInstance().moreManager.greetingVoicemailFragment.pendingSettings;
        } else {
            greetingVMSettings = Prefs.getString2("GreetingVoicemailSettings", "false;false");
        }


        // Only the field before the first ';' is used. For example, "true;false" gives "true",
        // which enables voicemail, and the default "false;false" disables it.
        String vmEnabled = greetingVMSettings.split(";")[0];
        voicemailEnabled = (vmEnabled.equals("true")) ? true : false;

    }

    @Override
    public int getCount() {
        // The row count comes from the names list alone.
        return greetingNames.size();
    }

    @Override
    public Object getItem(int position) {
        // The item is the greeting name, and the item id is simply the position.
        return greetingNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated only when there is no recycled view; otherwise the holder stored
        // in its tag is reused.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.greetings_row, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.playButton = (ImageView) rowView.findViewById(R.id.greeting_play);
            viewHolder.nameView = (TextView) rowView.findViewById(R.id.greeting_name);
            viewHolder.statusView = (TextView) rowView.findViewById(R.id.greeting_status);
            viewHolder.rowContainer = (LinearLayout) rowView.findViewById(R.id.greetings_row_container);
            viewHolder.selectBox = (CheckBox) rowView.findViewById(R.id.greeting_select);
            viewHolder.voicemailBox = (CheckBox) rowView.findViewById(R.id.greeting_voicemail);
            viewHolder.progressBar = (ProgressBar) rowView.findViewById(R.id.generic_progress);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // All five values for this row are captured as finals, so the listeners created below act
        // on this row's data even after the view is recycled for another position.
        final String name = greetingNames.get(position);
        final String path = greetingPaths.get(position);
        final String fileName = greetingFileNames.get(position);
        final int status = greetingStatuses.get(position);
        final int id = greetingIds.get(position);

        final ViewHolder finalHolder = viewHolder;

        // The listener is replaced on every bind. It branches on the button's current background:
        // play, stop, upload or error. A null background, as on processing rows, matches none of
        // them, so the click does nothing.
        viewHolder.playButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getBackground() == playIcon) {
                    StringBuilder sb = new StringBuilder("Start playGreeting :: ").append(name).append(" - ").append(playingGreeting);

                    // If the file is missing, the stored path is cleared in the table and an error
                    // is shown. On a later rebind, the empty path makes the row show the upload
                    // icon.
                    File f = new File(path);
                    if (f.exists()) {
                        try {
                            // When a different greeting was playing, the rows are rebound so that
                            // getView recomputes the icons of the other rows.
                            if (playingGreeting != null && !playingGreeting.equals(name)) {
                                notifyDataSetChanged();
                                finalHolder.playButton.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalHolder.playButton.setBackgroundDrawable(playIcon);

                                    }
                                });
                            }

                            finalHolder.playButton.setBackgroundDrawable(stopIcon);
                            playingGreeting = name;

                            // stop() is called only while playing. reset() returns the player to
                            // its idle state so that setDataSource can be called again for the new
                            // file.
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }

                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(path);
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            // prepare() is synchronous and runs on the UI thread here. Transient
                            // focus on the music stream is requested only after playback has
                            // started.
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            audioManager.requestAudioFocus(SipManager.getInstance().getHalfPriceService().audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                            // When playback finishes, the play icon is restored, the rows are
                            // rebound and the audio focus requested above is abandoned.
                            mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    finalHolder.playButton.setBackgroundDrawable(playIcon);
                                    notifyDataSetChanged();
                                    SipManager.getInstance().getHalfPriceService().getAudioManager().abandonAudioFocus(SipManager.getInstance().getHalfPriceService().audioFocusListener);
                                }
                            });
                        } catch (Exception e) {
                            // Any failure while setting up the player lands here. The path is
                            // cleared just as for a missing file, and the error snackbar is posted
                            // to the UI thread.
                            e.printStackTrace();
                            finalHolder.playButton.setBackgroundDrawable(playIcon);
                            GreetingsTable.updatePath(id, "");
                            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                public void run() {
                                    SnackBarManager.showMessage(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.user_greetings_error);
                                }
                            });
                        }
                    } else {
                        GreetingsTable.updatePath(id, "");
                        SnackBarManager.showMessage(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.user_greetings_error);
                    }
                } else if (v.getBackground() == stopIcon) {
                    // This branch stops playback and releases focus. It does not reset the player,
                    // because the next play click resets it first.
                    if (mediaPlayer != null) {
                        finalHolder.playButton.setBackgroundDrawable(playIcon);
                        finalHolder.playButton.invalidate();
                        mediaPlayer.stop();
                        audioManager.abandonAudioFocus(SipManager.getInstance().getHalfPriceService().audioFocusListener);
                    }
                } else if (v.getBackground() == uploadIcon) {
                    // An upload is offered only outside edit mode and only while the shared upload
                    // queue is empty, so at most one upload is started from here at a time.
                    if (!editMode && GreetingsManager.uploadQueue.size() <= 0) {
                        if (NetworkUtils.isConnected(VoopeeApplication.getAppContext())
                                && Utils.isActive(Common.getInstance().getAccountStatus())) {
                            // pendingGreeting is set before the rebind so that getView can show
                            // this row's spinner once the queue fills.
                            pendingGreeting = name;
                            notifyDataSetChanged();

                            // With storage read permission, the upload runs on a new thread so it
                            // stays off the UI thread. Without it, the permission is requested
                            // instead and no upload starts.
                            if (PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                Thread background = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        greetingsManager.upload(fileName, name, id);
                                    }
                                });

                                background.start();
                            } else {
                                PermissionUtils.requestPermissionWithSettings(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.READ_EXTERNAL_STORAGE, StringUtils.getString(R.string.read_external_files_rationale), 888, 0, PermissionUtils.VIEW_CALL_SCREEN);
                            }
                        } else {
                            // When offline or the account is not active, a one-button dialog is
                            // shown. The empty negative text leaves only OK.
                            GenericMaterialDialog mDialog = new GenericMaterialDialog(context).setDialogType(22);
                            mDialog.positiveButtonText = StringUtils.getString(R.string.generic_ok).toUpperCase();
                            mDialog.negativeButtonText = "";
                            GenericMaterialDialog.titleText = StringUtils.getString(R.string.more_suspension_title);
                            mDialog.setMessage(StringUtils.getString(R.string.more_rate_suspension_body)).show();
                        }
                    }
                } else if (v.getBackground() == errorIcon) {
                    // A retry is allowed only outside edit mode, while online with an active
                    // account, and only while the greetings table has fewer than 10 rows.
                    // Otherwise the limit message is shown.
                    if (!editMode) {
                        if (NetworkUtils.isConnected(VoopeeApplication.getAppContext())
                                && Utils.isActive(Common.getInstance().getAccountStatus())) {
                            if (GreetingsTable.getCount() < 10) {
                                // The processing state is shown right away on this row, before the
                                // retry thread starts.
                                finalHolder.progressBar.setVisibility(View.VISIBLE);
                                finalHolder.statusView.setVisibility(View.VISIBLE);
                                finalHolder.statusView.setTextColor(Color.GRAY);
                                finalHolder.statusView.setText(StringUtils.getString(R.string.user_greetings_processing));
                                final File f = new File(path);
                                Thread retryBG = new Thread(new Runnable() {
                                    public void run() {
                                        greetingsManager.retryUpload(id, f);
                                    }
                                });

                                retryBG.start();
                            } else {
                                SnackBarManager.showMessage(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.user_greetings_error_limit);
                            }
                        } else {
                            GenericMaterialDialog mDialog = new GenericMaterialDialog(context).setDialogType(22);
                            mDialog.positiveButtonText = StringUtils.getString(R.string.generic_ok).toUpperCase();
                            mDialog.negativeButtonText = "";
                            GenericMaterialDialog.titleText = StringUtils.getString(R.string.more_suspension_title);
                            mDialog.setMessage(StringUtils.getString(R.string.more_rate_suspension_body)).show();
                        }
                    }
                }
            }
        });

        // This listener is attached before getView calls setChecked. Those calls therefore fire it
        // with this row's values, which re-syncs selections and the selected lists on each bind.
        viewHolder.selectBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    selections.set(position, true);
                    if (!selectedNames.contains(name)) {
                        selectedIds.add(String.valueOf(status));
                        selectedNames.add(name);
                        selectedPaths.add(path);
                        if (editMode) {
                            // In edit mode, the action button receives the current number of
                            // selected entries.
                            HalfPriceAndroidClientActivity.getInstance().moreManager.greetingsView.updateActionButton(selectedIds.size());
                        }
                    }
                    finalHolder.selectBox.setButtonDrawable(checkedIcon);
                } else {
                    selections.set(position, false);
                    finalHolder.selectBox.setButtonDrawable(uncheckedIcon);
                    // Each list removes its first element equal to the row's value.
                    selectedIds.remove(String.valueOf(status));
                    selectedNames.remove(name);
                    selectedPaths.remove(path);
                    if (editMode) {
                        HalfPriceAndroidClientActivity.getInstance().moreManager.greetingsView.updateActionButton(selectedIds.size());
                    }
                }
            }
        });

        // In edit mode, tapping the name opens the editor. Row 0, rows with an empty path and rows
        // with status -1 are excluded.
        if (editMode) {
            viewHolder.nameView.setClickable(true);
            viewHolder.nameView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position != 0 && editMode) {
                        if (!path.equals("") && !(status == -1)) {

                            if (greetingEdit != null) {

                                greetingEdit.originalName = name;
                                greetingEdit.greetingPath = String.valueOf(status);
                                greetingEdit.show(HalfPriceAndroidClientActivity.getInstance().moreManager.greetingsView.getChildFragmentManager(), "edit-greeting");
                            }
                        }
                    }
                }
            });
        } else {
            viewHolder.nameView.setClickable(false);
        }

        // The row shape depends on the row's place in the list. For example, with 3 rows the
        // backgrounds are "top", "mid" and "bottom". With 1 row the background is "single".
        if (position == 0 && getCount() == 1) {
            viewHolder.rowContainer.setBackgroundDrawable(Common.getRowBackground(context, "single"));
        } else if (position == 0 && getCount() > 1) {
            viewHolder.rowContainer.setBackgroundDrawable(Common.getRowBackground(context, "top"));
        } else if (position == getCount() - 1) {
            viewHolder.rowContainer.setBackgroundDrawable(Common.getRowBackground(context, "bottom"));
        } else {
            viewHolder.rowContainer.setBackgroundDrawable(Common.getRowBackground(context, "mid"));
        }

        // The display name drops every ".m4a" occurrence. The stored name is left unchanged.
        viewHolder.nameView.setText((name.replace(".m4a", "")));
        viewHolder.rowContainer.setGravity(Gravity.CENTER_VERTICAL);

        // New layout params are created on each bind and applied to the name view at the end. The
        // weight of 1 lets the name fill the remaining width.
        nameLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);

        if (mediaPlayer.isPlaying() && playingGreeting.equals(name)) {
            viewHolder.playButton.setBackgroundDrawable(stopIcon);
        } else {
            // An empty path means the greeting is not stored locally. The row shows a spinner only
            // while an upload for this name is queued; otherwise it shows the upload icon with
            // gray italic text.
            if (path.equals("")) {
                if (GreetingsManager.uploadQueue.toString().contains("http")
                        && GreetingsManager.uploadQueue.size() > 0
                        && name.equals(pendingGreeting)) {
                    viewHolder.progressBar.setVisibility(ProgressBar.VISIBLE);
                    viewHolder.statusView.setVisibility(View.GONE);
                } else {
                    viewHolder.progressBar.setVisibility(ProgressBar.INVISIBLE);
                    viewHolder.playButton.setBackgroundDrawable(uploadIcon);
                    viewHolder.nameView.setTypeface(FontUtils.getDefaultTypeface(), Typeface.ITALIC);
                    viewHolder.nameView.setTextColor(Color.GRAY);
                    viewHolder.statusView.setVisibility(View.GONE);
                }
            } else {
                StringBuilder s = new StringBuilder("id::").append(status).append(" name::").append(name);

                // Status 0 means processing. The button background is set to null, which disables
                // every click branch until the status changes.
                if (status == 0) {
                    viewHolder.progressBar.setVisibility(ProgressBar.VISIBLE);
                    viewHolder.playButton.setBackgroundDrawable(null);
                    viewHolder.nameView.setTypeface(FontUtils.getDefaultTypeface(), Typeface.ITALIC);
                    viewHolder.nameView.setTextColor(Color.GRAY);
                    viewHolder.statusView.setTextColor(Color.GRAY);
                    viewHolder.statusView.setVisibility(View.VISIBLE);
                    viewHolder.statusView.setText(StringUtils.getString(R.string.user_greetings_processing));
                } else if (status == -1) {
                    viewHolder.progressBar.setVisibility(ProgressBar.INVISIBLE);
                    viewHolder.playButton.setBackgroundDrawable(errorIcon);
                    viewHolder.nameView.setTypeface(FontUtils.getDefaultTypeface(), Typeface.ITALIC);
                    viewHolder.nameView.setTextColor(Color.GRAY);
                    viewHolder.statusView.setVisibility(View.VISIBLE);
                    viewHolder.statusView.setTextColor(Color.RED);
                    viewHolder.statusView.setText(StringUtils.getString(R.string.user_greetings_failed));
                } else {
                    // Any other status is treated as ready, so the row shows the play icon and
                    // normal black text.
                    viewHolder.progressBar.setVisibility(ProgressBar.INVISIBLE);
                    viewHolder.playButton.setBackgroundDrawable(playIcon);
                    viewHolder.nameView.setTypeface(FontUtils.getDefaultTypeface(), Typeface.NORMAL);
                    viewHolder.nameView.setTextColor(Color.BLACK);
                    viewHolder.statusView.setVisibility(View.INVISIBLE);
                }
            }
        }

        viewHolder.playButton.setVisibility(View.VISIBLE);

        checkBoxLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f);
        // In edit mode, the stored flag is restored when selections covers this position. Rows
        // beyond its size, for example after updateData adds greetings, start unchecked.
        if (editMode) {
            checkBoxLayoutParams.rightMargin = Utils.dpToPx(8);
            checkBoxLayoutParams.leftMargin = Utils.dpToPx(8);
            viewHolder.voicemailBox.setVisibility(View.GONE);
            viewHolder.selectBox.setButtonDrawable(uncheckedIcon);
            viewHolder.selectBox.setEnabled(true);

            boolean isChecked = false;

            if (selections != null && selections.size() > position)
                isChecked = selections.get(position);

            viewHolder.selectBox.setChecked(isChecked);
            viewHolder.selectBox.setButtonDrawable(isChecked ? checkedIcon : uncheckedIcon);

            // Row 0's checkbox is made invisible rather than gone, so the row keeps its layout.
            // This matches row 0 being excluded from editing above.
            if (position != 0) {
                viewHolder.selectBox.setVisibility(CheckBox.VISIBLE);
            } else {
                viewHolder.selectBox.setVisibility(CheckBox.INVISIBLE);
            }
        } else {
            checkBoxLayoutParams.rightMargin = 0;
            checkBoxLayoutParams.leftMargin = Utils.dpToPx(8);
            viewHolder.selectBox.setChecked(false);
            viewHolder.selectBox.setEnabled(false);

            new StringBuilder("activeGreeting :: ").append(activeGreeting);
            // The active greeting gets a red label, whose wording depends on the voicemail
            // setting.
            if (activeGreeting.equals(name)) {
                viewHolder.statusView.setVisibility(View.VISIBLE);
                viewHolder.statusView.setTextColor(HalfPriceAndroidClientActivity.getInstance().getResources().getColor(R.color.red));
                if (voicemailEnabled) {
                    viewHolder.statusView.setText(StringUtils.getString(R.string.user_greetings_active2).toLowerCase());
                } else {
                    viewHolder.statusView.setText(StringUtils.getString(R.string.user_greetings_active).toLowerCase());
                }
            } else {
                // The status text is hidden only when neither a spinner nor the failed text is
                // showing, so the processing and failed states set above stay visible.
                if (viewHolder.progressBar.getVisibility() != View.VISIBLE
                        && !viewHolder.statusView.getText().toString().equals(StringUtils.getString(R.string.user_greetings_failed))) {
                    viewHolder.statusView.setVisibility(View.INVISIBLE);
                }
            }

            // Outside edit mode, the selection box is always gone. The voicemail box is visible
            // only on the voicemail greeting's row and invisible on the rest, which keeps row
            // widths equal.
            if (voicemailGreeting.equals(name)) {
                viewHolder.selectBox.setVisibility(CheckBox.GONE);
                viewHolder.voicemailBox.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectBox.setVisibility(CheckBox.GONE);
                viewHolder.voicemailBox.setVisibility(View.INVISIBLE);
            }
        }

        viewHolder.selectBox.setLayoutParams(checkBoxLayoutParams);
        viewHolder.nameView.setLayoutParams(nameLayoutParams);
        return rowView;
    }

    /**
     * Shows the lists given in place of the current ones.
     */
    public final void updateData(Context context, ArrayList<Integer> greetingStatuses, ArrayList<String> greetingNames,
                                 ArrayList<String> greetingPaths, ArrayList<Integer> greetingIds, ArrayList<String> greetingFileNames) {
        // The given lists replace the current ones without being copied. selections is not resized
        // here.
        this.context = context;
        this.greetingNames = greetingNames;
        this.greetingPaths = greetingPaths;
        this.greetingStatuses = greetingStatuses;
        this.greetingFileNames = greetingFileNames;
        this.greetingIds = greetingIds;
        notifyDataSetChanged();
    }

    public final void setVoicemailGreeting(String vGreeting) {
        // An empty name is replaced by Constants.labelAA, so an empty value never matches a row
        // name.
        voicemailGreeting = (vGreeting.equals("")) ? Constants.labelAA : vGreeting;
    }

    public final void setActiveGreeting(String aGreeting) {
        activeGreeting = (aGreeting.equals("")) ? Constants.labelAA : aGreeting;
    }

    public final void setEditMode(final Boolean enableEditMode) {
        // Entering edit mode stops any playback, so no row keeps a stop icon while checkboxes are
        // shown.
        editMode = enableEditMode;

        if (editMode) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        }

        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flags are rebuilt on the UI thread before the rebind, with one false per
                // current name, so every row starts unchecked.
                if (enableEditMode) {
                    selections = new ArrayList<Boolean>();
                    for (int i = 0; i < greetingNames.size(); i++) {
                        selections.add(false);
                    }
                }
                notifyDataSetChanged();
            }
        });
    }

    public final void stopPlayback() {
        // The rebind is posted only when something was playing. Once the player has stopped,
        // getView returns the playing row to its play icon.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }
}

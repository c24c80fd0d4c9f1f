/*
 * Plays dashcam recordings chosen from a list by pairing front and rear files that share a
 * timestamp into one play-list entry and streaming the selected side through the shared local web
 * server into the inherited FFmpeg player. onCreate reads the Intent, builds the play list and
 * sets the title and buttons. Playback starts only after onDownloadStart sets the mode to ONGOING,
 * which is also the only state from which finalizing stops streaming. A single-thread executor
 * posts play-time ticks every 200 ms to mHandler, which updates the seek bar and time labels on
 * the main thread. The same handler auto-hides the controls after five seconds.
 */
package com.jaltato.dashcam.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.adapter.RecListBaseAdapter;
import com.jaltato.dashcam.amba.core.AmbaFile;
import com.jaltato.dashcam.common.AmbaFileManager;
import com.jaltato.dashcam.common.dialog.DialogBase;
import com.jaltato.dashcam.common.dialog.ListDialog;
import com.jaltato.dashcam.common.dialog.MessageDialog;
import com.jaltato.dashcam.common.dialog.ProgressDialog;
import com.jaltato.dashcam.data.ListItem;
import com.jaltato.dashcam.data.RecListItem;
import com.jaltato.dashcam.util.Logger;
import com.jaltato.dashcam.web.SimpleWebServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class VideoPlayerActivity extends FFmpegBaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	public static final String REC_ITEM_LIST = "RecItemList";
	public static final String VIDEO_FULL_PATH = "VideoFullPath";
	public static final String VIDEO_POSITION = "VideoPosition";
	public static final String STORAGE_TYPE = "StorageType";
	public static final String VIDEO_LIST_INDEX = "VideoListIndex";
	public static final String VIDEO_INDEX = "VideoIndex";
	public static final String VIDEO_SAVE_PATH = "VideoSavePath";
	public static final String VIDEO_REMOTE_PATH = "VideoRemotePath";

	/**
	 * Message codes handled by mHandler. They must differ from each other and from
	 * SHOW_PROGRESS_DIALOG and AUTO_HIDE_CONTROL, because all of them share that one handler.
	 */
	private static final int MSG_PLAY_UPDATING = 275;
	private static final int MSG_EVERY_SECOND_TICK = 19;


	/**
	 * Lifecycle stage of playback. It is null until onDownloadStart sets ONGOING, and
	 * sendFinalizing moves it from ONGOING to FINALIZING.
	 */
	private enum ModeState{
		INITIALIZING,
		ONGOING,
		SWITCHING,
		FINALIZING,
		DELETING
	}

	private enum PlayState{
		PLAY,
		PAUSE
	}

	/**
	 * AUTOPLAY makes onPlayerCompletion advance to the next entry. It is mirrored by the selected
	 * state of the resume button, which the code reads back instead of storing the value.
	 */
	private enum RePlayState{
		AUTOPLAY,
		ONCEPLAY
	}

	private final float SOURCE_SCREEN_RATIO = 0.56f;

	private AmbaFileManager mAmbaFileManager;

	/**
	 * Set when the window loses focus, so the next onResume finishes the activity instead of
	 * resuming playback.
	 */
	private boolean markedFinishOnResume = false;

	private ModeState mModeState;

	/**
	 * Handler message codes used together with the MSG_ constants above.
	 */
	private final int SHOW_PROGRESS_DIALOG = 1;
	private final int AUTO_HIDE_CONTROL = 2;

	private final int AUTO_HIDE_CONTROL_TIME=5000;

	private ArrayList<AmbaFile> mRecList;
	private ArrayList<PlayListItem> mPlayList;

	private Button mControlResume;
	private Button mControlPlay;
	private Button mControlBack;
	private Button mControlNext;
	private Button mControlForward;
	private Button mControlBefore;
	private Button mControlChange;
	private Button mtitleBack;
	private Button mtitleMenu;
	private LinearLayout mTitleContainer;
	private RelativeLayout mControlContainer;
	private TextView mControlPlayTime;
	private TextView mControlEndTime;
	private TextView mtitleText;
	private SeekBar mControlSeekBar;

	private ProgressDialog mProgressDialog;

	/**
	 * -1 means the bottom bar's resting Y has not been captured yet. setToggleControls records it
	 * on its first call.
	 */
	private float mControlContainerYPosition = -1;

	/**
	 * Reset to 0 when moving to another entry, and set to the current play time when switching
	 * channel.
	 */
	private int mDeleteIndex;
	private int mSeekPosition;
	/**
	 * Position in mPlayList of the entry being shown. Prev/next buttons and auto-advance change
	 * it, and refreshView disables the buttons at either end so that taps keep it in range.
	 */
	private int mListIndex;
	/**
	 * Recording index requested by the caller through VIDEO_INDEX, or -1 when absent. initPlayList
	 * matches it against each file's index to choose the starting entry and channel.
	 */
	private int mIndex;
	private String mFullPath;
	private RecListItem.Position mPosition;

	private ScheduledFuture scheduledFuture;
	private ScheduledExecutorService scheduledThreadPool;

	/**
	 * Cleared in onResume and set in onPause.
	 */
	private boolean bActivitySuspended=true;

	private boolean mbShowControls = true;
	/**
	 * True after playback completes, until initPlayerMainThread starts the next video. While it is
	 * set, seek-bar drags are ignored.
	 */
	protected boolean mIsComplete = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the display on while this activity's window is visible, so the screen does not
		// time out during playback.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initView();

		initData();
	}

	private void initView(){
		mTitleContainer 	= (LinearLayout) findViewById(R.id.player_title_container);
		mControlContainer 	= (RelativeLayout) findViewById(R.id.player_control_container);
		mControlPlayTime 	= (TextView) findViewById(R.id.player_progress_play_time);
		mControlEndTime 	= (TextView) findViewById(R.id.player_progress_end_time);
		mtitleText  		= (TextView) findViewById(R.id.player_title);
		mControlSeekBar		= (SeekBar)  findViewById(R.id.player_progress);
		mControlResume 		= (Button) 	 findViewById(R.id.btn_player_resume);
		mControlPlay 		= (Button) 	 findViewById(R.id.btn_player_play);
		mControlBack 		= (Button)   findViewById(R.id.btn_player_back);
		mControlBefore		= (Button)   findViewById(R.id.btn_player_before);
		mControlForward		= (Button)   findViewById(R.id.btn_player_forwad);
		mControlNext		= (Button)   findViewById(R.id.btn_player_next);
		mControlChange 		= (Button)   findViewById(R.id.btn_player_change);
		mtitleBack  		= (Button)   findViewById(R.id.btn_player_title_back);
		mtitleMenu 			= (Button)   findViewById(R.id.btn_player_title_menu);

		mControlResume.setOnClickListener(this);
		mControlPlay.setOnClickListener(this);
		mControlBack.setOnClickListener(this);
		mControlBefore.setOnClickListener(this);
		mControlForward.setOnClickListener(this);
		mControlNext.setOnClickListener(this);
		mControlChange.setOnClickListener(this);
		mtitleBack.setOnClickListener(this);
		mtitleMenu.setOnClickListener(this);
		mControlSeekBar.setOnSeekBarChangeListener(this);
	}

	/**
	 * initPlayList must run before refreshView because refreshView reads the entry at mListIndex.
	 * If there is no Intent, both are skipped and mPlayList stays empty.
	 */
	private void initData(){
		mSeekPosition=0;
		mRecList = new ArrayList<AmbaFile>();
		mPlayList = new ArrayList<PlayListItem>();

		Intent intent = getIntent();
		if(intent != null){

			@SuppressWarnings("unchecked")
			ArrayList<ListItem> list = (ArrayList<ListItem>)intent.getSerializableExtra(REC_ITEM_LIST);
			mPosition  = (RecListItem.Position) intent.getSerializableExtra(VIDEO_POSITION);
			mFullPath  = intent.getStringExtra(VIDEO_FULL_PATH);
			// -1 when the extra is absent, so no file index matches and mListIndex stays 0.
			mIndex  =intent.getIntExtra(VIDEO_INDEX,-1);
			mAmbaFileManager = AmbaFileManager.getInstance(this);
			initPlayList(list);
			refreshView();
		}
		sendInit();
	}


	/**
	 * Syncs buttons and title with the current entry. Example with 3 entries: index 0 disables
	 * Before only, index 2 disables Next only, and index 1 enables both. The channel-switch button
	 * is enabled only when the other side of the pair exists.
	 */
	private void refreshView() {
		if(mPlayList.size()==1){
			mControlNext.setEnabled(false);
			mControlBefore.setEnabled(false);
		}else{
			if(mListIndex <=0){
				mControlBefore.setEnabled(false);
				mControlNext.setEnabled(true);
			}else if(mPlayList.size()-1 == mListIndex ){
				mControlNext.setEnabled(false);
				mControlBefore.setEnabled(true);
			}else{
				mControlBefore.setEnabled(true);
				mControlNext.setEnabled(true);
			}
		}

		// The title uses the timestamp of whichever side is playing. Front and rear of one entry
		// share timeInMillis, so both sides give the same time.
		PlayListItem item = mPlayList.get(mListIndex);

		String title=null;
		if(item.isPlayFront()){
			if(item.getRearItem()==null){
				mControlChange.setEnabled(false);
			}else{
				mControlChange.setEnabled(true);
			}
			title = makePlayerTitle(item.getFrontItem().timeInMillis, true);
		}else{
			if(item.getFrontItem()==null){
				mControlChange.setEnabled(false);
			}else{
				mControlChange.setEnabled(true);
			}
			title = makePlayerTitle(item.getRearItem().timeInMillis, false);
		}

		mtitleText.setText(title);
		// Shows the play button as not playing. initPlayerMainThread selects it again once the
		// file is available.
		mControlPlay.setSelected(false);
	}

	@Override
	public void onClick(View v) {
		// Each branch reads the current selected state and sets the opposite, so one button
		// toggles between auto-advance and single play.
		if(v.getId()==R.id.btn_player_resume){
			if(mControlResume.isSelected()){
				setRePlayState(RePlayState.ONCEPLAY);
			}else{
				setRePlayState(RePlayState.AUTOPLAY);
			}
		}else if(v.getId()==R.id.btn_player_play){
			// playToggle returns true when it resumed, so the button shows PLAY after a resume and
			// PAUSE after a pause.
			if(playToggle()){
				setPlayState(PlayState.PLAY);
			}else{
				setPlayState(PlayState.PAUSE);
			}
		}else if(v.getId()==R.id.btn_player_back){
			back();
		}else if(v.getId()==R.id.btn_player_before){
			// Before and Next reset the seek position and step the index, then load the new entry.
			// They rely on refreshView having disabled the button at the list ends.
			mSeekPosition=0;
			mListIndex--;
			setNextBeforePlayer();
		}else if(v.getId()==R.id.btn_player_forwad){
			next();
		}else if(v.getId()==R.id.btn_player_next){
			mSeekPosition=0;
			mListIndex++;
			setNextBeforePlayer();
		}else if(v.getId()==R.id.btn_player_change){
			// Flips the entry to the other channel and reloads the player from that file. This
			// branch assumes the other side exists, which refreshView guarantees by disabling the
			// button otherwise.
			if(mPlayList.get(mListIndex).isPlayFront()){
				mPlayList.get(mListIndex).setPlayFront(false);
				mFullPath = mPlayList.get(mListIndex).rearItem.path;
				mSeekPosition = getCurrentPlayTime();
			}else{
				mPlayList.get(mListIndex).setPlayFront(true);
				mFullPath = mPlayList.get(mListIndex).frontItem.path;
				mSeekPosition = getCurrentPlayTime();
			}
			initPlayer();
			refreshView();
		}else if(v.getId()==R.id.btn_player_title_back){
			onBackPressed();
		}else if(v.getId()==R.id.btn_player_title_menu){
			// Options menu for the file of the channel currently playing. The chosen label is
			// compared with the localized Download and Delete strings to decide which confirmation
			// to show.
			PlayListItem playItem = mPlayList.get(mListIndex);

			ListDialog.ListDialogListener listListener = new ListDialog.ListDialogListener() {
				@Override
				public void onSubmit(String... data) {
				}

				@Override
				public void onItemClicked(String msg, Dialog dlg) {
					if(msg!=null){
						String download = getString(R.string.common_download);
						String delete = getString(R.string.common_delete);

						if(msg.equals(download))
							showDownloadConfirmDialog(new DialogBase.DialogListener(){
								@Override
								public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex whichButton) {
									whichButton = DialogBase.ButtonIndex.BUTTON_2;
									return true;
								}
							});
						else if(msg.equals(delete))
							showDeleteConfirmDialog(new DialogBase.DialogListener(){
								@Override
								public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex whichButton) {
									// Only BUTTON_2, the Delete button set in
									// showDeleteConfirmDialog, shows progress. Cancel just closes.
									if(whichButton == DialogBase.ButtonIndex.BUTTON_2){
										showProgress(true);
									}
									return true;
								}
							});
					}

					// The list dialog is dismissed after handling any item, including a null
					// message.
					if(dlg!=null){
						dlg.dismiss();
					}
				}
			};
			AmbaFile item;
			if(playItem.isPlayFront()){
				item = playItem.getFrontItem();
			}else{
				item = playItem.getRearItem();
			}

			Dialog dialog = mAmbaFileManager.makeVideoOptionDialog(this, item, listListener);
			dialog.show();
		}
	}

	/**
	 * Stops the play-time ticks. shutdownNow also ends the executor thread, so initPlayingSchedule
	 * must create a new pool rather than reuse this one.
	 */
	private void cancelSchedule() {
		if(null != scheduledFuture){
			scheduledFuture.cancel(true);
		}
		if(null != scheduledThreadPool){
			scheduledThreadPool.shutdownNow();
		}
	}

	/**
	 * Loads the entry at mListIndex and prefers its remembered channel. If that side is missing,
	 * it plays the other side and flips the flag to match. For example, an entry holding only a
	 * rear file with playFront true plays the rear and sets playFront false.
	 */
	private void setNextBeforePlayer(){
		if(mPlayList.get(mListIndex)!=null){
			if(mPlayList.get(mListIndex).isPlayFront()){
				if(mPlayList.get(mListIndex).getFrontItem()!=null){
					mFullPath = mPlayList.get(mListIndex).getFrontItem().path;
				}else{
					mFullPath = mPlayList.get(mListIndex).getRearItem().path;
					mPlayList.get(mListIndex).setPlayFront(false);
				}
			}else{
				if(mPlayList.get(mListIndex).getRearItem()!=null){
					mFullPath = mPlayList.get(mListIndex).getRearItem().path;
				}else{
					mFullPath = mPlayList.get(mListIndex).getFrontItem().path;
					mPlayList.get(mListIndex).setPlayFront(true);
				}
			}

			initPlayer();
			refreshView();
		}
	}

	@Override
	protected boolean onSingleTap(){

		// Each tap flips visibility. Any pending auto-hide is cancelled and rescheduled only when
		// the controls are now shown, so shown controls hide 5000 ms after the last tap that
		// showed them.
		mbShowControls = !mbShowControls;
		setToggleControls();

		if(mHandler.hasMessages(AUTO_HIDE_CONTROL)) {
			mHandler.removeMessages(AUTO_HIDE_CONTROL);
		}
		if(mbShowControls){
			mHandler.sendEmptyMessageDelayed(AUTO_HIDE_CONTROL, AUTO_HIDE_CONTROL_TIME);
		}

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Losing window focus earlier means this resume closes the activity without restarting
		// playback.
		if(markedFinishOnResume){
			finish();
			return;
		}

		bActivitySuspended = false;

		Message.obtain(mHandler, MSG_EVERY_SECOND_TICK).sendToTarget();

		// Restarts the player only if the download has already started. Before onDownloadStart,
		// mModeState is still null.
		if(mModeState == ModeState.ONGOING){
			initPlayer();
		}
	}

	/**
	 * The activity always finishes when paused, after stopping the tick executor. Leaving the
	 * screen ends playback rather than suspending it.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		bActivitySuspended = true;

		cancelSchedule();

		finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		Logger.v(TAG, "onWindowFocusChanged: " + hasFocus);
		super.onWindowFocusChanged(hasFocus);

		if(!hasFocus){
			markedFinishOnResume = true;
		}
	}

	protected void setToggleControls(){
		// The first call captures the bar's laid-out Y. Later calls animate relative to that fixed
		// value rather than the bar's current, possibly offset, position.
		if(mControlContainerYPosition == -1){
			mControlContainerYPosition = mControlContainer.getY();
		}
		Logger.v(TAG, "setToggleControls(): mbShowControls=" + mbShowControls);

		ObjectAnimator topAlpha = ObjectAnimator.ofFloat(
				mTitleContainer, "alpha", mbShowControls?1f:0f);

		ObjectAnimator botAlpha = ObjectAnimator.ofFloat(
				mControlContainer, "alpha", mbShowControls?1f:0f);

		// When hiding, the title slides up by its own height and the bottom bar slides down by its
		// own height while both fade out. When showing, they return to Y 0 and the saved Y at full
		// opacity.
		ObjectAnimator topAnim = ObjectAnimator.ofFloat(
				mTitleContainer, "y",
				mbShowControls?0:-getResources().getDimensionPixelSize(R.dimen.video_player_title_height));

		ObjectAnimator bottomAnim = ObjectAnimator.ofFloat(
				mControlContainer, "y",
				mbShowControls?mControlContainerYPosition:(mControlContainerYPosition+getResources().getDimensionPixelSize(R.dimen.video_player_control_container_height)));

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(topAlpha,topAnim,botAlpha,bottomAnim);
		animatorSet.start();
	}

	private String makePlayerTitle(long timeInMillis, boolean isPlayFront) {
		SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.format_player_display_time));
		// The file names' times are parsed as GMT, so they are shown in GMT, as in the lists.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT0000"));
		Date date = new Date(timeInMillis);

		return formatter.format(date);
	}

	private void setPlayState(PlayState state){
		switch(state){
		case PLAY :
			mControlPlay.setSelected(true);
			break;
		case PAUSE :
			mControlPlay.setSelected(false);
			break;
		}
	}

	private void setRePlayState(RePlayState state){
		switch(state){
		case AUTOPLAY :
			mControlResume.setSelected(true);
			break;
		case ONCEPLAY :
			mControlResume.setSelected(false);
			break;
		}
	}

	/**
	 * Posting to a view's queue runs initPlayerMainThread on the main thread after the current
	 * work finishes. This allows calls from onResume, from clicks and from onDownloadStart.
	 */
	private void initPlayer() {
		mTitleContainer.post(new Runnable(){
			@Override
			public void run() {
				initPlayerMainThread();
			}
		});
	}

	private void initPlayerMainThread() {
		final SimpleWebServer ws = SimpleWebServer.sharedServer();
		ws.startServer(this);
		final String path = AmbaFile.getLocalSaveDirectory()+"/"+new File(mFullPath).getName();
		final String url = "http://localhost:" + ws.getPort() + path;
		Logger.v(TAG, "Path="+url);

		// The progress indicator stays up until waitForFile's callback confirms that the file
		// exists.
		showProgress(true);

		ws.waitForFile(path, new Runnable() {
			@Override
			public void run() {
				// mIsComplete is cleared here so seek drags work again for the new video. If the
				// file is absent, the callback only logs and playback does not start.
				if (ws.exists(path)) {
					showProgress(false);

					mControlPlay.setSelected(true);
					mIsComplete = false;

					playUrl(url);

				} else {
					Logger.d(TAG, "Not exists: " + path);
				}
			}
		});
	}


	/**
	 * Calls the inherited initPlayer(String) overload, not this class's initPlayer(), which takes
	 * no argument.
	 */
	private void playUrl(String url) {
		initPlayer(url);
	}

	/**
	 * Builds mPlayList by pairing front and rear recordings that share timeInMillis. An incoming
	 * file joins an existing entry only if that entry still lacks one side. Otherwise it starts a
	 * new entry. Non-record items are skipped. mListIndex keeps its default 0 if no file's index
	 * equals mIndex, and that entry then plays the side it holds.
	 */
	private void initPlayList(ArrayList<ListItem> list) {
		// Every record item is also kept in mRecList in input order. Header or other item types
		// are ignored.
		for(ListItem item : list){
			if(item.mType == RecListBaseAdapter.ItemType.RECORD_ITEM){
				mRecList.add(item.mItem);

				if(mPlayList.size()>0){
					boolean add = true;
					PlayListItem merged = null;
					// Only entries with one side missing are candidates, and the timestamp is
					// compared with the side they hold. Example: front t=100 (index 0), rear t=100
					// (index 1) and front t=200 (index 2) give [{front0, rear1}, {front2}]. A
					// second front at t=100 arriving before any rear would replace front0 in the
					// first entry.
					for(PlayListItem pList : mPlayList){
						if(pList.getRearItem()==null){
							if(item.mItem.timeInMillis==pList.getFrontItem().timeInMillis){
								add = false;
								merged = pList;
								if(item.mItem.channel == AmbaFile.Channel.Front){
									pList.setFrontItem(item.mItem);
								}else{
									pList.setRearItem(item.mItem);
								}
								break;
							}
						}else{
							if(pList.getFrontItem()==null){
								if(item.mItem.timeInMillis==pList.getRearItem().timeInMillis){
									add = false;
									merged = pList;
									if(item.mItem.channel == AmbaFile.Channel.Front){
										pList.setFrontItem(item.mItem);
									}else{
										pList.setRearItem(item.mItem);
									}
									break;
								}
							}
						}
					}
					// A file that merged into no entry starts a new one, which also handles
					// selection when its index matches mIndex.
					if(add){
						addPlayListItem(item);
					}else{
						// The file the caller asked for was merged into an existing entry.
						// mListIndex is set to that entry, and the channel to play is taken
						// from that file.
						if(mIndex==item.mItem.index){
							mListIndex= mPlayList.indexOf(merged);
							if(item.mItem.channel == AmbaFile.Channel.Front){
								mPlayList.get(mListIndex).setPlayFront(true);
							}else{
								mPlayList.get(mListIndex).setPlayFront(false);
							}
						}
					}
				}else{
					addPlayListItem(item);
				}
			}
		}
		// Forces front play when the selected entry has no rear file. With an empty list, get(0)
		// throws IndexOutOfBoundsException.
		if(mPlayList.get(mListIndex).getRearItem()==null){
			mPlayList.get(mListIndex).setPlayFront(true);
		}
	}

	/**
	 * Wraps one file in a new entry on its channel's side. The new entry's playFront stays false
	 * unless this file is the requested one.
	 */
	private void addPlayListItem(ListItem item) {
		PlayListItem pList = new PlayListItem();

		// The size before adding is the index the new entry will get. For example, with 2 entries,
		// the requested file becomes entry 2.
		if(mIndex==item.mItem.index){
			mListIndex= mPlayList.size();
			if(item.mItem.channel == AmbaFile.Channel.Front){
				pList.setPlayFront(true);
			}else{
				pList.setPlayFront(false);
			}
		}

		if(item.mItem.channel == AmbaFile.Channel.Front){
			pList.setFrontItem(item.mItem);
		}else{
			pList.setRearItem(item.mItem);
		}

		mPlayList.add(pList);
	}

	/**
	 * Formats milliseconds as "hh:mm:ss". Example: 3725000 ms
	 * gives sec 3725, seconds "05", minutes 62 % 60 = "02", hours 1 = "01", so "01:02:05". 125000
	 * ms gives "00:02:05".
	 */
	private String convertVideoPlayText(int milis){
		int sec = milis/1000;

		String timeSec;
		String timeMin = "00";
		String timeHour = "00";

		// Below 60 s only seconds are filled. Minutes and hours keep their "00" defaults, so 45000
		// ms gives "00:00:45".
		if(sec>=60){
			timeSec = checkTimeTextLength(sec);

			int min = sec/60;

			// From 60 minutes on, checkTimeTextLength applies min % 60, and hours come from min /
			// 60.
			if(min>=60){
				timeMin = checkTimeTextLength(min);

				int hour = min/60;

				timeHour = checkTimeTextLength(hour);

			}else{
				timeMin = String.valueOf(min%60);

				if(timeMin.length() != 2){
					timeMin = "0"+timeMin;
				}
			}

		}else{
			timeSec = checkTimeTextLength(sec);
		}

		return timeHour +":"+ timeMin +":"+ timeSec ;
	}

	/**
	 * Returns the value mod 60, padded to two digits. For example, 125 gives 5 and is returned as
	 * "05". It serves for seconds, minutes and hours alike.
	 */
	private String checkTimeTextLength(int sec){
		String time = String.valueOf(sec%60);

		if(time.length() != 2){
			time = "0"+time;
		}

		return time;
	}

	/**
	 * setProgress here reaches onProgressChanged with fromUser false, so these periodic updates
	 * never trigger a seek.
	 */
	private void setSeekBarData() {
		mControlSeekBar.setMax(getDuration());
		mControlSeekBar.setProgress(getCurrentPlayTime());
	}

	/**
	 * The end label is recomputed from the current duration on every update, so it follows a
	 * duration that is only known after start.
	 */
	private void setPlayTimeTextView(int milis){
		String playTime = convertVideoPlayText(milis);
		String endTime  = convertVideoPlayText(getDuration());
		mControlPlayTime.setText(playTime);
		mControlEndTime.setText(endTime);
	}

	private void showDownloadConfirmDialog(DialogBase.DialogListener listener) {
		MessageDialog dialog = new MessageDialog(VideoPlayerActivity.this);
		dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
		dialog.setTitle(R.string.common_download);
		dialog.setMainText(getResources().getString(R.string.msg_confirm_download));
		dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.common_download);
		dialog.setListener(listener);
		dialog.show();
	}

	private void showDeleteConfirmDialog(DialogBase.DialogListener listener) {
		MessageDialog dialog = new MessageDialog(VideoPlayerActivity.this);
		dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
		dialog.setTitle(R.string.common_delete);
		dialog.setMainText(getResources().getString(R.string.msg_confirm_delete));
		dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.common_delete);
		dialog.setListener(listener);
		dialog.show();
	}

	/**
	 * Built once and reused. Each later call only resets the bar to 0/0 and replaces the title and
	 * message texts.
	 */
	private void initProgressDialog(int titleRId, int mainRId){
		if(mProgressDialog==null){
			mProgressDialog = new ProgressDialog(VideoPlayerActivity.this);
			mProgressDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
			mProgressDialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
			mProgressDialog.setProgressType(ProgressDialog.ProgressType.PROGRESS);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);


			mProgressDialog.setListener(new DialogBase.DialogListener(){
				@Override
				public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex whichButton) {
					whichButton = DialogBase.ButtonIndex.BUTTON_1;
					return true;
				}
			});
			// On dismissal the button is marked as playing, and playToggle then resumes if the
			// player is paused or pauses it if it is playing.
			mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					setPlayState(PlayState.PLAY);
					playToggle();
				}
			});
		}

		mProgressDialog.getProgress().setProgress(0);
		mProgressDialog.getProgress().setMax(0);
		mProgressDialog.setTitle(titleRId);
		mProgressDialog.setMainText(mainRId);
	}

	@SuppressWarnings("unused")
	private void runOnUiThreadToast(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(VideoPlayerActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Back does not close the screen directly. It only stops streaming when playback is ONGOING,
	 * and otherwise does nothing.
	 */
	@Override
	public void onBackPressed() {
		sendFinalizing();
	}

	/**
	 * Switching to ONGOING enables both the onResume restart and sendFinalizing. The auto-hide
	 * timer starts here, so the controls fade 5000 ms after playback begins unless a tap
	 * intervenes.
	 */
	public void onDownloadStart() {
		showProgress(false);
		mModeState = ModeState.ONGOING;
		initPlayer();
		mHandler.sendEmptyMessageDelayed(AUTO_HIDE_CONTROL, AUTO_HIDE_CONTROL_TIME);
	}

	/**
	 * Runs on the main thread through MSG_PLAY_UPDATING, driven by the 200 ms schedule.
	 */
	public void onPlaying(int playTimeMsec) {
		Logger.v(TAG,"currentPlayTime="+playTimeMsec);
		setSeekBarData();
		setPlayTimeTextView(playTimeMsec);
	}

	/**
	 * Seeks only on user drags. Programmatic updates from onPlaying and drags after completion, until
	 * the next video starts, are ignored.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if(fromUser && !mIsComplete){
			seekPlayer(progress);
			setPlayTimeTextView(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	protected void endDownloading(){
		Logger.d(TAG, "endDownloading");
	}

	/**
	 * Returns true if it resumed playback and false if it paused. onClick maps that result onto
	 * the button state.
	 */
	protected boolean playToggle(){
		if(!isPlaying()){
			resume();
			return true;
		}else{
			pause();
			return false;
		}
	}

	protected boolean dataReceived(JSONObject jsonObject) {
		return false;
	}

	/**
	 * Created on the thread that constructs the activity, which is the main thread. As a result,
	 * ticks posted from the executor thread update views safely there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SHOW_PROGRESS_DIALOG:
					// Requires initProgressDialog to have built mProgressDialog before this
					// message is sent.
					mProgressDialog.show();
					break;
				case MSG_PLAY_UPDATING:
					onPlaying(getCurrentPlayTime());
					break;
				// Hides only if still shown, so a user who already hid the controls by tapping is
				// not toggled back.
				case AUTO_HIDE_CONTROL :
					if(mbShowControls){
						mbShowControls=!mbShowControls;
						setToggleControls();
					}
					break;
			}

		}
	};

	/**
	 * Posts a play-time update to the handler every 200 ms so the seek bar and labels change on
	 * the main thread. A new single-thread executor is created on each prepare, after the previous
	 * one is stopped. cancelSchedule stops it with interruption.
	 */
	private void initPlayingSchedule() {
		// The executor's first tick comes 200 ms after preparation. scheduleWithFixedDelay
		// measures each delay from the end of the previous post.
		cancelSchedule();
		scheduledThreadPool = Executors.newScheduledThreadPool(1);
		scheduledFuture = scheduledThreadPool.scheduleWithFixedDelay(new Runnable() {

			@Override
			public void run() {
				Message.obtain(mHandler, MSG_PLAY_UPDATING).sendToTarget();
			}
		}, 200, 200, TimeUnit.MILLISECONDS);
	}


	@Override
	protected int getMaxThreadCount() {
		return 1;
	}

	@Override
	protected void onPlayerPrepared() {
		initPlayingSchedule();

		Logger.v(TAG, "onPlayerPrepared");
	}

	@Override
	protected void onPlayerTimeUpdated(int currentTimeMsec, int durationMsec) {
	}

	@Override
	protected boolean isAudioEnabled() {
		return false;
	}

	private void sendInit(){
		Logger.v(TAG, "initializing");
	}

	private void sendFinalizing(){
		if(mModeState == ModeState.ONGOING){
			mModeState = ModeState.FINALIZING;
			stopStreaming();
		}
	}

	/**
	 * Skips 10 s ahead and clamps to the duration when it is known (not -1). Example: 55000 ms of
	 * 60000 becomes 65000 and is clamped to 60000.
	 */
	protected void next() {
		int currentPlayTime = getCurrentPlayTime();
		int durationTime = getDuration();

		int interval = 10 * 1000;

		currentPlayTime = currentPlayTime + interval;

		if(durationTime != -1){
			if(durationTime <= currentPlayTime) {
				currentPlayTime = durationTime;
			}
		}

		seekPlayer(currentPlayTime);
	}

	/**
	 * Skips 10 s back. The clamp to 0 applies only when getDuration is not -1: 4000 ms becomes
	 * -6000 and is clamped to 0.
	 */
	protected void back() {
		int currentPlayTime = getCurrentPlayTime();
		int durationTime = getDuration();

		int interval =  10 * 1000;

		currentPlayTime = currentPlayTime - interval;

		if(durationTime != -1){
			if(currentPlayTime < 0){
				currentPlayTime = 0;
			}
		}

		seekPlayer(currentPlayTime);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_videoview;
	}

	@Override
	protected float getScreenRatio() {
		return SOURCE_SCREEN_RATIO;
	}

	@Override
	protected String getStreamFormat() {
		return null;
	}

	@Override
	protected boolean shouldRegisterAsListener() {
		return false;
	}

	@Override
	protected void onFirstFrameDrawed(int width, int height) {}

	@Override
	protected void onPlayerStart() {}

	/**
	 * Stops ticks before finalizing so no update message follows a failed player.
	 */
	@Override
	protected void onPlayerError(int errorCode) {
		cancelSchedule();
		sendFinalizing();
	}

	/**
	 * Resets the display to 0 and blocks seek drags through mIsComplete. With auto-play on, it
	 * advances to the next entry, or finalizes past the last one. Example: 3 entries at index 2
	 * become index 3, and 3 > 3 is false, so it finalizes.
	 */
	protected void onPlayerCompletion() {
		cancelSchedule();
		mIsComplete = true;
		setPlayTimeTextView(0);
		mControlSeekBar.setProgress(0);
		setPlayState(PlayState.PAUSE);
		if(mControlResume.isSelected()){
			mSeekPosition=0;
			mListIndex++;
			if(mPlayList.size()>mListIndex){
				setNextBeforePlayer();
			}else{
				sendFinalizing();
			}
		}
	}

	/**
	 * Thin wrappers over the inherited millisecond getters. next and back treat a duration of -1
	 * as unknown.
	 */
	protected int getCurrentPlayTime() {
		return getCurrentTimeMsec();
	}

	protected int getDuration() {
		return getDurationMsec();
	}

	/**
	 * Receives target positions in milliseconds from next, back and seek-bar drags, and logs them.
	 */
	protected void seekPlayer(int milliSecond){
		Logger.v(TAG, "seekPlayer :: " + milliSecond);
	}

	/**
	 * Routes a player end through onBackPressed, so it finalizes only when playback is ONGOING.
	 */
	@Override
	protected void onPlayerEnd() {
		Logger.d(TAG, "MediaPlayer onPlayerEnd");
		onBackPressed();
	}


	/**
	 * One play-list entry: the front and rear recordings sharing a timestamp, either of which may
	 * be null, plus which side to play.
	 */
	private class PlayListItem{
		/**
		 * Defaults to false. setNextBeforePlayer and the end of initPlayList switch it to front
		 * when the entry has no rear file.
		 */
		private boolean playFront;
		private AmbaFile frontItem;
		private AmbaFile rearItem;

		public boolean isPlayFront() {
			return playFront;
		}
		public void setPlayFront(boolean playFront) {
			this.playFront = playFront;
		}
		public AmbaFile getFrontItem() {
			return frontItem;
		}
		public void setFrontItem(AmbaFile frontItem) {
			this.frontItem = frontItem;
		}
		public AmbaFile getRearItem() {
			return rearItem;
		}
		public void setRearItem(AmbaFile rearItem) {
			this.rearItem = rearItem;
		}

	}

}

/*
 * Runs the app's main screen: a content layer that slides right to show a menu, moved by setting
 * the width of a padding view. Touch listeners turn drags into a target position, and a handler
 * eases toward it in timed ticks; the same handler also shows or hides a full-screen progress
 * dialog and runs the two-press exit. The AmbaConnection singleton's state sets the menu's online
 * flag, the progress dialog, the keep-screen-on flag and which fragment fills the content slot,
 * and disconnection reasons become notice dialogs. Fragments are swapped in one container, either
 * after clearing the back stack or stacked so Back returns.
 */
package com.jaltato.dashcam.activity;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.protocol.Enums.AmbaConnectionState;
import com.jaltato.dashcam.amba.protocol.Enums.AmbaDisconnectionReason;
import com.jaltato.dashcam.amba.protocol.Enums.AmbaNotification;
import com.jaltato.dashcam.common.RuntimeEnv;
import com.jaltato.dashcam.common.RuntimeEnv.DisabledPopup;
import com.jaltato.dashcam.common.Util;
import com.jaltato.dashcam.common.dialog.DialogBase.ButtonIndex;
import com.jaltato.dashcam.common.dialog.DialogBase.DialogListener;
import com.jaltato.dashcam.common.dialog.FullProgressDialog;
import com.jaltato.dashcam.common.dialog.MessageDialog;
import com.jaltato.dashcam.fragment.DownloadsFrag;
import com.jaltato.dashcam.fragment.MachLinkFragment;
import com.jaltato.dashcam.fragment.MenuFrag;
import com.jaltato.dashcam.fragment.TitleBarFrag;
import com.jaltato.dashcam.fragment.TitleBarFrag.ButtonType;
import com.jaltato.dashcam.model.function.ModelFunction;
import com.jaltato.dashcam.util.Logger;

public class MainActivity extends BaseActivity {
	/**
	 * Request codes passed to openActivity; onActivityResult branches on the first two, and
	 * REQUEST_CODE_LIVE is also the result code the live screen returns to signal a timeout.
	 */
	public static final int REQUEST_CODE_LIVE = 100;
	public static final int REQUEST_EXTERNAL_PLAYER_CONNECTED = 101;
	public static final int REQUEST_EXTERNAL_PLAYER_NOT_CONNECTED = 102;

	private static final String TAG = "MainActivity";
	/**
	 * All MSG_ codes share mHandler, so their values must stay distinct.
	 */
	private static final int MSG_ANIM_TICK = 65;
	private static final int MSG_FINISH = 2;
	private static final int MSG_FINISH_CANCEL = 3;
	private static final int MSG_SHOW_DISCONNECTED_DIALOG = 4;
	private static final int FRAGMENT_ID = R.id.frag_main;
	/**
	 * Milliseconds after the first Back press during which a second press exits.
	 */
	private static final int FINISH_WAIT_DELAY = 2000;	
	private final int MSG_SHOW_FULLPROGRESS = 20;
	private final int MSG_HIDE_FULLPROGRESS = 21;

	private View mPaddingView;
	private View mDimLayer;
	/**
	 * Slide distance in pixels when the menu is fully open; onCreate replaces this default with
	 * the runtime slide-menu width.
	 */
	private int mOpenXPos = 500;
	/**
	 * Alpha (out of 255) the dim layer reaches when the menu is fully open.
	 */
	private int mMaxDimOpacity = 150;
	private View.OnTouchListener mDragListener;
	private float mDownX;
	private PointerCoords mDownPoint = new PointerCoords();
	/**
	 * Set on ACTION_DOWN so ACTION_MOVE events that arrive without a prior down are ignored.
	 */
	private boolean bTouchdown = false;
	private int mTargetLeft = 0;
	private int mBaseLeft = 0;
	private int mMoveEventCount = 0;
	private boolean mbSwipeEnabled = true;
	private boolean mbFragAdded = false;
	private boolean bFirst = true;
	private View.OnTouchListener mSubScrollableDragListener;
	private boolean isFinish = false;
	
	private RuntimeEnv mEnv;
	private TitleBarFrag mTitlebar;
	private MenuFrag mMenu;
	private RelativeLayout mMainLayout;
	private boolean mbReleaseStarted = false;
	private boolean mbDisconnected = false;
	private FullProgressDialog mFullProgressDialog;
	private LinearLayout mMainArea;

	/**
	 * Created without a Looper argument, so it runs on the thread that builds the activity, and
	 * every UI change posted through it happens there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ANIM_TICK:
				if (MainActivity.this.mbIsActive) {
					// The padding view's width is the current slide position, so it is read fresh
					// on each tick.
					int currentLeft = mPaddingView.getWidth();
					// Eases by 15% of the remaining gap per tick. With current 0 and target 500:
					// 75, then 75 + 63.75 = 138 (truncated), and so on, with each step shrinking.
					float moveDistance = (mTargetLeft - currentLeft) * 0.15f;
					
					if (Math.abs(moveDistance) > 1.0f) {
						setLayerPos((int) (currentLeft + moveDistance));
						nextTick(15);
					} else if (currentLeft != mTargetLeft) {
						setLayerPos((int) (currentLeft + moveDistance/Math.abs(moveDistance)));
						nextTick(15);
					} else if (currentLeft == 0 && mTargetLeft == 0) {
					}
				}
				break;
			case MSG_FINISH:
				// First press shows a toast and schedules a reset; only a second press before
				// MSG_FINISH_CANCEL arrives finishes the activity and disconnects.
				if (!isFinish) {
					isFinish = true;
					Toast.makeText(MainActivity.this, R.string.common_finish, Toast.LENGTH_SHORT).show();
					mHandler.sendEmptyMessageDelayed(MSG_FINISH_CANCEL, FINISH_WAIT_DELAY);
				} else {
					mHandler.removeMessages(MSG_FINISH_CANCEL);
					MainActivity.this.finish();
					AmbaConnection.getInstance().disconnect();
				}
				break;
			case MSG_FINISH_CANCEL:
				isFinish = false;
				break;
			case MSG_SHOW_DISCONNECTED_DIALOG:
				MessageDialog.makeConfirmDialog(MainActivity.this, R.string.app_name,
						R.string.msg_blackbox_not_response, new DialogListener() {
							@Override
							public boolean onButtonClicked(Dialog dialog, ButtonIndex button) {
								MainActivity.this.finish();
								return true;
							}
						}).show();
				break;
			case MSG_SHOW_FULLPROGRESS:
				// The isShowing checks make repeated show or hide messages harmless.
				if(null != mFullProgressDialog && !mFullProgressDialog.isShowing())
					mFullProgressDialog.show(false, false);
				break;
			case MSG_HIDE_FULLPROGRESS:
				if(null != mFullProgressDialog && mFullProgressDialog.isShowing())
					mFullProgressDialog.dismiss();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		mTitlebar = (TitleBarFrag) getFragmentManager().findFragmentById(R.id.frag_titlebar);

		mMenu = (MenuFrag) getFragmentManager().findFragmentById(R.id.menu_layer);
		mMainLayout = (RelativeLayout) findViewById(R.id.main_layer);
		mMainArea = (LinearLayout) findViewById(R.id.main_area);
		mDimLayer = findViewById(R.id.dim_layer);
		mPaddingView = findViewById(R.id.view_padding);
		mFullProgressDialog = new FullProgressDialog(this);

		// Consumes every touch that lands on the main layer itself, so none falls through it.
		mMainLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// mDragListener is already set here because instance initializer blocks run during
		// construction, before onCreate.
		mMainArea.setOnTouchListener(mDragListener);

		LayoutParams param = mMainLayout.getLayoutParams();
		// Pins the main layer to the display width regardless of the padding view's width.
		param.width = getResources().getDisplayMetrics().widthPixels;
		mMainLayout.setLayoutParams(param);

		mDimLayer.setOnTouchListener(mDragListener);

		// If the runtime environment cannot be built the activity is finished, but finish() does
		// not return, so the rest of onCreate still runs.
		try {
			mEnv = RuntimeEnv.getInstance(this);	
			mOpenXPos = mEnv.getSlideMenuWidth();
		} catch (NullPointerException e) {
			this.finish();
		}

		switchToFragment(1, false);
		mMenu.setActiveMenuByLabelResourceId(R.string.menu_drive_rec);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Only on the first resume: sets the title bar buttons and opens the menu one second
		// later.
		if(bFirst) {
			bFirst = false;
			mTitlebar.setButtons(ButtonType.MENU_LIST, ButtonType.HIDDEN, ButtonType.HIDDEN);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					swipeOpen();
				}
			}, 1000);
		}

		updateFullProgress();
		updateMenuState();
		
		// Keep the screen on while connected
		AmbaConnectionState state = AmbaConnection.getInstance().getConnectionState();
		switch (state) {
		case Connected: getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); break;
		default: getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); break;
		}
	}

	protected void showRestrictionDialog() {
		// Skipped once the user has ticked the "don't show again" box, whose choice the listener
		// below stores through mEnv.
		if (mEnv.isPopupDisabled(DisabledPopup.ADAS_AND_RECORDING))
			return;
		
		ModelFunction mf = ModelFunction.get();
		MessageDialog d = new MessageDialog(this);
		d.setTitle(R.string.msg_adas_rec_warning_title);
		d.setMainText(mf.getInitialWarningMessageId());
		d.setButtonText(ButtonIndex.BUTTON_1, R.string.btn_confirm);
		d.getButton(ButtonIndex.BUTTON_2).setVisibility(View.GONE);
		d.setUseCheck(true);
		d.setCheckLabel(R.string.common_popup_not_show_again);
		d.setListener(new DialogListener() {
			@Override
			public boolean onButtonClicked(Dialog dialog, ButtonIndex button) {
				if (((MessageDialog) dialog).isChecked())
					mEnv.setPopupDisable(DisabledPopup.ADAS_AND_RECORDING, true);
				return true;
			}
		});
		d.show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != mFullProgressDialog && mFullProgressDialog.isShowing())
			mFullProgressDialog.dismiss();

		startRelease();
		Util.releaseSingletons();
	}

	private void startRelease() {
		if (!mbReleaseStarted) {
			mbReleaseStarted = true;
		}
	}

	@Override
	public void onAmbaStateChanged() {
		updateFullProgress();
		updateMenuState();
		
		AmbaConnection aconn = AmbaConnection.getInstance();
		AmbaConnectionState state = aconn.getConnectionState();
		if (state == AmbaConnectionState.NotConnected) {
			// The singleton's disconnection reason picks the dialog shown by reportReason.
			reportReason(aconn.getDisconnectionReason());
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else if (state == AmbaConnectionState.Connected) {
			showRestrictionDialog();
			mMenu.updateTimeToDisconnect();
			((MachLinkFragment) getTopFragment()).onConnection();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public void onGeneralNotification(AmbaNotification notification) {
		if (notification == AmbaNotification.ModelDetected) {
			// Once the camera reports its model, the model functions and the menu are updated to
			// match it.
			ModelFunction.setModel(AmbaConnection.getInstance().getModelId());
			mMenu.updateModel();
		}
	}
	
	private void reportReason(AmbaDisconnectionReason reason) {
		try {
			throw new Throwable("Stack Trace Test");
		} catch (Throwable t) {t.printStackTrace();}
		
		String msg = null;
		
		boolean dualButton = false;
		int msgId = 0;
		
		// ByUser, ResetWiFi and BurnFirmware show nothing; Wi-Fi problems get Cancel/Confirm where
		// Confirm opens Wi-Fi settings; a timeout gets a text message; every other reason gets the
		// no-response message.
		switch (reason) {
		case ByUser:
		case ResetWiFi:
		case BurnFirmware:
			Logger.w(TAG, "DisconnectionReason ignored: " + reason);
			return;
			
		case WiFiNotEnabled:
			msgId = R.string.msg_wifi_off;
			dualButton = true;
			break;
			
		case InvalidSsid:
			msgId = R.string.msg_wifi_no_connection_to_blackbox;
			dualButton = true;
			break;

		case TimeoutExpired:
			// Builds a literal string, so msg is used instead of msgId below.
			msg = getTimeoutMessage();
			break;

		default:
			msgId = R.string.msg_blackbox_not_response;
		}

		MessageDialog md = new MessageDialog(this);
		md.setCloseOnDisconnection(false);
		if (dualButton) {
			md.setButtonText(ButtonIndex.BUTTON_1, R.string.btn_cancel);
			md.setButtonText(ButtonIndex.BUTTON_2, R.string.btn_confirm);
		} else {
			md.setButtonText(ButtonIndex.BUTTON_1, R.string.btn_confirm);
			md.getButton(ButtonIndex.BUTTON_2).setVisibility(View.GONE);
		}
		md.setTitle(R.string.common_notice);
		if (null != msg) {
			md.setMainText(msg);
		} else {
			md.setMainText(msgId);
		}
		md.setCanceledOnTouchOutside(true);
		// A final copy is needed because the anonymous listener can capture only final locals.
		final boolean useDualButton = dualButton;
		md.setListener(new DialogListener() {
			@Override
			public boolean onButtonClicked(Dialog dialog, ButtonIndex button) {
				if (useDualButton && button == ButtonIndex.BUTTON_2) {
					Util.moveToWifiSetting(MainActivity.this);
					MainActivity.this.finish();
				}

				return true;
			}
		});
        md.show();
	}
	
	private String getTimeoutMessage() {
		Resources r = getResources();
		// Fills the format string with the connection's timeout in minutes.
		return String.format(r.getString(R.string.format_auto_shutdown), AmbaConnection.getInstance().getTimeoutMinutes());
	}

	private void updateMenuState() {
		AmbaConnectionState cstate = AmbaConnection.getInstance().getConnectionState();			
		Logger.v(TAG, "in updateMenuState(), AmbaConnectionState=" + cstate);

		switch (cstate) {
		case Connected:
			mMenu.setOnline(true);
			break;

		// On disconnect the menu is opened and the content switched to fragment 15, unless the
		// user is on DownloadsFrag, which is left in place.
		case NotConnected:
			mMenu.setOnline(false);
			swipeOpen();
			MachLinkFragment f = getTopFragment();				
			Logger.v(TAG, "Current Top Frag: " + f);
			if(f != null && f instanceof DownloadsFrag) break;
			switchToFragment(15, false);
		}
	}

	/**
	 * Returns null if the container holds no fragment or one that is not a MachLinkFragment, since
	 * the failed cast is caught.
	 */
	private MachLinkFragment getTopFragment() {
		FragmentManager fm = getFragmentManager();
		try {
			return (MachLinkFragment) fm.findFragmentById(FRAGMENT_ID);
		} catch (Exception e) {
			return null;
		}
	}

	private void updateFullProgress() {
		AmbaConnectionState cstate = AmbaConnection.getInstance().getConnectionState();		
		Logger.v(TAG, "in updateFullProgress(), state=" + cstate);

		switch (cstate) {
		// The dialog covers only the transitional states; any settled state hides it.
		case Connecting:
		case Disconnecting:
			this.showFullProgress();
			break;
			
		default:
			this.hideFullProgress();
		}
	}

	public TitleBarFrag getTitlebar() {
		return mTitlebar;
	}

	public void openActivity(Class<?> activity, int requestCode) {
		Intent intent = new Intent(this, activity);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.v(TAG, "MainActivity.onActivityResult: reqCode=" + requestCode + " result=" + resultCode);
		switch (requestCode) {
		case REQUEST_CODE_LIVE:
			Logger.v(TAG, "Result from Live: " + resultCode);
			// The live screen returns REQUEST_CODE_LIVE as its result code to signal a timeout.
			if (resultCode == REQUEST_CODE_LIVE)
				reportReason(AmbaDisconnectionReason.TimeoutExpired);
			break;
			
		case REQUEST_EXTERNAL_PLAYER_CONNECTED:
			// connection was lost while the external player was open
			if (AmbaConnection.getInstance().getConnectionState() != AmbaConnectionState.Connected)
				reportReason(AmbaDisconnectionReason.TimeoutExpired);
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void setSwipeEnabled(boolean b) {
		mbSwipeEnabled = b;
	}

	/**
	 * Replaces the content and records the change on the back stack, so Back restores the previous
	 * fragment.
	 */
	public void stackFragment(Fragment frag) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();
		trans.replace(FRAGMENT_ID, frag);
		trans.addToBackStack(null);
		trans.commit();
	}



	public void switchToFragment(Fragment frag, boolean closeSubMenu) {
		FragmentManager fm = getFragmentManager();
		// popBackStack is asynchronous, so the count stays the same during the loop and one pop is
		// queued per existing entry before the replace below.
		for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
			fm.popBackStack();
		}

		Logger.v(TAG, "Switching to framework: " + frag);

		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.replace(FRAGMENT_ID, frag);
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		trans.commit();

		if (closeSubMenu) {
			swipeClose();
		}

		mbFragAdded = true;
	}

	public void switchToFragment(int id) {
		switchToFragment(id, true);
	}
	
	/**
	 * The id is resolved by MachLinkFragment.createFragment; an unknown id only logs it in hex,
	 * e.g. 15 prints "0F".
	 */
	public void switchToFragment(int id, boolean closeSubMenu) {
		MachLinkFragment frag = MachLinkFragment.createFragment(id);
		if(frag != null) switchToFragment(frag, closeSubMenu);
		else Logger.e(TAG, String.format("No fragment defined to %02X", id));
	}

	private void setLayerPos(int posX) {
		// Negative positions from dragging left past the edge clamp to 0, which also hides the dim
		// layer.
		if (posX < 0) {
			posX = 0;
		}

		if (posX == 0) {
			mDimLayer.setVisibility(View.INVISIBLE);
		} else {
			mDimLayer.setVisibility(View.VISIBLE);
			// Opacity scales with slide distance: posX 250 with mOpenXPos 500 gives 0.5 × 150 = 75
			// alpha, clamped to 0..150 for drags past the open position.
			float oppRatio = (float) posX / (float) mOpenXPos;
			int opa = (int) (oppRatio * mMaxDimOpacity);
			if (opa > mMaxDimOpacity) {
				opa = mMaxDimOpacity;
			} else if (opa < 0) {
				opa = 0;
			}
			// Puts the alpha in the top byte with zero RGB, giving translucent black.
			int bg = (opa << 24) | 0x000000;
			mDimLayer.setBackgroundColor(bg);
		}

		LayoutParams param = mPaddingView.getLayoutParams();
		param.width = posX;
		mPaddingView.setLayoutParams(param);
	}

	public void setSwipeAreaTouchListener(View v) {
		boolean isScrollable = false;
		
		// A ListView gets the listener that hands over only on clearly horizontal drags, so
		// vertical scrolling keeps working.
		if (v instanceof ListView) {
			isScrollable = true;
		}

		if (isScrollable) {
			v.setOnTouchListener(mSubScrollableDragListener);
		} else {
			v.setOnTouchListener(mDragListener);
		}
	}

	{
		// Consumes every touch on the views it is attached to, and refreshes the UI event time on
		// each down even when swiping is disabled.
		mDragListener = new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent m) {
				if(m.getAction() == MotionEvent.ACTION_DOWN) {
					updateUiEventTime();
				}
				if(mbSwipeEnabled) {					
					if(m.getAction() == MotionEvent.ACTION_DOWN) {
						bTouchdown = true;
						// Drag offsets are added to the layer's left edge at touch-down, so the
						// layer follows the finger from where it started.
						mBaseLeft = mMainLayout.getLeft();
						mDownX = m.getRawX();
						m.getPointerCoords(0, mDownPoint);
						mMoveEventCount = 0;
						return true;
					} else if(m.getAction() == MotionEvent.ACTION_MOVE) {
						if(bTouchdown) {
							int moveDiff = (int) (m.getRawX() - mDownX);
							setLayerPos(mBaseLeft + moveDiff);
							mMoveEventCount++;
							return true;
						}
					} else if(m.getAction() == MotionEvent.ACTION_UP) {
						bTouchdown = false;
						
						// Average pixels per move event; e.g. 120 px over 8 moves is 15, above 10,
						// so it counts as a swipe in its direction. With no moves the division
						// gives infinity (a swipe) or NaN for no movement, which fails the check.
						float aveXSpeed = (m.getRawX() - mDownX) / (float) mMoveEventCount;
						
						if(Math.abs(aveXSpeed) > 10) {
							// swipe
							if(aveXSpeed > 0) {
								swipeOpen();
							} else {
								swipeClose();
							}
						} else {
							// A slow release snaps to whichever end is nearer: closed below half
							// the open width, open otherwise.
							if(mMainLayout.getLeft() < mOpenXPos / 2) {
								swipeClose();
							} else {
								swipeOpen();
							}
						}
						
						updateUiEventTime();		
						return true;
					}
				}
				return true;
			}
		};
	}	
	
	
	{
		// Lets the list see touches until a drag is clearly horizontal, then takes over by
		// cancelling the list's gesture and feeding mDragListener.
		mSubScrollableDragListener = new View.OnTouchListener() {
			private float mDownX;
			private float mDownY;
			private boolean bypass = false;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					updateUiEventTime();
				}
				
				if(mbSwipeEnabled) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						this.mDownX = event.getRawX();
						this.mDownY = event.getRawY();
						bypass = false;
	
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						if (bypass == true) {
							return mDragListener.onTouch(mDimLayer, event);
						}
						float movex = event.getRawX() - mDownX;
						float movey = event.getRawY() - mDownY;
						 
						// Horizontal travel must exceed twice the vertical and 20 px: dx 30 with
						// dy 10 takes over, dx 30 with dy 16 does not.
						if (Math.abs(movex) > Math.abs(movey * 2) && Math.abs(movex) > 20) {
							Logger.d(TAG, "Swipe!!!!!!!!!!!! movex=" + movex + ", movey=" + movey);
							// Cancel ListView event and setup drag listener
							MotionEvent newEvent = MotionEvent.obtain(event);
							newEvent.setAction(MotionEvent.ACTION_CANCEL);
							v.onTouchEvent(newEvent);
	
							newEvent = MotionEvent.obtain(event);
							// The copied event turned into a down makes mDragListener record this
							// point as the drag start, so the layer moves from here without a
							// jump.
							newEvent.setAction(MotionEvent.ACTION_DOWN);
							mDragListener.onTouch(mDimLayer, newEvent);
							bypass = true;
							return true;
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						updateUiEventTime();
						if (bypass == true) {
							return mDragListener.onTouch(mDimLayer, event);
						}
					}
				}

				// Returning false leaves the event to the list's own handling until the drag is
				// taken over.
				return false;
			}
		};
	}

	public void updateUiEventTime() {
		Util.updateUIEvent();
	}
	
	public void swipeOpen() {
		mTargetLeft = mOpenXPos;
		// Always schedules a tick; if the layer is already at the target, that tick does nothing.
		nextTick(0);
	}

	public void swipeClose() {
		// Already closed, so no animation tick is scheduled.
		if (mPaddingView.getWidth() == 0)
			return;

		mTargetLeft = 0;
		nextTick(0);
	}

	public void showFullProgress() {
		if (!mbDisconnected) {
			mHandler.sendEmptyMessage(MSG_SHOW_FULLPROGRESS);
		}
	}

	public void hideFullProgress() {
		mHandler.sendEmptyMessage(MSG_HIDE_FULLPROGRESS);
	}
	
	public void applyTypefaceRecursive(ViewGroup gp) {
		Util.applyTypefaceRecursive(gp, mEnv.getTypeface());
	}
	
	public boolean isMenuOpen() {
		// Reflects the target, not the current width, so it is true from the start of an opening
		// animation.
		return (mTargetLeft != 0);
	}
	
	private boolean isMenuMoving() {
		// A pending tick means the layer is still animating.
		if (mHandler != null)
			return mHandler.hasMessages(MSG_ANIM_TICK);
		
		return false;
	}

	private void nextTick(long millis) {
		// Takes a message from the shared pool rather than allocating one.
		Message msg = Message.obtain();
		msg.what = MSG_ANIM_TICK;
		mHandler.sendMessageDelayed(msg, millis);
	}
	
	@Override
	protected void onPause() {
		Logger.d(TAG, "MAINACTIVITY PAUSED");
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// With the menu open, Back starts or completes the two-press exit; otherwise it pops the
		// back stack, or, when the stack is empty and the layer is not moving, passes Back to the
		// top fragment and reopens the menu.
		if (isMenuOpen()) {
			mHandler.sendEmptyMessage(MSG_FINISH);
		} else if(!isFinish && getFragmentManager().getBackStackEntryCount() > 0) {
			super.onBackPressed();
		} else if (!isMenuMoving()) {
			getTopFragment().onBackPressed();
			swipeOpen();
		}
	}
}

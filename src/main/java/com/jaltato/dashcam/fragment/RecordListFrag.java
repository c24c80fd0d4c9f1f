/*
 * Lists the recorded video files of one storage category on the connected camera, reached through
 * AmbaConnection.getInstance(), and lets the user play, download, inspect or delete them. setType
 * must run before onCreateView, because the chosen type decides the title, the file prefix and
 * whether the list is treated as valid. The list loads on the first resume or on a connection
 * callback. A tap goes to playFile, while the long press, the per-row menu button and the title
 * bar's edit mode lead to confirmDownload and confirmDelete. Those two share mSelectedList and one
 * reused progress dialog. Streaming playback downloads through the local SimpleWebServer, and
 * onResume and onActivityResult cancel that download and clear the server afterwards.
 */
package com.jaltato.dashcam.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.activity.LocalMovieActivity;
import com.jaltato.dashcam.activity.MainActivity;
import com.jaltato.dashcam.adapter.PopupListAdapter;
import com.jaltato.dashcam.adapter.RecListBaseAdapter;
import com.jaltato.dashcam.adapter.RecListWifiAdapter;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.core.AmbaFile;
import com.jaltato.dashcam.amba.message.AmbaConstant;
import com.jaltato.dashcam.amba.message.AmbaJsonMessage;
import com.jaltato.dashcam.amba.message.AmbaMessage;
import com.jaltato.dashcam.amba.protocol.AmbaDownloadListener;
import com.jaltato.dashcam.amba.protocol.AmbaFileListener;
import com.jaltato.dashcam.amba.protocol.Enums;
import com.jaltato.dashcam.common.RuntimeEnv;
import com.jaltato.dashcam.common.Util;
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
import java.util.List;
import java.util.TimeZone;

public class RecordListFrag extends MachLinkFragment {
    private static final String TAG = "RecordListFrag";

    /**
     * Stays null until setType is called. onCreateView treats null as an invalid list: it skips
     * the title, the listener and the prefix, and leaves the empty view showing.
     */
    private AmbaFile.Type storageType;
    public static final String MXPLAYER_PKG_PRO = "com.mxtech.videoplayer.pro";
    public static final String MXPLAYER_PKG_AD = "com.mxtech.videoplayer.ad";
    private int titleResId;
    /**
     * Set only by playRemoteFile while a file is being streamed to the external player. A non-null
     * value in onResume means the user came back before the download finished.
     */
    protected AmbaFile mDownloadingPlayFile; // 플레이중인 동영상 파일 정보
    /**
     * Set in onPause and consumed by the next onResume. That resume then keeps the current title
     * buttons and list instead of resetting them and requesting the list again.
     */
    private boolean oncePaused;
    private View mEmptyView;

    /**
     * Written by externalPlayerExists, which checks the pro package first, so ProInstalled wins
     * when both packages are present. The intent builders target the ad package only for
     * AdInstalled and the pro package otherwise.
     */
    enum ExternalPlayer {
        NotInstalled,
        ProInstalled,
        AdInstalled
    }

    ExternalPlayer externalPlayer = ExternalPlayer.NotInstalled;

    protected AmbaFile.Type getStorageType() {
        return storageType;
    }

    protected int getTitleResId() { return titleResId; }

    /**
     * A DualSave list pops the back stack from its left button. Every other type opens the side
     * menu through MENU_LIST, as handled in mTitlebarListener.
     */
    protected TitleBarFrag.ButtonType getTitleLeftButtonType() {
        if (storageType == AmbaFile.Type.DualSave) {
            return TitleBarFrag.ButtonType.BACK;
        } else {
            return TitleBarFrag.ButtonType.MENU_LIST;
        }
    }

    /**
     * Dereferences storageType, so it throws before setType. onCreateView calls it only when
     * isValidList is true.
     */
    protected String getFilePrefix() { return storageType.getPrefix(); }

    /**
     * Maps each storage type to its title string resource, for example Park to menu_parking_event
     * and TimeLapse to menu_parking_video. A type not listed gets 0, which is later passed to
     * mTitlebar.setTitle unchanged.
     */
    public void setType(AmbaFile.Type storageType) {
        this.storageType = storageType;
        switch (storageType) {
            case Contiuous:
                titleResId = R.string.menu_drive_rec;
                break;
            case Event:
                titleResId = R.string.menu_drive_event;
                break;
            case Motion:
                titleResId = R.string.menu_parking_motion;
                break;
            case Park:
                titleResId = R.string.menu_parking_event;
                break;
            case Manual:
                titleResId = R.string.menu_manual_rec;
                break;
            case Download:
                titleResId = R.string.menu_downloads;
                break;
            case DualSave:
                titleResId = R.string.menu_dualsave_manage;
                break;
            case TimeLapse:
                titleResId = R.string.menu_parking_video;
                break;
            default:
                titleResId = 0;
                break;
        }
    }

    /**
     * Produces the class name plus the type, for example "RecordListFrag.Event" after
     * setType(Event).
     */
    @Override
    public String toString() { return getClass().getSimpleName() + "." + storageType; }

    //////////////////////////////////////////////////////////////
    // List UI
    //////////////////////////////////////////////////////////////
    protected ListView mListView;
    protected RecListWifiAdapter mListAdapter;
    protected ListDialog mItemMenuDialog = null;
    protected RelativeLayout mAllSelectLayout;
    protected CheckBox mAllSelectCheckBox;

    /**
     * Rebuilt by setSelectedItems at the start of each download or delete. The delete listener
     * removes each file as it is reported, and cancelling or an out-of-space error clears it.
     */
    protected ArrayList<AmbaFile> mSelectedList = null;
    /**
     * The file whose item menu was opened last. requestVideoInfo uses it, and setSelectedItems
     * uses it outside edit mode.
     */
    protected AmbaFile mSelectedItem;

    /**
     * Created lazily on first use and then reused by both the download and the delete flows.
     */
    protected ProgressDialog mProgressDialog = null;
    /**
     * Reset to false when a download or delete starts, and set to true by the progress dialog's
     * cancel action.
     */
    protected boolean mbCanceled = false;
    private enum WorkType { DELETE, DOWNLOAD };

    protected static final int MSG_SHOW_MEDIAINFO = 1;
    protected static final int MSG_UPDATE_DELETE_PROGRESS = 2;
    protected static final int MSG_UPDATE_DOWNLOAD_PROGRESS = 3;
    protected static final int MSG_SHOW_TOAST = 4;
    protected static final int MSG_SHOW_FREESPACE_ERROR = 5;
    protected static final int MSG_PROG_DLG_SUBTEXT_UPDATE = 6;
    protected static final int MSG_ALLSELECT_CHECK = 7;
    protected static final int MSG_PROGRESS_TEXT_UPDATE = 8;

    protected RuntimeEnv mEnv = null;

    private RelativeLayout containerView;

    /**
     * Adapter row callbacks. The row's menu button opens the same item menu as a long press, and a
     * check change re-evaluates which title buttons are enabled.
     */
    private RecListBaseAdapter.ItemListener mItemListener = new RecListBaseAdapter.ItemListener() {
        @Override
        public void onItemMenuClicked(AmbaFile file) {
            showItemMenuDialog(file);
        }

        @Override
        public void onItemCheckChanged(AmbaFile file, boolean isChecked) {
            mAllSelectCheckBox.setChecked(isChecked);
            updateUpperButtons();
        }
    };

    /**
     * The meaning of each title button depends on the button set currently shown. In normal mode
     * RIGHT_RIGHT is EDIT. After changeTitleButtons, LEFT becomes CANCEL, RIGHT_LEFT becomes COPY
     * (download the checked files) and RIGHT_RIGHT becomes TRASH. Presses not matched here go on
     * to mCommonTitleListener.
     */
    protected TitleBarFrag.TitlebarListener mTitlebarListener = new TitleBarFrag.TitlebarListener() {
        @Override
        public void onButton(TitleBarFrag.ButtonIndex buttonIndex, TitleBarFrag.ButtonType buttonType) {
            if (buttonIndex == TitleBarFrag.ButtonIndex.LEFT) {
                if (buttonType == TitleBarFrag.ButtonType.MENU_LIST) {
                    mActivity.swipeOpen();
                } else if (buttonType == TitleBarFrag.ButtonType.CANCEL) {
                    cancelEditMode();
                } else if (buttonType == TitleBarFrag.ButtonType.BACK) {
                    getFragmentManager().popBackStack();
                }
            } else if (buttonIndex == TitleBarFrag.ButtonIndex.RIGHT_LEFT) {
                if (buttonType == TitleBarFrag.ButtonType.COPY) {
                    confirmDownload();
                }
            } else if (buttonIndex == TitleBarFrag.ButtonIndex.RIGHT_RIGHT) {
                if (buttonType == TitleBarFrag.ButtonType.EDIT) {
                    // Entering edit mode shows the all-select bar, makes the adapter draw
                    // checkboxes and swaps the title buttons. updateUpperButtons then disables
                    // COPY and TRASH until at least one row is checked.
                    mAllSelectLayout.setVisibility(View.VISIBLE);
                    mListAdapter.setEditMode(true);
                    mListAdapter.notifyDataSetChanged();

                    changeTitleButtons();
                    updateUpperButtons();
                } else if (buttonType == TitleBarFrag.ButtonType.TRASH) {
                    confirmDelete();
                }
            } else {
                mCommonTitleListener.onButton(buttonIndex, buttonType);
            }
        }
    };

    /**
     * Long presses are ignored in edit mode. Outside it, only RECORD_ITEM rows with a non-null
     * file open the item menu, and returning true consumes the press.
     */
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (mListAdapter.isEditMode()) {
                Logger.d(TAG, "Long click while edit mode");
                return false;
            }

            ListItem listItem = mListAdapter.getItem(position);
            if (listItem.mType == RecListBaseAdapter.ItemType.RECORD_ITEM) {
                AmbaFile item = mListAdapter.getItem(position).mItem;
                if (item != null) {
                    showItemMenuDialog(item);
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Listens for clicks rather than check changes, so the setChecked calls elsewhere in this
     * class never trigger a bulk check or uncheck. A click applies the box's new state to every
     * row.
     */
    private View.OnClickListener mAllSelectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mAllSelectCheckBox) {
                mListAdapter.setAllCheckList(mAllSelectCheckBox.isChecked());
                updateUpperButtons();
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mListAdapter already exists here because onCreate runs before onCreateView and creates
        // it through getRecListAdapter.
        View v = inflater.inflate(R.layout.frag_rec_list, container, false);

        // The empty view is inflated on its own and added into the list container. After creation
        // its visibility is driven by the adapter's onRefreshList callback.
        mEmptyView = inflater.inflate(R.layout.view_empty_rec_list, container, false);
        mAllSelectLayout = (RelativeLayout)v.findViewById(R.id.vg_all_select);
        mAllSelectCheckBox = (CheckBox)v.findViewById(R.id.chk_all_select);
        containerView = (RelativeLayout)v.findViewById(R.id.lv_rec_list_container);
        mAllSelectCheckBox.setOnClickListener(mAllSelectClickListener);

        boolean isValidList = storageType != null;
        Logger.w(TAG, "This RecordListFrag is for valid list? : " + isValidList);

        mListAdapter.setItemMenuClickedListener(mItemListener);
        if (isValidList) {
            mListAdapter.setFilePrefix(getFilePrefix());
        }

        mListView = (ListView) v.findViewById(R.id.lv_rec_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (parent.getId() == R.id.lv_rec_list) {
                    handleListItemClick(position);
                }
            }
        });
        mListView.setOnItemLongClickListener(mOnItemLongClickListener);
        mListView.setAdapter(mListAdapter);

        mEnv = RuntimeEnv.getInstance(mActivity);

        if (isValidList) {
            // Only a list with a type gets its title and button listener. An invalid list keeps
            // whatever the title bar already had.
            mTitlebar.setTitle(getTitleResId());
            mTitlebar.setListener(mTitlebarListener);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }

        containerView.addView(mEmptyView);

        // Registered for both the empty view and the list, so a swipe over either area reaches the
        // activity's side-menu handling.
        mActivity.setSwipeAreaTouchListener(mEmptyView);

        Resources rsc = mActivity.getResources();
        // Cached labels. The item menu decides which action to run by comparing the clicked text
        // with these strings, so they must equal the labels fillListItems adds.
        mListLabelDownload = rsc.getString(R.string.common_download);
        mListLabelInfo = rsc.getString(R.string.common_video_info);
        mListLabelDelete = rsc.getString(R.string.common_delete);

        // Append swipe aread after creating list
        mActivity.setSwipeAreaTouchListener(mListView);

        mActivity.applyTypefaceRecursive((ViewGroup)v);
        mListAdapter.setTypeface(mEnv.getTypeface());

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mListAdapter = getRecListAdapter();
        // An empty list shows the empty view, disables RIGHT_RIGHT and leaves edit mode, since
        // there is nothing left to select. A non-empty list hides the view and re-enables the
        // button. updateUpperButtons then applies the final enabled state.
        mListAdapter.setOnRefreshList(new RecListWifiAdapter.EmptyListListener() {
            @Override
            public void onRefreshList(boolean isEmpty) {
                if (isEmpty) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mTitlebar.getButton(TitleBarFrag.ButtonIndex.RIGHT_RIGHT).setEnabled(false);
                    cancelEditMode();
                } else {
                    mEmptyView.setVisibility(View.GONE);
                    mTitlebar.getButton(TitleBarFrag.ButtonIndex.RIGHT_RIGHT).setEnabled(true);
                }
                updateUpperButtons();
            }
        });
    }

    /**
     * Factory hook for the list adapter. Subclasses may return a different RecListWifiAdapter.
     */
    protected RecListWifiAdapter getRecListAdapter() {
        return new RecListWifiAdapter(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.d(TAG, "RecFrag Resumed");

        // Default buttons are set only on a fresh start. A resume after a pause keeps the current
        // ones, including edit mode.
        if (!oncePaused) {
            mTitlebar.setButtons(getTitleLeftButtonType(),
                    TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.EDIT);
        }

        AmbaConnection conn = AmbaConnection.getInstance();
        // Playback raises the timeout to TIMEOUT_MINUTES_MEDIUM, and every resume brings it back
        // to the normal value here.
        conn.setTimeoutMinutes(AmbaConstant.TIMEOUT_MINUTES_NORMAL);

        // The user returned while a streamed file was still downloading, so the transfer is
        // cancelled and the local web server is cleared. In this branch the list is not requested.
        if (mDownloadingPlayFile != null) {
            Logger.d(TAG, "Canceling progress dialog");
            conn.cancelDownload(null);

            // 중간에 나가면 완료가 안되므로 실패한 파일은 삭제하여 새로 다운로드하게 해준다.
            String path = mDownloadingPlayFile.getLocalFilename();
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }

            mDownloadingPlayFile = null;
            SimpleWebServer.sharedServer().clear();
        } else {
            if (oncePaused) { // pause 후 복귀할 때는 목록을 다시 요청하지 않는다.
                oncePaused = false;
            } else {
                requestList();
            }
        }
    }

    @Override
    public void onPause() {
        Logger.v(TAG, "onPause");
        // The flag is set before super.onPause so the next onResume sees it.
        oncePaused = true;
        super.onPause();
    }

    @Override
    public void onConnection() {
        // Reloads the list whenever the connection callback fires, independently of the resume
        // logic.
        requestList();
    }

    /**
     * Returns without changes unless the state is Connected and the connection reports ready, so
     * the current list stays on screen. Otherwise it shows the full-screen progress and asks
     * asynchronously for the files of this storage type. The checkbox reset and the button update
     * below run right after the request is sent, before any result arrives.
     */
    protected void requestList() {
        final AmbaConnection conn = AmbaConnection.getInstance();

        Enums.AmbaConnectionState state = conn.getConnectionState();
        if (state != Enums.AmbaConnectionState.Connected) {
            Logger.w(TAG, "State is not Connected on requestList(): " + state);
            return;
        }

        if (!conn.isReady()) return;

        showFullProgress();

        conn.getFileList(getStorageType(), new AmbaFile.FileResultBlock() {
            @Override
            public void onFileResult(int rval, ArrayList<AmbaFile> fileList) {
                hideFullProgress();

                for (AmbaFile item : fileList) {
                    // Each returned file is stamped with this fragment's type, because
                    // showFileInfoDialog reads file.type to name the file's category.
                    item.type = storageType;
                    Logger.v(TAG, "list:" + item);
                }
                mListAdapter.setFiles(fileList);
            }
        });

        mAllSelectCheckBox.setChecked(false);
        updateUpperButtons();
    }

    protected void requestVideoInfo() {
        final AmbaConnection conn = AmbaConnection.getInstance();
        // Captured in a final local, so that opening another item's menu before the reply arrives
        // does not change which file the dialog describes.
        final AmbaFile item = mSelectedItem;

        showFullProgress();
        conn.getFileInfo(item, new AmbaFile.FileInfoBlock() {
            @Override
            public void onFileInfo(AmbaFile.FileInfo info) {
                hideFullProgress();
                showFileInfoDialog(item, info);
            }
        });
    }

    /**
     * Size text example: 1500 bytes gives 1500/1024 = 1, which is not greater than 1, so it shows
     * "1500 Bytes". That means anything under 2048 bytes is shown in bytes. 500000 bytes is about
     * 488.3 KB, or 0.48 MB, and shows "488 KB". 3000000 bytes is about 2.86 MB and shows "3 MB",
     * because %.0f rounds.
     */
    private void showFileInfoDialog(AmbaFile file, AmbaFile.FileInfo info) {
        long byteSize = info.size;
        String size;

        if (byteSize / 1024 > 1) {
            float kb = (float) byteSize / 1024;
            float mb = kb / 1024;
            if (mb > 1) {
                size = String.format("%.0f MB", mb);
            } else {
                size = String.format("%.0f KB", kb);
            }
        } else {
            size = String.format("%d Bytes", byteSize);
        }

        int typeRid = file.type.getStringResourceId();
        String fileType = mActivity.getResources().getString(typeRid);

        int dur = info.duration;
        String duration = "0:00:00";
        // Seconds become hh:mm:ss; dur=125 gives "00:02:05", dur=3725 gives "01:02:05". Zero or
        // negative keeps "0:00:00".
        if (dur > 0) {
            int dHr = dur / 3600;
            int dMin = (dur % 3600) / 60;
            int dSec = dur % 60;
            duration = String.format("%02d:%02d:%02d", dHr, dMin, dSec);
        }

        String filename = info.filename;
        // When the info reply carries an empty name, the file's own name from the list is used
        // instead.
        if (filename.isEmpty()) {
            filename = file.file;
        }

        // Dialog lines in order: date, name, type label, size, duration, resolution.
        StringBuffer sb = new StringBuffer();
        sb.append(info.date).append("\n");
        sb.append(filename).append("\n");
        sb.append(fileType).append("\n");
        sb.append(size).append("\n");
        sb.append(duration).append("\n");
        sb.append(info.resolution);

        MessageDialog dlg = new MessageDialog(mActivity);
        dlg.setTitle(R.string.common_video_info);
        dlg.setMainText(sb.toString());
        // Shown as an information box with only the confirm button.
        dlg.getButton(DialogBase.ButtonIndex.BUTTON_1).setVisibility(View.GONE);
        dlg.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_confirm);
        dlg.show();
    }

    /**
     * In edit mode, the selection is every checked row. Otherwise it is a one-element list holding
     * the file whose menu was opened, so menu actions always act on a single file.
     */
    private void setSelectedItems() {
        if (mListAdapter.isEditMode()) {
            mSelectedList = mListAdapter.getCheckedList();
            Logger.d(TAG, "Selected list : " + mSelectedList);

        } else {
            mSelectedList = new ArrayList<AmbaFile>();
            mSelectedList.add(mSelectedItem);
        }
    }

    /**
     * The dialog is created once, and the progress type is applied only at that first creation.
     * Title, buttons and both listeners are set again on every call, so cancelling always runs the
     * action of the latest operation. A back press (cancelable) and BUTTON_1 both run the same
     * cancel path, while touching outside does nothing. The cancel path marks mbCanceled, runs the
     * operation-specific action, then clears mSelectedList.
     */
    private void initProgressDialog(ProgressDialog.ProgressType type, int titleResId, final Runnable action) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressType(type);
        }

        mProgressDialog.setTitle(titleResId);
        mProgressDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
        mProgressDialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        mProgressDialog.setProgressTextVisible(true);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        final Runnable cancelAction = new Runnable() {
            @Override
            public void run() {
                mbCanceled = true;
                action.run();
                mSelectedList.clear();
            }
        };
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Logger.v(TAG, "ProgressDialog.onCancel");
                cancelAction.run();
            }
        });
        mProgressDialog.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex button) {
                if (button == DialogBase.ButtonIndex.BUTTON_1) {
                    Logger.v(TAG, "ProgressDialog.onButtonClick cancel");
                    cancelAction.run();
                }
                return true;
            }
        });
    }

    /**
     * Only BUTTON_2, labelled by the caller, runs the action. BUTTON_1 just closes.
     */
    private void showConfirmDialog(int titleRid, String message, int okButtonRid, final Runnable action) {
        MessageDialog dialog = new MessageDialog(mActivity);
        dialog.setTitle(titleRid);
        dialog.setMainText(message);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, okButtonRid);
        dialog.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex button) {
                if (button == DialogBase.ButtonIndex.BUTTON_2) {
                    action.run();
                }
                return true;
            }
        });
        dialog.show();
    }

    //////////////////////////////////////////////////////////////
    // 다운로드 관련 메소드들
    //////////////////////////////////////////////////////////////
    private void confirmDownload() {
        // The selection is fixed before the confirm dialog appears. files refers to that same list
        // object, so a later clear by cancel or an error also empties files.
        setSelectedItems();

        final ArrayList<AmbaFile> files = mSelectedList;
        int count = files.size();
        String message = String.format(getResources().getString(R.string.format_confirm_download), count);

        // On confirmation: prepare the dialog with a cancel action that stops the transfer, blank
        // the KB text left from any earlier run, show the dialog, then start downloading.
        showConfirmDialog(R.string.common_download, message, R.string.common_download, new Runnable() {
            @Override
            public void run() {
                // 파일 다운로드
                initProgressDialog(ProgressDialog.ProgressType.PROGRESS, R.string.common_download,
                        new Runnable() {
                            @Override
                            public void run() {
                                AmbaConnection.getInstance().cancelDownload(null);
                            }
                        });

                mProgressDialog.setProgressText("", "");
                mProgressDialog.show();
                mbCanceled = false;

                AmbaConnection conn = AmbaConnection.getInstance();
                conn.downloadFiles(files, new AmbaDownloadListener() {
                    @Override
                    public void onBytesProgress(int done, int total) {
                        RecordListFrag.this.updateDownloadProgress(done, total);
                    }

                    @Override
                    public void onDownloadError(Enums.AmbaDownloadError errType) {
                        // InsufficientMemory shows the free-space warning; any other error closes
                        // the progress dialog with the failure text.
                        if (errType == Enums.AmbaDownloadError.InsufficientMemory) {
                            mSelectedList.clear();

                            // show warning
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }

                            MessageDialog dialog = MessageDialog.makeConfirmDialog(mActivity, R.string.msg_freespace_title, R.string.msg_freespace_info_1, null);
                            dialog.setSubText(R.string.msg_freespace_info_2);
                            dialog.show();
                        } else if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            MessageDialog.makeConfirmDialog(mActivity, R.string.common_download, R.string.msg_request_failed, null).show();
                        }
                    }

                    @Override
                    public void onFileProgress(AmbaFile item, int nth, int total) {
                        if (item == null) {
                            Logger.e(TAG, "File is null on Download/onFileProgress?");
                            return;
                        }
                        // Each reported file is announced with the media-scanner broadcast, so the
                        // saved video is indexed by the device's media store.
                        String localPath = item.getLocalFilename();

                        mActivity.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                                Uri.fromFile(new File(localPath))));

                        updateFileProgress(nth, total, R.string.format_progress_download_new, true);

                        // The call with nth equal to total ends the run: the dialog is dismissed,
                        // and if the fragment is still attached the buttons are refreshed, a
                        // completion toast is shown and the list is reloaded.
                        if (nth == total) {
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                            }

                            if (RecordListFrag.this.isAdded()) {
                                updateUpperButtons();

                                String cmplToast = getResources().getString(R.string.msg_complete_download);
                                Toast.makeText(mActivity, cmplToast, Toast.LENGTH_SHORT).show();
                                requestList();
                            } else {
                                Logger.w(TAG, "Fragment is not added. Just finishing.");
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * The bar works in bytes, with max = total and progress = done. The text uses whole KB from
     * integer division: done 5000 and total 20480 give "4KB" and "/20KB". Any exception is logged
     * rather than thrown, so a broken dialog cannot interrupt the download callbacks.
     */
    private void updateDownloadProgress(int done, int total) {
        if (mProgressDialog == null) {
            Logger.w(TAG, "ProgressDialog is null on updateDownlaodProgress (" + done + "/" + total + ")");
            return;
        }

        try {
            int kdone = done / 1024;
            int ktotal = total / 1024;

            ProgressBar p = mProgressDialog.getPercentProgress();
            p.setMax(total);
            p.setProgress(done);
            mProgressDialog.setProgressText(kdone + "KB", "/" + ktotal + "KB");
        } catch (Exception e) {
            Logger.w(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * The main text is filled with nth + 1 and total, and with active set the counters show the
     * same pair: nth 0 of 3 gives "1" and "/3". With active false, the counters are blank and the
     * bar resets to 0. The bar's progress is set to nth, which in the delete flow fills toward the
     * file-count maximum.
     */
    private void updateFileProgress(int nth, int total, int textFormat, boolean active) {
        if (mProgressDialog == null) {
            Logger.w(TAG, "ProgressDialog is null on updateFileProgress (" + nth + "/" + total + ")");
            return;
        }

        try {
            // put text
            String msgFmt = getResources().getString(textFormat);
            String message = String.format(msgFmt, nth + 1, total);
            mProgressDialog.setMainText(message);

            String current = "";
            String totalStr = "";
            if (active) {
                current = String.valueOf(nth + 1);
                totalStr = String.format("/%d", total);
            } else {
                nth = 0;
            }

            mProgressDialog.getPercentProgress().setProgress(nth);
            mProgressDialog.setProgressText(current, totalStr);

        } catch (Exception e) {
            Logger.w(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * 파일 삭제 관련 메소드!
     */
    private void confirmDelete() {
        // Mirrors confirmDownload. The bar maximum is the file count, and cancelling stops the
        // deletion on the camera and then reloads the list.
        setSelectedItems();

        final ArrayList<AmbaFile> files = mSelectedList;

        final int fileCount = files.size();
        String message = String.format(getResources().getString(R.string.format_confirm_delete), fileCount);

        showConfirmDialog(R.string.common_delete, message, R.string.common_delete, new Runnable() {
            @Override
            public void run() {
                initProgressDialog(ProgressDialog.ProgressType.PROGRESS, R.string.common_delete, new Runnable() {
                    @Override
                    public void run() {
                        doCancelDeletingFiles();
                        requestList();
                    }
                });
                mProgressDialog.getPercentProgress().setMax(fileCount);
                mProgressDialog.show();
                mbCanceled = false;

                AmbaFileListener listener = new AmbaFileListener() {
                    @Override
                    public void onFileProgress(AmbaFile file, int nth, int total) {
                        Logger.v(TAG, "Delete file progress: " + nth + "/" + total + " file: " + file);

                        // A null file returns before any progress or completion handling,
                        // reloading the list and recomputing the buttons.
                        if (file == null) {
                            requestList();
                            updateUpperButtons();
                            return;
                        }
                        updateFileProgress(nth, total, R.string.format_progress_delete, true);

                        // Removing each reported file leaves mSelectedList holding only files not
                        // yet confirmed as deleted.
                        mSelectedList.remove(file);
                        Logger.v(TAG, "Now mSelectedList has " + mSelectedList.size() + " element(s)");

                        if (nth == total) {
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                            }

                            // As for downloads, the last callback can arrive after the fragment is
                            // detached, when getResources() throws; then only the dialog is dismissed.
                            if (RecordListFrag.this.isAdded()) {
                                String msgFmt = getResources().getString(R.string.format_complete_delete);
                                String cmplToast = String.format(msgFmt, total);
                                Toast.makeText(mActivity, cmplToast, Toast.LENGTH_SHORT).show();
                                requestList();
                            }
                        }
                    }
                };

                doDeleteFiles(listener, files);
            }
        });
    }

    /**
     * Overridable hook. By default it passes the files and listener to the connection's
     * deleteFiles.
     */
    protected void doDeleteFiles(AmbaFileListener listener, ArrayList<AmbaFile> files) {
        AmbaConnection conn = AmbaConnection.getInstance();
        conn.deleteFiles(files, listener);
    }

    /**
     * 파일 삭제 중지용 메서드
     */
    protected void doCancelDeletingFiles() {
        // Overridable counterpart used by the delete cancel action.
        AmbaConnection conn = AmbaConnection.getInstance();
        conn.cancelDeletingFiles();
    }

    /**
     * Local folder that playLocalMovie and playRemoteMovie2 combine with a file name. Subclasses
     * may override it.
     */
    protected String getSavePath() {
        return AmbaFile.getLocalSaveDirectory();
    }

    /**
     * In edit mode, COPY and TRASH are enabled only while at least one row is checked: two checked
     * enables both, none disables both. Outside edit mode, only RIGHT_RIGHT (EDIT) is touched,
     * enabled when the adapter has any rows.
     */
    protected void updateUpperButtons() {
        boolean enable = false;

        if (mListAdapter.isEditMode()) {
            List<AmbaFile> list = mListAdapter.getCheckedList();
            Logger.d(TAG, "List size is " + list.size());

            if (list.size() > 0) {
                enable = true;
            }
            mTitlebar.getButton(TitleBarFrag.ButtonIndex.RIGHT_LEFT).setEnabled(enable);
            mTitlebar.getButton(TitleBarFrag.ButtonIndex.RIGHT_RIGHT).setEnabled(enable);
        } else {
            if (mListAdapter.getCount() > 0) {
                enable = true;
            }
            mTitlebar.getButton(TitleBarFrag.ButtonIndex.RIGHT_RIGHT).setEnabled(enable);
        }
    }

    //////////////////////////////////////////////////////////////
    // 아이템 메뉴 관련 메소드들
    //////////////////////////////////////////////////////////////
    protected String mListLabelDownload, mListLabelInfo, mListLabelDelete;

    /**
     * The title is the recording time, formatted with the resource pattern in GMT+0, so no device
     * time-zone offset is added to timeInMillis, followed by the channel. Any channel other than
     * Front is labelled rear. The dialog and its items are built once, and later calls only change
     * the title. mSelectedItem is set just before show, so the menu actions act on this file.
     */
    private void showItemMenuDialog(AmbaFile item) {
        String fmt = getResources().getString(R.string.format_filedialog_title);
        SimpleDateFormat formatter = new SimpleDateFormat(fmt);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+0000"));

        int ridCh = item.channel == AmbaFile.Channel.Front ? R.string.player_title_front : R.string.player_title_rear;
        String sChannel = getResources().getString(ridCh);

        String title = formatter.format(new Date(item.timeInMillis)) + " (" + sChannel + ")";
        if (mItemMenuDialog == null) {
            mItemMenuDialog = new ListDialog(mActivity);
            mItemMenuDialog.setCheckType(PopupListAdapter.CheckType.NONE);
            mItemMenuDialog.getButton(DialogBase.ButtonIndex.BUTTON_1).setVisibility(View.GONE);

            mItemMenuDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_cancel);

            // 메뉴 아이템 채운다.
            fillListItems();

            // 처리 구현
            ListDialog.ListDialogListener listener = new ListDialog.ListDialogListener() {
                @Override
                public void onItemClicked(String item, Dialog dialog) {
                    // The action is chosen by label text, and the menu is dismissed after any
                    // click, including an unmatched one.
                    if (item != null) {
                        if (item.equals(mListLabelDownload)) {
                            confirmDownload();
                        } else if (item.equals(mListLabelInfo)) {
                            requestVideoInfo();
                        } else if (item.equals(mListLabelDelete)) {
                            confirmDelete();
                        }
                    }

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onSubmit(String... items) { }
            };

            mItemMenuDialog.setListener(listener);
        }

        mItemMenuDialog.setTitle(title);

        mSelectedItem = item;
        mItemMenuDialog.show();
    }

    /**
     * Items are added in the order download, info, delete, only when the dialog is first built.
     * Overrides must add labels that the listener's comparisons recognise.
     */
    protected void fillListItems() {
        PopupListAdapter.PopupListItem item;
        item = new PopupListAdapter.PopupListItem(mListLabelDownload);
        mItemMenuDialog.addListItem(item);

        item = new PopupListAdapter.PopupListItem(mListLabelInfo);
        mItemMenuDialog.addListItem(item);

        item = new PopupListAdapter.PopupListItem(mListLabelDelete);
        mItemMenuDialog.addListItem(item);
    }

    /**
     * Edit-mode button set, which mTitlebarListener's RIGHT_LEFT and RIGHT_RIGHT branches depend
     * on.
     */
    protected void changeTitleButtons() {
        mTitlebar.setButtons(TitleBarFrag.ButtonType.CANCEL, TitleBarFrag.ButtonType.COPY, TitleBarFrag.ButtonType.TRASH);
    }

    /**
     * Rows that are not RECORD_ITEM do nothing. In edit mode, a tap toggles the row and syncs the
     * all-select box with the adapter's isAllSelect. Otherwise it plays the file.
     */
    protected void handleListItemClick(int position) {
        ListItem item = mListAdapter.getItem(position);
        if (item.mType != RecListBaseAdapter.ItemType.RECORD_ITEM) {
            return;
        }

        if (mListAdapter.isEditMode()) {
            mListAdapter.toggleItemCheck(item);
            boolean isAllSelect = mListAdapter.isAllSelect();
            mAllSelectCheckBox.setChecked(isAllSelect);
            updateUpperButtons();
        } else {
            AmbaFile file = item.mItem;
            playFile(file);
        }
    }

    /**
     * externalPlayerExists must run first, because it also records which package the intents
     * target. With no external player, a downloaded file opens in LocalMovieActivity and a remote
     * one shows the install guide. With a player, a remote file is streamed through playRemoteFile
     * and a downloaded file is opened directly.
     */
    private void playFile(AmbaFile file) {
        boolean hasExtPlayer = externalPlayerExists();
        Logger.v(TAG, "External Player exists? = " + hasExtPlayer);
        if (!hasExtPlayer) {
            if (file.downloaded) {
                playLocalMovie(file);   // 다운로드된 동영상은 내장 플레이어로 열어본다.
            } else {
                showExternalPlayerInstallGuide();
            }
            return;
        }

        if (!file.downloaded) {
            playRemoteFile(file);
            return;
        }

        // 내부 파일 재생
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(getContext(), "com.jaltato.dashcam.fileprovider", new File(file.getLocalFilename()));
            intent.setDataAndType(contentUri, "video/mp4");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.parse("file://" + file.getLocalFilename()), "video/mp4");
        }
        if (externalPlayer == ExternalPlayer.AdInstalled) {
            intent.setPackage(MXPLAYER_PKG_AD);
            intent.setClassName(MXPLAYER_PKG_AD, "com.mxtech.videoplayer.ad.ActivityScreen");
        } else {
            intent.setPackage(MXPLAYER_PKG_PRO);
            intent.setClassName(MXPLAYER_PKG_PRO, "com.mxtech.videoplayer.pro.ActivityScreen");
        }

        AmbaConnection conn = AmbaConnection.getInstance();
        // Raised while the player is in front, and restored by onResume.
        conn.setTimeoutMinutes(AmbaConstant.TIMEOUT_MINUTES_MEDIUM);

        try {
            // The request code records whether the camera was connected at launch. Only
            // REQUEST_EXTERNAL_PLAYER_CONNECTED triggers the cleanup in onActivityResult. A failed
            // launch is only logged.
            int requestCode = conn.getConnectionState() == Enums.AmbaConnectionState.Connected
                    ? MainActivity.REQUEST_EXTERNAL_PLAYER_CONNECTED : MainActivity.REQUEST_EXTERNAL_PLAYER_NOT_CONNECTED;
            getActivity().startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Logger.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Starts the local web server, then downloads just this file with the medium timeout.
     * mDownloadingPlayFile is remembered so onResume can clean up. The first file-progress
     * callback (nth 0) opens the player on the local URL while the download continues. Errors are
     * only logged.
     */
    private void playRemoteFile(AmbaFile file) {
        // 다운로드가 필요한 동영상은, 여기서 다운로드 시작하고 첫 파일 진행 신호를 받으면 동영상 재생을 한다.
        SimpleWebServer.sharedServer().startServer(getActivity());

        AmbaConnection conn = AmbaConnection.getInstance();
        ArrayList<AmbaFile> list = new ArrayList<AmbaFile>();
        list.add(file);

        conn.setTimeoutMinutes(AmbaConstant.TIMEOUT_MINUTES_MEDIUM);

        mDownloadingPlayFile = file;
        conn.downloadFiles(list, new AmbaDownloadListener() {
            @Override
            public void onFileProgress(AmbaFile file, int nth, int total) {
                if (nth == 0) {
                    startExternalPlayer(file);
                }
            }

            @Override
            public void onBytesProgress(int done, int total) {
                // NOP
            }

            @Override
            public void onDownloadError(Enums.AmbaDownloadError errType) {
                Logger.e(TAG, "playRemoteFile.onDownloadError: " + errType);
            }
        });
    }

    private void startExternalPlayer(AmbaFile file) {
        // The address is the local server's port followed by the file's local filename, so the
        // player reads the file being written.
        Uri downloadUri = Uri.parse("http://localhost:" + SimpleWebServer.sharedServer().getPort() + "/" + file.getLocalFilename());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(downloadUri, "video/mp4");

        if (externalPlayer == ExternalPlayer.AdInstalled) {
            intent.setPackage(MXPLAYER_PKG_AD);
            intent.setClassName(MXPLAYER_PKG_AD, "com.mxtech.videoplayer.ad.ActivityScreen");
        } else {
            intent.setPackage(MXPLAYER_PKG_PRO);
            intent.setClassName(MXPLAYER_PKG_PRO, "com.mxtech.videoplayer.pro.ActivityScreen");
        }

        // These extras are read by the target player. The request code is always the connected
        // one, so onActivityResult cancels the download when the player closes.
        intent.putExtra("decode_mode", (byte) 2);
        intent.putExtra("return_result", true);

        Uri[] uriArr = new Uri[1];
        uriArr[0] = downloadUri;
        intent.putExtra("video_list", uriArr);

        try {
            getActivity().startActivityForResult(intent, MainActivity.REQUEST_EXTERNAL_PLAYER_CONNECTED);
        } catch (Exception e) {
            Logger.e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        Logger.w(TAG, "onActivityResult(reqCode=" + reqCode + ", result=" + resultCode + ")");

        // 동영상 재생 종료. 다운로드를 취소하고 localhost 서버도 정리한다.
        if (reqCode == MainActivity.REQUEST_EXTERNAL_PLAYER_CONNECTED) {
            Logger.v(TAG, "External player exited with: " + resultCode);
            SimpleWebServer.sharedServer().clear();
            AmbaConnection.getInstance().cancelDownload(new AmbaMessage.AmbaResponseBlock() {
                @Override
                public void onResponse(AmbaJsonMessage resp) {
                    requestList();
                }
            });
        }

        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * Pro is preferred when both packages are installed. When neither is found, externalPlayer
     * keeps its previous value, but the intent builders read it only after a true result.
     */
    private boolean externalPlayerExists() {
        if (packageIsInstalled(MXPLAYER_PKG_PRO)) {
            externalPlayer = ExternalPlayer.ProInstalled;
            Logger.v(TAG, "MXPlayer Pro Installed");
            return true;
        }

        if (packageIsInstalled(MXPLAYER_PKG_AD)) {
            externalPlayer = ExternalPlayer.AdInstalled;
            Logger.v(TAG, "MXPlayer Ad Installed");
            return true;
        }

        return false;
    }

    private boolean packageIsInstalled(String pkgName) {
        try {
            PackageManager pm = getActivity().getPackageManager();
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which becomes false.
            pm.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private boolean launchVLC(Uri uri) {
        Logger.v(TAG, "Trying to open: " + uri);
        try {
            Intent i = new Intent("org.videolan.vlc.VLCApplication.gui.video.VideoPlayerActivity");

            i.setAction(Intent.ACTION_VIEW);
            i.setData(uri);

            String title = "your video title";
            i.putExtra("itemTitle", title);

            startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * BUTTON_2 passes the host activity to Util.moveToWifiSetting, and BUTTON_1 only closes the
     * dialog.
     */
    private void showExternalPlayerInstallGuide() {
        Resources rsrc = getResources();
        String message = rsrc.getString(R.string.msg_external_player_install);
        message  += "\n\n";
        message += rsrc.getString(R.string.do_you_wish_to_continue);

        MessageDialog dialog = new MessageDialog(mActivity);
        dialog.setTitle(R.string.app_name);
        dialog.setMainText(message);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_confirm);
        dialog.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex button) {
                if (button == DialogBase.ButtonIndex.BUTTON_2) {
                    Util.moveToWifiSetting(RecordListFrag.this.getActivity());
                }
                return true;
            }
        });
        dialog.show();
    }

    /**
     * The path is getSavePath(), a slash, and the name Util.getFilename extracts from item.path,
     * so the file must already sit in the save directory.
     */
    protected void playLocalMovie(AmbaFile item) {
        String filename = Util.getFilename(item.path);
        String videoPath = getSavePath() + "/" + filename;

        Intent intent = new Intent(getActivity(), LocalMovieActivity.class);
        intent.putExtra("videoPath", videoPath);
        getActivity().startActivity(intent);
    }

    protected void playRemoteMovie(RecListItem item, int pos) {
        int index = item.mIndex;
        String fullPath = item.mFullPath;
        RecListItem.Position position = item.mPosition;

        System.out.println(item.toString());
    }

    /**
     * Builds the same local path from mFullPath and also flags the start as remote for
     * LocalMovieActivity.
     */
    protected void playRemoteMovie2(RecListItem item) {
        String filename = Util.getFilename(item.mFullPath);
        String videoPath = getSavePath() + "/" + filename;

        Intent intent = new Intent(getActivity(), LocalMovieActivity.class);
        intent.putExtra("videoPath", videoPath);
        intent.putExtra("isRemote", true);
        getActivity().startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back leaves edit mode, using the same reset as the CANCEL title button.
        cancelEditMode();
    }

    /**
     * Restores normal mode: hides the all-select bar, resets the title and the default buttons,
     * unchecks every row and the all-select box, then recomputes the button state. onRefreshList
     * also calls this when the list becomes empty.
     */
    protected void cancelEditMode() {
        mAllSelectLayout.setVisibility(View.GONE);
        mListAdapter.setEditMode(false);
        mListAdapter.notifyDataSetChanged();

        mTitlebar.setTitle(getTitleResId());
        mTitlebar.setButtons(getTitleLeftButtonType(),
                TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.EDIT);

        // List off
        mListAdapter.setAllCheckList(false);
        mAllSelectCheckBox.setChecked(false);

        updateUpperButtons();
    }

    protected String getRemoteRootPath() {
        return "/tmp/fuse_d";
    }

    protected boolean isPlayableItem(AmbaFile item) {
        return false;
    }
}

/*
 * Keeps one session with the camera over two sockets: JSON commands go through the command socket,
 * and file bytes go through the data socket. Requests are queued in `messages` and written one at
 * a time. Each reply is matched to its queued request by id and runs that request's response
 * block, which often queues the next step. Camera notifications finish or fail transfers, or end
 * the session. Most public operations start only when `commandState` is Ready, set their own
 * state, and put Ready back in their last response block. Listeners hear about connection-state
 * changes and general notifications, and an expiration time is pushed forward by activity and
 * checked on the writer's tick.
 */
package com.jaltato.dashcam.amba.core;

import android.content.Context;
import android.os.Handler;

import com.jaltato.dashcam.amba.message.AmbaConstant;
import com.jaltato.dashcam.amba.message.AmbaJsonMessage;
import com.jaltato.dashcam.amba.message.AmbaMessage;
import com.jaltato.dashcam.amba.protocol.AmbaConnectionListener;
import com.jaltato.dashcam.amba.protocol.AmbaDownloadListener;
import com.jaltato.dashcam.amba.protocol.AmbaFileListener;
import com.jaltato.dashcam.amba.protocol.AmbaLiveStatusListener;
import com.jaltato.dashcam.amba.protocol.AmbaResultListener;
import com.jaltato.dashcam.amba.protocol.AmbaUploadListener;
import com.jaltato.dashcam.amba.protocol.Enums;
import com.jaltato.dashcam.amba.socket.BinarySocketReader;
import com.jaltato.dashcam.amba.socket.BinarySocketWriter;
import com.jaltato.dashcam.amba.socket.JsonSocketReader;
import com.jaltato.dashcam.amba.socket.JsonSocketWriter;
import com.jaltato.dashcam.amba.socket.SocketConnector;
import com.jaltato.dashcam.firmware.FirmwareManager;
import com.jaltato.dashcam.model.function.ModelFunction;
import com.jaltato.dashcam.util.Logger;
import com.jaltato.dashcam.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Shared through `getInstance()`, so every caller works with the same queue, sockets,
 * `commandState` and listener list.
 */
public class AmbaConnection {

    //#region ---- 상수 선언 ----
    private static final String TAG = "AmbaConnection";
    /**
     * Passed to `setPriority` on the command writer in `initReadersAndWriters()`; the binary
     * writer gets the next constant.
     */
    private static final int THREAD_PRIORITY_COMMAND_SOCKET = 6;
    private static final int THREAD_PRIORITY_BINARY_SOCKET = 3;
    private static final Enums.AmbaModel DEFAULT_MODEL = Enums.DEFAULT_MODEL;

    // 별도로 Key-Value 데이터를 저장할 파일 이름, 키
    private static final String PREFS_DEVICE = "PREFS_DEVICE";
    private static final String PREFS_KEY_MODEL_NAME = "modelName";
    //#endregion

    private static AmbaConnection singleton;

    //#region ---- 변수 선언 ----
    private Enums.AmbaConnectionState connectionState = Enums.AmbaConnectionState.NotConnected;
    /**
     * Only the first reason after `connect()` is kept, because `setDisconnectionReason()` writes
     * only while the value is Nothing. For example, ByUser followed by ServerError stays ByUser.
     */
    private Enums.AmbaDisconnectionReason disconnectionReason = Enums.AmbaDisconnectionReason.Nothing;
    /**
     * Minutes of inactivity allowed while Connected. `extendTimeout()` turns it into
     * `expirationTime`, and `checkExpirationTime()` compares against it.
     */
    private int timeoutMinutes;
    /**
     * Absolute wall-clock millis at which a Connected session times out. It is set to now plus
     * `timeoutMinutes`, so 5 minutes gives now + 300000.
     */
    private long expirationTime;
    private JsonSocketReader cmndReader;
    private JsonSocketWriter cmndWriter;
    private BinarySocketReader binaryReader;
    private BinarySocketWriter binaryWriter;
    private SocketConnector connector;
    private ArrayList<AmbaConnectionListener> listeners = new ArrayList<AmbaConnectionListener>(); // 이벤트 발생 시 데이터를 전달해 줄 리스너, ArrayList를 사용하여 다수의 Listener에게 한번에 이벤트를 전달할 수 있다.
    private Context context;
    private Enums.AmbaModel ambaModel = DEFAULT_MODEL;
    /**
     * Single slot for whichever download is running: the file list, the settings file, or one file
     * of a batch. `startDownload()` overwrites it, so only one download can be in progress.
     */
    private InternalDownloadListener internalDownloadListener;
    /**
     * True from the moment a request is written until its reply is processed. While set,
     * `writePendingCommand()` sends nothing, so at most one request is outstanding.
     */
    private boolean waitingForResponse;
    /**
     * Set by `deleteFiles()`, cleared when the last delete replies or on cancel. A null value
     * stops the delete chain at the next reply.
     */
    protected DeleteContext deleteContext;
    /**
     * Set only by `uploadFirmwareFiles()`. Progress, completion and failure of firmware uploads
     * are reported through its listener.
     */
    protected UploadContext uploadContext;
    /**
     * Set by `downloadFiles()`, cleared on completion, cancel or failure. Callbacks from a
     * download check it for null so late events after a cancel are dropped.
     */
    protected DownloadContext downloadContext;
    private AmbaCommandState commandState; // 카메라와 스마트폰 사이의 명령 상태에 대한 변수. 어떤 명령을 내려야 하는지, 어떤 명령이 돌아왔는지에 대한 데이터를 관리한다.
    private AmbaSetting setting;
    /**
     * Handler built with the no-argument constructor, so it posts to the looper of the thread that
     * created this instance. Both queued writes and the delayed NotConnected change run there.
     */
    private final Handler handler = new Handler();
    /**
     * Filled by `getStatus()` calls with `updatesCache` true, keyed by the reply's type. The
     * getCached getters and `isPreviewingFront()` read from it.
     */
    private AmbaRemoteStatus cachedRemoteStatus = new AmbaRemoteStatus();
    /**
     * Receives the outcome of `connector.connect()`. On success it builds the socket readers and
     * writers and starts the session handshake. On failure it records the reason and goes back to
     * NotConnected.
     */
    private SocketConnector.ConnectorListener connectionListener = new SocketConnector.ConnectorListener() {

        @Override
        public void onConnectorResult(SocketConnector iConnector, Enums.AmbaDisconnectionReason disconnectionReason) {

            // 이전에 시도해 놓은 카메라 연결 접속 이력은 무시한다.
            if (connector != iConnector) {
                Logger.e(TAG, "Ignoring previous connector:" + iConnector);
                return;
            }

            // connector.connect() 명령어를 통해 카메라에 연결된 소켓의 연결 유지 상태를 반환한다.
            boolean iConnected = iConnector.isConnected();
            Logger.v(TAG, "Connection: " + iConnected + " State changes on: " + disconnectionReason +
                    " WaitingForResponse:" + waitingForResponse);

            // 카메라에 연결되지 않은 상태라면 연결을 끊은 사유를 저장해둔다. 아래 setDisconnectionReason() 함수는 한번만 실행된다.
            if (!iConnected) {
                setDisconnectionReason(disconnectionReason);
                setConnectionState(Enums.AmbaConnectionState.NotConnected); // NotConnected를 전달하여 현재의 카메라 접속 상태를 저장해둔다.
                return;
            }

            // Readers and writers must exist before `startSession()` queues its first request.
            // `writePendingCommand()` only writes when `cmndWriter` is non-null.
            initReadersAndWriters();
            startSession(); // 소켓 연결 이후 카메라와의 세션 연결 및 카메라 모델, 초기 설정을 불러온다.
        }

    };
    /**
     * Callback that drops results from connectors other than the current one and does nothing for
     * the current one.
     */
    private SocketConnector.ConnectorListener disconnectionListener = new SocketConnector.ConnectorListener() {

        @Override
        public void onConnectorResult(SocketConnector iConnector, Enums.AmbaDisconnectionReason disconnectionReason) {
            if (connector != iConnector) {
                Logger.e(TAG, "Ignoring previous connector:" + iConnector);
                return;
            }
        }

    };
    /**
     * FIFO of requests. The head is the one being sent or awaiting a reply. A reply removes the
     * first entry with its id, and `disconnectInternally()` empties the list through
     * `clearVariables()`.
     */
    ArrayList<AmbaMessage> messages = new ArrayList<AmbaMessage>(); // 카메라에 전송되어야 할 메시지 목록들
    //#endregion

    //#region ---- 생성자 ----
    protected AmbaConnection() { }

    /**
     * Lazily creates the instance on first call; every later call returns that same object.
     */
    public static AmbaConnection getInstance() {
        if (singleton == null) {
            singleton = new AmbaConnection(); // 객체가 없다면 ( null ) 새로운 객체를 생성한다.
        }

        return singleton;
    }
    //#endregion

    //#region ---- 기본 동작- 초기 연결, 초기 설정, 타임아웃 확인 ----
    public Enums.AmbaModel getModelId() {
        return ambaModel;
    }

    /**
     * 카메라 접속을 시도하는 명령이다. 실제로 카메라 접속에 대한 정보는 connectionListener에 나타난다.
     *
     * @param context 카메라 접속을 시도하는 context
     */
    public void connect(Context context) {
        // 카메라 접속 상태가 NotConnected 상태가 아니라면 접속을 시도하지 않는다.
        if (connectionState != Enums.AmbaConnectionState.NotConnected) {
            Logger.v(TAG, "connect() ignored on state = " + connectionState);
            try {
                throw new Throwable();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return;
        }

        // A refused call keeps the model detected for the session; a new one starts from the
        // most recent model.
        ambaModel = FirmwareManager.getInstance().getModelAt(0);
        Logger.w(TAG, "Recent Model is: " + ambaModel);
        ModelFunction.setModel(ambaModel);

        Logger.v(TAG, "connect()");
        this.context = context; // 현재 카메라에 접속을 시도하는 context 를 저장

        disconnectionReason = Enums.AmbaDisconnectionReason.Nothing; // 현재 상태가 연결이 끊기지 않았으므로 Nothing
        // Stays StartSession through the whole handshake. Ready first appears when
        // `startSession()`'s settings download ends, so Ready-gated operations refuse until then.
        commandState = AmbaCommandState.StartSession; // 카메라와의 세션을 시작

        // A new connector per attempt is what lets the connector callbacks tell this attempt's
        // results from an older attempt's.
        connector = new SocketConnector();
        setConnectionState(Enums.AmbaConnectionState.Connecting); // 카메라 접속 상태 변경

        // 소켓을 연결하기 위해 connector 함수를 호출한다. 연결 결과는 connectionListener로 전달된다.
        setTimeoutMinutes(AmbaConstant.TIMEOUT_MINUTES_NORMAL); // 카메라와 소켓 연결을 시도하는 타임아웃 시간 조정
        // Timeout is set before connecting, but `checkExpirationTime()` ignores `expirationTime`
        // while Connecting. The clock matters only once Connected.
        connector.connect(context, connectionListener);
    }

    /**
     * Graceful shutdown: it queues five requests and tears down only when the STOP_SESSION reply
     * arrives. Requests go out one at a time in queue order, so that reply comes after the earlier
     * four. The EndSession state makes Ready-gated operations refuse in the meantime.
     */
    public void disconnect() {
        if (connectionState == Enums.AmbaConnectionState.Disconnecting
                || connectionState == Enums.AmbaConnectionState.NotConnected) {
            Logger.w(TAG, "disconnect() ignored. State is: " + connectionState);
            return;
        }

        Logger.v(TAG, "disconnect()");

        if (connector == null) {
            Logger.e(TAG, "Connector is null on disconnect()");
            return;
        }

        commandState = AmbaCommandState.EndSession;
        // The reason is recorded before the shutdown requests go out, so an error during the
        // sequence cannot replace ByUser.
        setDisconnectionReason(Enums.AmbaDisconnectionReason.ByUser);

        requestCommand(AmbaConstant.AMBA_STOP_VF, null);
        setStatus("rtsp;off", null); // rtsp를 off
        requestCommand(AmbaConstant.AMBA_RESETVF, "none_force", null);
        requestCommand(AmbaConstant.AMBA_TW_APP_DISCONNECT, null);
        requestCommand(AmbaConstant.AMBA_STOP_SESSION, new AmbaMessage.AmbaResponseBlock() { // 카메라에 종료 명령을 내린 이후
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {
                disconnectInternally(); // 카메라 접속 중단
            }
        });
    }

    public Enums.AmbaDisconnectionReason getDisconnectionReason() {
        return disconnectionReason;
    }

    public int getTimeoutMinutes() {
        return timeoutMinutes;
    }
    //#endregion

    //#region ---- Timeout Setting ----
    public void setTimeoutMinutes(int timeout) {
        timeoutMinutes = timeout;
        extendTimeout();
    }

    /**
     * Pushes `expirationTime` to now plus the full timeout. It is called by replies that extend
     * the timeout, by upload and download progress, and by `setTimeoutMinutes()`.
     */
    public void extendTimeout() {
        long millis = timeoutMinutes * 60 * 1000;
        expirationTime = System.currentTimeMillis() + millis;
    }

    /**
     * Delegates to the command writer when one exists. What extending means there is up to
     * `JsonSocketWriter`.
     */
    protected void extendTickTimeout() {
        if (cmndWriter != null) {
            cmndWriter.extendTimeout();
        }
    }
    //#endregion

    public int getMillisToDisconnect() {
        if (connectionState != Enums.AmbaConnectionState.Connected) {
            return 0;
        }

        long now = System.currentTimeMillis();
        long diff = expirationTime - now;

        return (int) diff;
    }

    //#region ---- GET 명령 - 내부 설정 및 카메라 내부 설정 불러오기 ----
    public AmbaSetting getSetting() { return setting; }
    public AmbaRemoteStatus.Device getCachedDeviceStatus() { return cachedRemoteStatus.device; }
    public AmbaRemoteStatus.System getCachedSystemStatus() { return cachedRemoteStatus.system; }
    public AmbaRemoteStatus.WifiInfo getCachedWifiStatus() { return cachedRemoteStatus.wifiInfo; }
    public AmbaRemoteStatus.Space getCachedSpaceStatus() { return cachedRemoteStatus.space; }
    public AmbaRemoteStatus.Gps getCachedGpsStatus() { return cachedRemoteStatus.gps; }

    /**
     * Ready-gated refresh of one cached status section. The reply is stored by `getStatus(key,
     * true, ...)` before the block puts Ready back and reports true. When not Ready it returns
     * without calling the listener.
     */
    public void updateRemoteStatus(String key, final AmbaResultListener listener) {
        if (commandState != AmbaCommandState.Ready) {
            Logger.w(TAG, "Not AmbaCommandState.Ready: " + commandState);
            return;
        }

        commandState = AmbaCommandState.UpdateRemoteStatus;
        final AmbaMessage msg = getStatus(key, true, new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {
                commandState = AmbaCommandState.Ready;

                if (listener != null)
                    listener.onResult(true);
            }
        });

        // With this flag false, `processMessage()` returns false for the reply and
        // `writePendingCommand()` checks expiration instead of extending. Status polling therefore
        // does not keep an idle session alive.
        msg.setExtendsTimeout(false);
    }
    //#endregion

    //#region ---- 저장된 영상 데이터 정보(개수, 이름 등) 로드 ----
    public boolean getFileCount(final AmbaFile.Type type, final AmbaFile.FileCountBlock block) {
        if (commandState != AmbaCommandState.Ready) {
            Logger.w(TAG, "No AmbaCommandState.Ready: " + commandState);
            return false;
        }

        commandState = AmbaCommandState.GetFileList;

        String key = AmbaFile.getFileListStatusKey(type, false);

        getStatus(key, false, new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {
                int count = ambaMsg.getIntParam("list_cnt");
                Logger.v(TAG, "Count=" + count + " msg=" + ambaMsg.getJsonString());

                commandState = AmbaCommandState.Ready;

                if (block != null) {
                    block.onFileCount(count);
                }
            }
        });

        return true;
    }

    // 현재 카메라에 저장된 영상 목록을 불러오는 명령이다.
    public void getFileList(final AmbaFile.Type type, final AmbaFile.FileResultBlock block) {
        if (commandState != AmbaCommandState.Ready) {
            Logger.w(TAG, "No AmbaCommandState.Ready: " + commandState);
            return;
        }

        commandState = AmbaCommandState.GetFileList;

        String key = AmbaFile.getFileListStatusKey(type, true); // 저장된 영상 목록을 불러오는 명령어 키

        getStatus(key, false, new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {
                int count = ambaMsg.getIntParam("list_cnt"); // message 확인을 위함
                Logger.v(TAG, "Count=" + count + " msg=" + ambaMsg.getJsonString());

                // An empty listing skips the download and reports an empty list right away.
                if (count == 0) {
                    commandState = AmbaCommandState.Ready; // 현재 저장된 영상이 없으므로 명령을 내리지 않음
                    block.onFileResult(0, new ArrayList<AmbaFile>()); // 빈 ArrayList 반환
                    return;
                }

                // 카메라에 인덱스 파일이 저장된 경로 (/tmp/fuse_a/list.txt) 다운로드 명령을 내린다.
                startDownload("/tmp/fuse_a/list.txt", new InternalDownloadListener() {

                    @Override
                    public void onStart() {
                        Logger.v(TAG, "Download list start");
                    }

                    @Override
                    public void onBytesProgress(int sofar, int total) {
                        Logger.v(TAG, "Download list progress(" + sofar + "/" + total + ")");
                    }

                    @Override
                    public void onEnd(byte[] data) {
                        // Ready is put back before the parse and callback, so `block` may start
                        // another Ready-gated operation.
                        commandState = AmbaCommandState.Ready;

                        Logger.v(TAG, "Download list end");
                        ArrayList<AmbaFile> files = AmbaFile.parseList(data);
                        block.onFileResult(0, files);
                    }
                });

            }
        });
    }
    //#endregion

    //#region ---- 영상 다운로드 명령 ----
    public void downloadFiles(ArrayList<AmbaFile> files, AmbaDownloadListener listener) {
        if (commandState != AmbaCommandState.Ready) {
            Logger.w(TAG, "No AmbaCommandState.Ready: " + commandState);
            return;
        }

        commandState = AmbaCommandState.DownloadFile;
        Logger.v(TAG, "Starting downloading " + files.size() + " files");

        downloadContext = new DownloadContext();
        downloadContext.files = files;
        downloadContext.listener = listener;
        downloadContext.index = 0;

        requestCommand(AmbaConstant.AMBA_TW_APP_SWITCH_TO_SUB, new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {
                downloadNextFile();
            }
        });
    }

    public boolean isDownloading() {
        return commandState == AmbaCommandState.DownloadFile;
    }

    /**
     * Callbacks for a single `startDownload()`: `onStart` fires on the GET_FILE reply,
     * `onBytesProgress` fires on data-socket progress, and `onEnd` fires with the bytes when the
     * binary reader finishes.
     */
    protected interface InternalDownloadListener {
        void onStart();
        void onBytesProgress(int sofar, int total);
        void onEnd(byte[] data);
    }

    // 다중 파일 다운로드를 취소한다.
    public boolean cancelDownload(final AmbaMessage.AmbaResponseBlock block) {
        if (commandState != AmbaCommandState.DownloadFile) {
            Logger.w(TAG, "cancelDownload(), No AmbaCommandState.DownloadFile: " + commandState);
            return false;
        }

        commandState = AmbaCommandState.CancelDownload;

        // 먼저 current의 다운로드를 취소한다.
        binaryReader.cancelDownloadingFile();

        // 현재 다운로드 하던 파일에 대해 카메라에도 다운로드 취소 명령을 보낸다.
        int index = downloadContext.index;
        requestCommand(AmbaConstant.AMBA_CANCEL_FILE_XFER, downloadContext.files.get(index).getRemoteFilename(), new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {
                commandState = AmbaCommandState.Ready;
                downloadContext = null;
                requestCommand(AmbaConstant.AMBA_TW_APP_SWITCH_TO_MAIN, block);
            }
        });

        return true;
    }

    // 다중 파일 다운로드를 취소한다. (CancelDownload 취소 명령 응답 x)
    private void cancelDownloadByShutdown() {
        if (commandState != AmbaCommandState.DownloadFile) {
            Logger.w(TAG, "cancelDownloadByShutdown(), No AmbaCommandState.DownloadFile: " + commandState);
            return;
        }
        binaryReader.cancelDownloadingFile(); // 현재 다운로드 하던 파일에 대해 취소
        commandState = AmbaCommandState.Ready;
        downloadContext = null;
    }
    //#endregion

    //#region ---- 영상 세부정보 확인 ----
    // 특정 영상에 대한 세부 정보를 불러오기 위한 1026 명령을 내린다.
    public void getFileInfo(AmbaFile file, final AmbaFile.FileInfoBlock block) {
        if (commandState != AmbaCommandState.Ready) {
            Logger.w(TAG, "No AmbaCommandState.Ready: " + commandState);
            return;
        }

        commandState = AmbaCommandState.FileInfo;
        requestCommand(AmbaConstant.AMBA_GET_MEDIAINFO, file.getRemoteFilename(), new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {
                commandState = AmbaCommandState.Ready;

                if (block != null) {
                    Logger.v(TAG, ambaMsg.getJsonString());
                    AmbaFile.FileInfo info = AmbaFile.FileInfo.parse(ambaMsg);
                    block.onFileInfo(info);
                }
            }
        });
    }
    //#endregion

    //#region ---- 영상 삭제 명령 ----
    // 여러 개 영상 데이터에 대한 삭제를 요청한다.
    public void deleteFiles(ArrayList<AmbaFile> files, AmbaFileListener listener) {
        if (commandState != AmbaCommandState.Ready) {
            Logger.w(TAG, "No AmbaCommandState.Ready: " + commandState);
            return;
        }

        commandState = AmbaCommandState.DeleteFile;

        deleteContext = new DeleteContext(files);
        deleteContext.listener = listener;
        deleteContext.index = 0;
        deleteNextFile();
    }

    // deleteFiles() 명령어가 실행되었을 때 저장된 ArrayList를 사용하여 반복적으로 deleteNextFile() 명령을 실행한다
    private void deleteNextFile() {
        if (deleteContext == null) {
            Logger.e(TAG, "deleteContext is null on deleteNextFile(). This is a bug!!");
            return;
        }

        if (deleteContext.files == null) {
            Logger.e(TAG, "deleteContext.files is null on deleteNextFile(). This is a bug!!");
            return;
        }

        // 삭제를 원하는 모든 파일이 담겨있는 ArrayList.size() 값을 저장한다.
        final int totalFiles = deleteContext.files.size();
        final int index = deleteContext.index; // 현재 파일과 일치하는 파일을 삭제할 수 있도록 현재 파일의 인덱스 값을 저장한다.

        // Reached only if the index was already past the end, for example with an empty list.
        // Nothing is sent and the state is left as it is.
        if (index >= totalFiles) {
            Logger.e(TAG, "Canceled?. This is a bug??");
            return;
        }

        // 삭제할 AmbaFile 객체를 불러온다
        final AmbaFile file = deleteContext.files.get(index);
        Logger.v(TAG, "Reporting file delete " + index + "/" + totalFiles);
        deleteContext.listener.onFileProgress(file, index, totalFiles); // 영상 파일, 현재 영상 인덱스 값, 영상 전체 개수 값 전달

        file.getRemoteFilename();

        setStatus(file.getDeleteKey(), new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {

                // deleteContext가 없다면 delete 이후 동작을 하지 않는다
                if (deleteContext == null) {
                    Logger.e(TAG, "deleteContext is null on deleteNextFile.onResponse(). Ingoring.");
                    return;
                }

                // 다음 파일 삭제를 위한 인덱스 값
                int next = index + 1;

                // 삭제 작업 완료
                if (next >= totalFiles) {
                    commandState = AmbaCommandState.Ready;

                    Logger.v(TAG, "File Delete Done. Reporting file delete done:" + totalFiles);
                    // The listener is taken before the context is nulled because the final report
                    // still needs it. An index equal to the total marks completion.
                    final AmbaFileListener listener = deleteContext.listener;

                    deleteContext = null;
                    listener.onFileProgress(file, totalFiles, totalFiles);

                } else {
                    deleteContext.index = next; // 다음 파일 불러옴
                    deleteNextFile(); // 재귀적으로 다음 파일 삭제 시도
                }
            }

        });
    }

    /**
     * Stops the chain after the delete already in flight. That delete still runs on the camera,
     * and Ready is restored immediately.
     */
    public void cancelDeletingFiles() {
        if (commandState != AmbaCommandState.DeleteFile) {
            Logger.w(TAG, "cancelDeletingFiles(), No AmbaCommandState.DeleteFile: " + commandState);
            return;
        }

        Logger.v(TAG, "Canceling file delete");

        deleteContext = null;
        commandState = AmbaCommandState.Ready;
    }
    //#endregion

    //#region ---- SETTING 명령 ----
    // 설정 데이터를 카메라에 업로드하여 적용한 뒤, 적용된 설정 파일을 다시 내려받는다.
    public void saveSetting(final AmbaSetting setting, final AmbaResultListener listener) {
        if (commandState != AmbaCommandState.Ready) {
            Logger.w(TAG, "Not AmbaCommandState.Ready: " + commandState);
            return;
        }

        // The settings are uploaded to a temporary path, applied, then read back. Ready returns
        // only when downloadSettingFile() finishes that download, or when the upload fails.
        commandState = AmbaCommandState.SaveSetting; // 명령 처리 후 Ready 상태로 돌아간다

        // The camera's copy read back by `downloadSettingFile()` replaces `setting`; the argument
        // itself is not stored.
        byte[] data = setting.getBytes();
        String remoteFilename = "/tmp/fuse_a/__tmp_setup.cfg";
        uploadData(data, remoteFilename, new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {
                // The camera did not take the file, so nothing is applied.
                if ("put_file_fail".equals(ambaMsg.getType())) {
                    commandState = AmbaCommandState.Ready;
                    if (listener != null) {
                        listener.onResult(false);
                    }
                    return;
                }
                setStatus("cfg_set;", new AmbaMessage.AmbaResponseBlock() {
                    @Override
                    public void onResponse(AmbaJsonMessage ambaMsg) {
                        downloadSettingFile(listener);
                    }
                });
            }
        });
    }

    /**
     * 카메라 설정을 기본 값으로 변경한다.
     * @param listener
     */
    public void resetSetting(AmbaResultListener listener) {
        if (commandState != AmbaCommandState.Ready) {
            Logger.w(TAG, "Not AmbaCommandState.Ready: " + commandState);
            return;
        }

        commandState = AmbaCommandState.ResetSetting; // 명령 처리 후 Ready 상태로 돌아간다

        setStatus("cfg_init", null);
        downloadSettingFile(listener);
    }

    /**
     * 카메라의 시간을 스마트폰의 시간과 일치시킨다.
     * @param listener
     */
    public void syncTime(final AmbaResultListener listener) {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss,");

        // Difference between GMT and local time
        int rawOffset = TimeZone.getDefault().getRawOffset(); // 한국 표준시는 +09:00 이므로 32400000(미리초)을 반환한다.
        String sign = rawOffset >= 0 ? "+" : "-";

        // Convert the absolute offset to minutes
        int offsetPartMin = (rawOffset < 0 ? -rawOffset : rawOffset) / (1000 * 60); // 시간을 분으로 변환한다.
        int hours = offsetPartMin / 60;
        int minutes = offsetPartMin % 60;
        String timezone = sign + String.format("%02d%02d", hours, minutes);

        // set_time;yyyy,MM,dd,HH,mm,ss,+hhmm
        String param = "set_time;" + sf.format(new Date()) + timezone;
        Logger.v(TAG, "syncTime param=" + param);
        setStatus(param, AmbaCommandState.SyncTime, listener);
    }

    //#region private methods
    private void downloadSettingFile(final AmbaResultListener listener) {
        startDownload("/tmp/fuse_d/SETTING/setup.cfg", new InternalDownloadListener() {
            @Override
            public void onStart() {
                Logger.v(TAG, "onStart / Config download");
            }

            @Override
            public void onBytesProgress(int sofar, int total) {
                Logger.v(TAG, "Config onBytesProgress (" + sofar + "/" + total + ")");
            }

            @Override
            public void onEnd(byte[] data) {
                AmbaSetting setting = new AmbaSetting(data);
                Logger.w(TAG, "Setting: " + setting);
                AmbaConnection.this.setting = setting;
                FirmwareManager.getInstance().saveVersion(context, ambaModel, setting.get_version(), setting.get_local_id());

                commandState = AmbaCommandState.Ready; // 명령 처리 후 Ready 상태로 돌아간다
                Logger.w(TAG, "Command State is now Ready");

                if (listener != null) {
                    listener.onResult(true);
                }
            }

        });
    }
    //#endregion
    //#endregion

    //#region ---- Streaming 설정 명령 ----
    public void startLiveMode(final AmbaResultListener listener) {
        if (commandState != AmbaCommandState.Ready) {
            Logger.w(TAG, "Not AmbaCommandState.Ready: " + commandState);
            return;
        }

        commandState = AmbaCommandState.StartLive; // 명령 처리 이후 Ready 상태로 전환

        requestCommand(AmbaConstant.AMBA_STOP_VF, null);
        setStatus("rtsp;on", null);
        requestCommand(AmbaConstant.AMBA_RESETVF, "none_force", new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {
                commandState = AmbaCommandState.Ready;

                if (listener != null) {
                    listener.onResult(true);
                }
            }
        });
    }

    /**
     * Same three-step sequence as `startLiveMode()` with `rtsp;off`. Ready and the listener wait
     * for the reset reply.
     */
    public void stopLiveMode(final AmbaResultListener listener) {
        if (commandState != AmbaCommandState.Ready) {
            Logger.w(TAG, "Not AmbaCommandState.Ready: " + commandState);
            return;
        }

        commandState = AmbaCommandState.StopLive; // 명령 처리 이후 Ready 상태로 전환

        requestCommand(AmbaConstant.AMBA_STOP_VF, null);
        setStatus("rtsp;off", null);
        requestCommand(AmbaConstant.AMBA_RESETVF, "none_force", new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {
                commandState = AmbaCommandState.Ready;

                if (listener != null) {
                    listener.onResult(true);
                }
            }
        });
    }

    /**
     * Lets `callListener()` apply one callback to each registered listener.
     */
    protected interface ListenerRunnable {
        void run(AmbaConnectionListener listener);
    }

    /**
     * After stopping the viewfinder, choosing the preview side and resetting, it re-reads "device"
     * into the cache before going Ready. `isPreviewingFront()` therefore reflects the switch once
     * the listener is called.
     */
    public void switchCamera(boolean front, final AmbaResultListener listener) {
        if (commandState != AmbaCommandState.Ready) {
            Logger.w(TAG, "Not AmbaCommandState.Ready: " + commandState);
            return;
        }

        commandState = AmbaCommandState.SwitchCamera; // 명령 처리 이후 Ready 상태로 전환

        requestCommand(AmbaConstant.AMBA_STOP_VF, null);

        String val = (front ? "preview_front" : "preview_rear");
        setStatus(val, null);

        requestCommand(AmbaConstant.AMBA_RESETVF, "none_force", null);

        getStatus("device", new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {
                commandState = AmbaCommandState.Ready;

                if (listener != null) {
                    listener.onResult(true);
                }
            }
        });
    }

    /**
     * Requires Ready but leaves `commandState` alone, so another operation can start while this
     * read is queued. The reply goes to the listener as LiveView and is neither cached nor allowed
     * to extend the timeout.
     */
    public void getLiveStatus(final AmbaLiveStatusListener listener) {
        if (commandState != AmbaCommandState.Ready) {
            Logger.w(TAG, "Not AmbaCommandState.Ready: " + commandState);
            return;
        }

        // Not setting commandState
        AmbaMessage msg = getStatus("liveview", false, new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {
                if (listener != null) {
                    AmbaRemoteStatus.LiveView liveview = new AmbaRemoteStatus.LiveView(ambaMsg);
                    listener.onLiveStatus(liveview);
                }
            }
        });

        msg.setExtendsTimeout(false);
    }
    //#endregion

    //#region ---- 목록에 명령 등록 후 보여지도록 등록 (GET setting 여부) ----
    public void setVoiceRecording(final boolean on, final AmbaResultListener listener) {
        String val = on ? "voice_rec;on" : "voice_rec;off";
        setStatus(val, AmbaCommandState.SetVoiceRecording, listener);
    }
    //#endregion

    //#region Memory Card format commands & Dual Saves
    public void formatMemoryCard(final AmbaResultListener listener) {
        setStatus("format", AmbaCommandState.FormatMemoryCard, listener);
    }

    public boolean isPreviewingFront() {
        return cachedRemoteStatus.device.front;
    }

    /**
     * Ready-gated. This is the only request in this class marked with `setExpiration(false)`.
     * `checkWaitingMessage()` disconnects only when the in-flight message reports itself expired.
     */
    public void copyDualSavesToMemoryCard(AmbaResultListener listener) {
        if (commandState != AmbaCommandState.Ready) {
            Logger.w(TAG, "Not AmbaCommandState.Ready: " + commandState);
            return;
        }

        commandState = AmbaCommandState.CopyDualSavesToMemoryCard;

        AmbaMessage message = new AmbaMessage(AmbaConstant.AMBA_TW_SET_STATUS, "ds_copy");
        message.setResponseBlock(new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage response) {
                commandState = AmbaCommandState.Ready;
                if (listener != null) {
                    listener.onResult(true);
                }
            }
        });
        message.setExpiration(false);
        enqueMessage(message);
    }

    public void deleteDualSaves(AmbaResultListener listener) {
        setStatus("ds_del", AmbaCommandState.DeleteDualSaves, listener);
    }
    //#endregion

    //#region ---- GET 명령을 사용하여 주행기록장치 내부 설정값을 로드 ----
    public void updateWifiInfo(AmbaResultListener listener) {
        updateRemoteStatus("wifi_info", listener);
    }

    public void updateDeviceStatus(AmbaResultListener listener) {
        updateRemoteStatus("device", listener);
    }

    public void updateSystemStatus(AmbaResultListener listener) {
        updateRemoteStatus("system", listener);
    }

    public void updateSpaceStatus(AmbaResultListener listener) {
        updateRemoteStatus("space", listener);
    }

    public void updateGpsStatus(AmbaResultListener listener) {
        updateRemoteStatus("gps", listener);
    }

    /**
     * Sends the new SSID and password, then asks the camera to restart Wi-Fi. On that reply the
     * session ends with reason ResetWiFi before the listener hears true. The state stays ResetWifi
     * until teardown sets Null.
     */
    public void setWifiSetting(String ssid, String password, final AmbaResultListener listener) {
        if (commandState != AmbaCommandState.Ready) {
            Logger.w(TAG, "Not AmbaCommandState.Ready: " + commandState);
            return;
        }

        commandState = AmbaCommandState.ResetWifi;

        String val = "wifi_set;" + ssid + "," + password;
        setStatus(val, null);
        requestCommand(AmbaConstant.AMBA_TW_WIFI_RESTART, new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {
                setDisconnectionReason(Enums.AmbaDisconnectionReason.ResetWiFi);
                disconnectInternally();
                if (listener != null) {
                    listener.onResult(true);
                }
            }
        });

    }

    /**
     * Passing Null skips the Ready check and leaves `commandState` untouched, so this can be
     * queued during another operation.
     */
    public void resetGps(AmbaResultListener listener) {
        setStatus("gps_reset", AmbaCommandState.Null, listener);
    }
    //#endregion

    //#region ---- 요청한 파일 다운로드 ----
    // 한번에 여러 개의 데이터를 다운로드 하기 위해 반복적으로 실행된다.
    // 처음 호출 지점은 downloadFiles() 함수
    protected void downloadNextFile() {
        if (downloadContext == null) {
            Logger.e(TAG, "downloadContext is null on downloadNextFile(). This is a bug!!");
            return;
        }

        if (downloadContext.files == null) {
            Logger.e(TAG, "downloadContext.files is null on downloadNextFile(). This is a bug!!");
            return;
        }

        final int totalFiles = downloadContext.files.size(); // 다운로드를 원하는 모든 파일이 담겨있는 ArrayList.size() 값을 저장한다.
        // 다운로드를 원하는 파일의 인덱스 값
        final int index = downloadContext.index;
        if (index >= totalFiles) {
            Logger.e(TAG, "Canceled?. This is a bug??");
            return;
        }

        final AmbaFile file = downloadContext.files.get(index);
        startDownload(file.getRemoteFilename(), new InternalDownloadListener() {

            @Override
            public void onStart() {
                downloadContext.listener.onFileProgress(file, index, totalFiles); // 현재 파일의 다운로드 시작을 리스너에 알린다.
            }

            @Override
            public void onBytesProgress(int sofar, int total) {
                // After a cancel or failure the context is null, and later progress from the
                // reader is dropped here.
                if (downloadContext == null) {
                    Logger.i(TAG, "Download End has been already fired. Ignoring progress.");
                    return;
                }

                downloadContext.listener.onBytesProgress(sofar, total);
            }

            @Override
            public void onEnd(byte[] data) { // data 값은 여기서 사용되지 않는다.
                if (downloadContext == null) {
                    Logger.i(TAG, "downloadContext is null on onEnd. Ignoring.");
                    return;
                }

                downloadContext.index++; // 다음 파일 다운로드를 위해 downloadContext의 ArrayList 인덱스를 넘긴다.

                if (downloadContext.index == totalFiles) { // 파일 다운로드 완료
                    commandState = AmbaCommandState.Ready;

                    downloadContext.listener.onFileProgress(file, totalFiles, totalFiles);
                    downloadContext = null;
                    requestCommand(AmbaConstant.AMBA_TW_APP_SWITCH_TO_MAIN, null);

                } else { // 파일 다운로드가 완료되지 않은 상황
                    downloadNextFile(); // 카메라에 다음 파일 다운로드 명령을 내리기 위해 downloadNextFile()을 재귀적으로 호출한다
                }

            }
        });
    }

    // 저장이 가능한 공간이 없는 상태, startDownload() 의 응답 처리에서 호출된다.
    private void onNoFreeSpace() {
        cancelDownload(null);
        if (downloadContext == null) {
            Logger.i(TAG, "downloadContext is null on onNoFreeSpace. bug?");
            return;
        }

        downloadContext.listener.onDownloadError(Enums.AmbaDownloadError.InsufficientMemory);
    }

    // 다운로드를 시작한다. 내부 설정 데이터를 다운로드 할 때 파일 이름, 크기 등 정보를 카메라에서 가져온다.
    private void startDownload(final String remoteFilename, final InternalDownloadListener listener) {
        binaryReader.clear();
        internalDownloadListener = listener;

        AmbaMessage msg = new AmbaMessage(AmbaConstant.AMBA_GET_FILE, remoteFilename);

        // 다운로드 시작 offset을 0으로 둔다
        HashMap<String, Object> offsetMap = new HashMap<String, Object>();
        offsetMap.put("fetch_size", 0);
        offsetMap.put("offset", 0);
        msg.addProperties(offsetMap);

        // response block에서 다운로드, 파일 크기에 따른 다음 명령 동작을 지정한다.
        msg.setResponseBlock(new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {
                listener.onStart();
                int size = ambaMsg.getInt("size");

                // Only files larger than `MEMORY_DOWNLOAD_THRESHOULD` give the reader a name, the
                // last path part (for "/tmp/fuse_d/SETTING/setup.cfg" it is "setup.cfg"). Smaller
                // files pass null.
                String name = (size > AmbaConstant.MEMORY_DOWNLOAD_THRESHOULD) ? (new File(remoteFilename).getName()) : null;

                Logger.v(TAG, "Downlaod start. size:" + size + " file: " + remoteFilename
                        + " response: " + ambaMsg); // 다운로드할 파일 크기 정보 Log

                boolean available = binaryReader.beginDownload(name, size);
                // When the reader refuses to begin, local reception is cancelled before the
                // no-space handling runs.
                if (!available) {
                    binaryReader.cancelDownloadingFile();
                    onNoFreeSpace();
                }
            }
        });

        enqueMessage(msg);
    }

    /**
     * The camera's `md5sum` and `bytes sent` from the completion notification go to the reader,
     * which ends the download.
     */
    private void completeFileDownload(AmbaJsonMessage msg) {
        String checksum = msg.getStringParam("md5sum");
        int dataCount = msg.getIntParam("bytes sent");
        Logger.v(TAG, "Download Done: Checksum=" + checksum + " bytesSent=" + dataCount
                + " Json=" + msg.getJsonString());
        binaryReader.endDownload(checksum, dataCount);
    }

    /**
     * Pending deletes and downloads are dropped locally before teardown, since no reply will come.
     * Each call does nothing unless its operation is active.
     */
    private void onServerShutdown() {
        cancelDeletingFiles();
        cancelDownloadByShutdown();

        setDisconnectionReason(Enums.AmbaDisconnectionReason.ServerShutdown);
        disconnectInternally();
    }

    private void onDownloadFailure() {
        // A file-list or settings download has no context and no way to report a failure, so the
        // session ends as on an error reply.
        if (downloadContext == null) {
            Logger.e(TAG, "downloadContext is null on onDownloadFailure()");
            setDisconnectionReason(Enums.AmbaDisconnectionReason.ServerError);
            disconnectInternally();
            return;
        }

        // A batch download with a context reports the failure, drops the context, returns to Ready
        // and switches the camera back to main without ending the session.
        Logger.e(TAG, "Reporting download failure");
        downloadContext.listener.onDownloadError(Enums.AmbaDownloadError.ServerReportedFailure);
        downloadContext = null;

        commandState = AmbaCommandState.Ready;
        requestCommand(AmbaConstant.AMBA_TW_APP_SWITCH_TO_MAIN, null);
    }
    //#endregion

    //#region Upload Data
    private void uploadData(final byte[] bytes, final String remoteFilename, final AmbaMessage.AmbaResponseBlock block) {
        // The reply to 1286 only starts the byte transfer. Completion arrives later as a
        // put_file_complete or put_file_fail notification, which runs block through
        // uploadResponseBlock. That slot is shared with uploadNextFile(), so only one upload can be
        // pending.
        AmbaMessage message = new AmbaMessage(AmbaConstant.AMBA_PUT_FILE, remoteFilename);

        HashMap<String, Object> offsetMap = new HashMap<String, Object>();
        // The whole buffer's size and MD5 go in PUT_FILE. The bytes themselves are written to the
        // data socket only once the camera replies.
        offsetMap.put("size", bytes.length);
        offsetMap.put("offset", 0);
        String checksum = Util.getMd5(bytes);
        offsetMap.put("md5sum", checksum);
        message.addProperties(offsetMap);

        message.setResponseBlock(new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {
                Logger.v(TAG, "Uploading " + bytes.length + " bytes: " + bytesToString(bytes));
                binaryWriter.appendMessage(bytes);
            }
        });

        // The slot is set before the request is queued, so it is already in place when the
        // `put_file_complete` or `put_file_fail` notification arrives.
        uploadResponseBlock = block;
        enqueMessage(message);
    }

    /**
     * Hex dump for logging, with a newline before every 10th byte. Twelve bytes give a newline, 20
     * hex digits, another newline, then 4 hex digits.
     */
    private static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < bytes.length; i++) {
            if ((i % 10) == 0) {
                sb.append("\n");
            }

            sb.append(String.format("%02X", bytes[i]));
        }

        return sb.toString();
    }

    // uploadData()에서 지정됨, put file 이벤트가 완료되면 이 Block을 실행한다.
    protected AmbaMessage.AmbaResponseBlock uploadResponseBlock;

    // 카메라에서 put_file_complete 알림을 받았을 때 handleNotification() 메소드에서 실행된다.
    private void onUploadComplete(AmbaJsonMessage msg) {
        Logger.v(TAG, "onUploadComplete: " + msg);

        if (uploadResponseBlock == null) {
            Logger.e(TAG, "uploadResponseBlock is null on onUploadComplete");
            return;
        }

        AmbaMessage.AmbaResponseBlock block = uploadResponseBlock;
        uploadResponseBlock = null;
        block.onResponse(msg); // 업로드 시작 시 지정해 둔 block이 작동된다.
    }

    private void onUploadFail(AmbaJsonMessage msg) {
        // Only firmware uploads set uploadContext. Uploads through uploadData() do not, and their
        // block gets the failure.
        if (uploadContext == null) {
            Logger.e(TAG, "uplaodContext is null on onUploadFail: " + msg.getJsonString());
            onUploadComplete(msg);
            return;
        }

        // For firmware uploads the listener gets the error. The context and `commandState` are
        // left as they are.
        Logger.w(TAG, "Upload Fail msg=" + msg.getJsonString());
        uploadContext.listener.onUploadError(Enums.AmbaUploadError.ServerReportedFailure);
    }
    //#endregion

    //#region ---- 이 이후로 정리되지 않았음 ----
    private void initReadersAndWriters() {
        // Command
        {

            // Each socket gets a reader and a writer thread, started right away. Command-socket
            // events go to `commandReaderListener` and `commandWriterListener`, and data-socket
            // events go to the binary listeners.
            cmndReader = new JsonSocketReader(connector.cmndSockInfo.is, commandReaderListener);
            cmndReader.start();

            cmndWriter = new JsonSocketWriter(connector.cmndSockInfo.os, commandWriterListener);
            cmndWriter.setPriority(THREAD_PRIORITY_COMMAND_SOCKET);
            cmndWriter.start();
        }

        // Data↔Socket
        {
            binaryReader = new BinarySocketReader(connector.dataSockInfo.is, binaryReaderListener);
            binaryReader.start();

            binaryWriter = new BinarySocketWriter(connector.dataSockInfo.os, binaryWriterListener);
            binaryWriter.setPriority(THREAD_PRIORITY_BINARY_SOCKET);
            binaryWriter.start();
        }
    }

    /**
     * Data-socket download events. Progress extends the session timeout so a long transfer does
     * not expire. Any read error ends the session with ReaderStreamError.
     */
    private BinarySocketReader.BinarySocketReaderListener binaryReaderListener = new BinarySocketReader.BinarySocketReaderListener() {

        @Override
        public void onDownloadProgress(int sofar, int total) {
            extendTimeout();

            if (internalDownloadListener != null) {
                internalDownloadListener.onBytesProgress(sofar, total);
            }
        }

        @Override
        public void onDownloadDone(byte[] data) {
            AmbaConnection.this.internalDownloadListener.onEnd(data);
        }

        @Override
        public void onErrorOccurred(Exception ex) {
            Logger.e(TAG, "BinarySocketReader Listener onError: " + ex.getLocalizedMessage());

            setDisconnectionReason(Enums.AmbaDisconnectionReason.ReaderStreamError);
            disconnectInternally();
        }

    };

    /**
     * Data-socket upload events. Progress extends the timeout but is reported only for firmware
     * uploads. `uploadData()` sets no `uploadContext`, so its progress is only logged.
     */
    private BinarySocketWriter.BinarySocketWriterListener binaryWriterListener = new BinarySocketWriter.BinarySocketWriterListener() {

        @Override
        public void onErrorOccurred(Exception ex) {
            Logger.e(TAG, "Binary Writer Listener onError: " + ex.getLocalizedMessage());

            setDisconnectionReason(Enums.AmbaDisconnectionReason.WriterStreamError);
            disconnectInternally();
        }

        @Override
        public void onProgress(int sofar, int total) {
            extendTimeout();

            if (uploadContext == null) {
                Logger.w(TAG, "uploadContext is null on BinarySocketWriterListener.onProgress()");
                return;
            }

            uploadContext.listener.onBytesProgress(sofar, total);
        }

        @Override
        public void onUploadFinish() {

            extendTimeout();

            finishUpload();
        }

    };

    /**
     * Every incoming JSON message is processed and then triggers the next queued write. Replies
     * are what move the request queue forward.
     */
    private JsonSocketReader.JsonSocketReaderListener commandReaderListener = new JsonSocketReader.JsonSocketReaderListener() {
        @Override
        public void onAmbaMessage(AmbaJsonMessage msg) {
            // Notifications, unmatched replies and replies whose request allows it extend the
            // timeout. Error replies and non-extending requests do not.
            if (processMessage(msg)) {
                extendTimeout();
            }

            writePendingCommand();
        }

        @Override
        public void onErrorOccurred(Exception ex) {
            Logger.e(TAG, "Command Reader Listener onError: " + ex.getLocalizedMessage());

            setDisconnectionReason(Enums.AmbaDisconnectionReason.ReaderStreamError);

            disconnectInternally();
        }

    };

    /**
     * Keeps only the first reason recorded since `connect()` reset it to Nothing.
     */
    private void setDisconnectionReason(Enums.AmbaDisconnectionReason reason) {
        if (this.disconnectionReason == Enums.AmbaDisconnectionReason.Nothing) {
            Logger.v(TAG, "Disconnection Reason is now: " + reason);
            this.disconnectionReason = reason;
        }
    }

    private JsonSocketWriter.JsonSocketWriterListener commandWriterListener = new JsonSocketWriter.JsonSocketWriterListener() {

        @Override
        public void onErrorOccurred(Exception ex) {
            Logger.e(TAG, "Command Writer Listener onError: " + ex.getLocalizedMessage());

            setDisconnectionReason(Enums.AmbaDisconnectionReason.WriterStreamError);
            disconnectInternally();
        }

        // Periodic tick from the command writer. It times out the request awaiting a reply and
        // checks the session deadline.
        @Override
        public void onTick() {
            checkWaitingMessage();
            checkExpirationTime();
        }

    };

    /**
     * Returns whether the message should extend the session timeout. A reply is matched to the
     * first queued request with the same id, which is removed wherever it sits in the queue. A
     * negative `rval` ends the session with ServerError instead of running the block.
     */
    private boolean processMessage(AmbaJsonMessage msg) {
        final int command = msg.getId();

        // Notifications are not replies, so they leave `waitingForResponse` set and do not consume
        // a queued request.
        if (command == AmbaConstant.AMBA_NOTIFICATION) {
            handleNotification(msg);
            return true;
        }

        // Searches message list for corresponding command message
        AmbaMessage message = findMessageWithId(command);
        if (message == null) {
            Logger.v(TAG, "No message for : " + msg);
            return true;
        }

        if (msg.getRetVal() < 0) {
            Logger.e(TAG, "Rval < 0. msg=" + msg.getJsonString());

            setDisconnectionReason(Enums.AmbaDisconnectionReason.ServerError);
            disconnectInternally();

            return false;
        }

        boolean extendsTimeout = message.doesExtendTimeout(); // 타임아웃을 연장하는 메시지인지 확인한다.

        // Cleared before the block runs, so the `writePendingCommand()` call that follows in
        // `onAmbaMessage` can send the next request.
        waitingForResponse = false; // 응답이 도착

        message.runResponseBlock(msg);

        return extendsTimeout;
    }
    //#endregion

    //#region ---- 알림 System Notification 처리 ----
    private void handleNotification(AmbaJsonMessage msg) {
        // Dispatches on the notification's type string. Types not listed are only logged.
        String val = msg.getType();

        if (val.equals("shutdown")) {
            onServerShutdown();
        } else if (val.equals("get_file_complete")) {
            completeFileDownload(msg);
        } else if (val.equals("get_file_fail")) {
            onDownloadFailure();
        } else if (val.equals("put_file_complete")) {
            onUploadComplete(msg);
        } else if (val.equals("put_file_fail")) {
            onUploadFail(msg);
        } else if (val.equals("rear_cam_discon")) {
            onRearCameraDisconnection();
        } else {
            Logger.v(TAG, "Notification: " + msg.getJsonString());
        }
    }

    /**
     * Re-reads "device" into the cache before notifying, so listeners see the updated cached
     * device status.
     */
    private void onRearCameraDisconnection() {
        getStatus("device", new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {
                postGeneralNotification(Enums.AmbaNotification.RearCamDisconnection);
            }
        });
    }

    private void postGeneralNotification(final Enums.AmbaNotification note) {
        callListener(new ListenerRunnable() {
            @Override
            public void run(AmbaConnectionListener listener) {
                listener.onGeneralNotification(note);
            }
        });
    }
    //#endregion

    //#region Check methods
    private AmbaMessage findMessageWithId(int command) {
        int count = messages.size();

        for (int i = 0; i < count; i++) {
            final AmbaMessage message = messages.get(i);

            if (message.getId() == command) {
                messages.remove(i);
                return message;
            }
        }

        return null;
    }

    /**
     * Only the queue head can be awaiting a reply, because `writePendingCommand()` always sends
     * `messages.get(0)` and it stays queued until answered.
     */
    protected void checkWaitingMessage() {
        if (!waitingForResponse) {
            return;
        }

        if (messages.size() == 0) {
            Logger.e(TAG, "No Pending message in checkWaitingMessage(). Is this a bug?");
            return;
        }

        AmbaMessage message = messages.get(0);
        if (message.isExpired()) {
            Logger.e(TAG, "Disconnecting because of not receiving response to this request: " + message);
            setDisconnectionReason(Enums.AmbaDisconnectionReason.RequestTimeout);
            disconnectInternally();
        }
    }

    /**
     * While Connecting the deadline is not used. Instead the session is dropped when still in
     * StartSession with nothing left queued. Once Connected, reaching the deadline posts a Timeout
     * notification before tearing down.
     */
    private void checkExpirationTime() {
        if (connectionState == Enums.AmbaConnectionState.Connecting) {
            Logger.v(TAG, "Still connecting in checkExpirationTime(). Doing nothing." + "( " + commandState + " )");

            if ((commandState == AmbaCommandState.StartSession)
                    && messages.size() == 0) {
                Logger.e(TAG, "Disconnecting because of no more messages" + "( " + messages.size() + " )");
                setDisconnectionReason(Enums.AmbaDisconnectionReason.RequestTimeout);
                disconnectInternally();
            }

            return;
        }

        long diff = getMillisToDisconnect();
        Logger.v(TAG, "Millis to disconnect = " + diff);

        if (diff <= 0) {
            Logger.e(TAG, "Disconnecting because of timeout");
            setDisconnectionReason(Enums.AmbaDisconnectionReason.TimeoutExpired);
            postGeneralNotification(Enums.AmbaNotification.Timeout);
            disconnectInternally();
        }
    }
    //#endregion

    //#region ---- 최초 카메라 접속 이후 초기 설정 및 모델 감지 ----
    private void startSession() {
        postGeneralNotification(Enums.AmbaNotification.StartingConversation); // 카메라에서 정보를 받기 시작함

        requestCommand(AmbaConstant.AMBA_START_SESSION, new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {
                int token = ambaMsg.getIntParam();
                AmbaMessage.setToken(token);

                // Getting model name
                requestCommand(AmbaConstant.AMBA_TW_APP_CONNECT, new AmbaMessage.AmbaResponseBlock() { // AmbaMessage 객체를 생성하고 내부 전송 리스트에 저장, 이 객체는 JSON 형식으로 카메라에 전달된다.
                    @Override
                    public void onResponse(AmbaJsonMessage ambaMsg) {
                        Logger.v(TAG, "AppConnectResp: " + ambaMsg.getJsonString());
                        String modelName = ambaMsg.getStringParam("model");
                        // The model the camera reports replaces the one preloaded from
                        // FirmwareManager in `connect()`.
                        ambaModel = Enums.parseModel(modelName);
                        postGeneralNotification(Enums.AmbaNotification.ModelDetected);
                    }
                });

                requestCommand(AmbaConstant.AMBA_RECORD_STOP, null);

                getStatus("device", null);
                getStatus("space", null);
                getStatus("system", null);

                downloadSettingFile(new AmbaResultListener() { // 카메라에 설정 데이터를 가져오는 downloadSettingFile(listener) 명령
                    @Override
                    public void onResult(boolean success) {
                        setConnectionState(Enums.AmbaConnectionState.Connected);
                    }
                });
            }
        });
    }
    //#endregion

    //#region ---- 명령을 등록한다. ----
    private AmbaMessage setStatus(String param, AmbaCommandState cmndState, final AmbaResultListener listener) {
        if (cmndState != AmbaCommandState.Null) {
            if (commandState != AmbaCommandState.Ready) {
                Logger.w(TAG, "Not AmbaCommandState.Ready: " + commandState);
                return null;
            }
            commandState = cmndState;
        }

        return setStatus(param, new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {
                if (cmndState != AmbaCommandState.Null) {
                    commandState = AmbaCommandState.Ready;
                }
                if (listener != null) {
                    listener.onResult(true);
                }
            }
        });
    }

    private AmbaMessage setStatus(String param, AmbaMessage.AmbaResponseBlock block) {
        return requestCommand(AmbaConstant.AMBA_TW_SET_STATUS, param, block);
    }

    private AmbaMessage getStatus(final String statusKey, final AmbaMessage.AmbaResponseBlock block) {
        return getStatus(statusKey, true, block);
    }

    private AmbaMessage getStatus(final String statusKey, final boolean updatesCache,
                                  final AmbaMessage.AmbaResponseBlock block) {
        // When updatesCache is true, the reply is stored in cachedRemoteStatus under its
        // type, which the getCached getters read. The file-list and liveview reads pass false.
        return requestCommand(AmbaConstant.AMBA_TW_GET_STATUS, statusKey, new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {
                // Gather response data from camera side
                if (updatesCache) {
                    Logger.w(TAG, "Response of status: " + statusKey);
                    String type = ambaMsg.getType();
                    // Replies without a type are not cached, but the caller's block still runs.
                    if (type != null) {
                        AmbaConnection.this.cachedRemoteStatus.put(type, ambaMsg);
                    }
                }

                if (block != null) {
                    block.onResponse(ambaMsg);
                }
            }
        });
    }

    /**
     * Queues a command with no parameter. A null block means the reply only removes the request
     * from the queue.
     */
    private AmbaMessage requestCommand(int command, AmbaMessage.AmbaResponseBlock block) {
        Logger.v(TAG, "Requesting " + command);
        AmbaMessage message = new AmbaMessage(command);
        message.setResponseBlock(block);
        enqueMessage(message);

        return message;
    }

    private AmbaMessage requestCommand(int command, String param, AmbaMessage.AmbaResponseBlock block) {
        AmbaMessage message = new AmbaMessage(command, param);
        message.setResponseBlock(block);
        enqueMessage(message);

        return message;
    }

    /**
     * Appends and then posts the write attempt to the handler instead of writing inline. Several
     * requests queued in one call all enter the queue before the posted write tries to send the
     * head.
     */
    private void enqueMessage(AmbaMessage message) {
        messages.add(message);
        Logger.v(TAG, "Added(" + messages.size() + ") : " + message);

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                writePendingCommand();
            }
        });
    }
    //#endregion

    //#region ---- senders ----
    private void writePendingCommand() {
        if (waitingForResponse) {
            Logger.v(TAG, "Waiting for response of ...");
            return;
        }

        if (messages.size() == 0) {
            return;
        }

        // NOTE: Apparently we still can write at "Connecting" state: by startSession() method
        if (!(connectionState == Enums.AmbaConnectionState.Connected
                || connectionState == Enums.AmbaConnectionState.Connecting)) {
            Logger.v(TAG, "Connection State = " + connectionState + " on writePendingCommand()");
            return;
        }

        AmbaMessage message = messages.get(0);
        Logger.v(TAG, "Sending message: " + message);

        // A request that extends the timeout pushes the deadline when sent. Any other request
        // first checks it, so a polling request sent after the deadline ends the session.
        if (message.doesExtendTimeout()) { // 시간 연장 가능하면 연장 시킨다.
            extendTimeout();
        } else {
            checkExpirationTime();
        }

        message.markSendTime();

        // Without a writer the request stays queued and `waitingForResponse` stays false.
        if (cmndWriter != null) {
            cmndWriter.appendMessage(message.toJsonData());
            waitingForResponse = true;
        }
    }
    //#endregion

    //#region ---- disconnect ----
    private void disconnectInternally() {
        Logger.v(TAG, "disconnectInternally() Reason = " + disconnectionReason);

        if (connectionState == Enums.AmbaConnectionState.Disconnecting
                || connectionState == Enums.AmbaConnectionState.NotConnected) {
            Logger.w(TAG, "disconnectInternally() ignored. State is: " + connectionState);
            return;
        }

        // Resets the session token taken from START_SESSION, so a later session starts again from
        // 0.
        AmbaMessage.setToken(0);

        setConnectionState(Enums.AmbaConnectionState.Disconnecting);

        // A firmware upload still in progress is reported as failed before its context is dropped.
        if (uploadContext != null) {
            uploadContext.listener.onUploadError(Enums.AmbaUploadError.ServerReportedFailure);
            uploadContext = null;
        }

        clearVariables();

        if (connector != null) {
            Logger.v(TAG, "Disconnecting sockets using SocketConnector");
            connector.disconnect();
            connector = null;
        }

        if (cmndReader != null) {
            cmndReader.close();
            cmndReader = null;
        }

        if (cmndWriter != null) {
            Logger.v(TAG, "Closing JsonSocketWriter for Command");
            cmndWriter.close();
            cmndWriter = null;
        }

        if (binaryReader != null) {
            binaryReader.close();
            binaryReader = null;
        }

        if (binaryWriter != null) {
            Logger.v(TAG, "Closing BinarySocketWriter for Data");
            binaryWriter.close();
            binaryWriter = null;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() { // 연결이 끊김
                setConnectionState(Enums.AmbaConnectionState.NotConnected);
            }
        }, 100);
    }

    /**
     * Resets the per-session request state. Null for `commandState` makes every Ready-gated
     * operation refuse until the next handshake reaches Ready.
     */
    protected void clearVariables() {
        waitingForResponse = false;
        internalDownloadListener = null;
        downloadContext = null;
        commandState = AmbaCommandState.Null;
        messages.clear();
    }
    //#endregion

    //#region ---- State & listeners ----
    public Enums.AmbaConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Duplicates are allowed. A listener added twice receives each callback twice.
     */
    public void addListener(AmbaConnectionListener listener) {
        listeners.add(listener);
        Logger.v(TAG, "addListener(" + listeners.size() + ") :" + listener);
    }

    // Does remove only one listener
    public void removeListener(AmbaConnectionListener listener) {
        listeners.remove(listener);
        Logger.v(TAG, "removeListener(" + listeners.size() + ") :" + listener);
    }

    public String getServerIpAddress() {
        if (connector == null) {
            return null;
        }

        return connector.getServerIpAddress();
    }
    //#endregion

    //#region ---- 대기 상태 관련 명령 ----
    public boolean isReady() {
        if (commandState == AmbaCommandState.Ready) {
            return true;
        } else {
            Logger.w(TAG, "Command State is: " + commandState);
            return false;
        }
    }
    //#endregion

    //#region ---- Firmware Upgrade & Upload Methods ----
    public void startFirmwareUpgrade(final String destDir, final AmbaResultListener listener) {
        if (commandState != AmbaCommandState.FirmwareUpgrade) {
            Logger.w(TAG, "Not AmbaCommandState.FirmwareUpgrade: " + commandState);
            return;
        }

        setDisconnectionReason(Enums.AmbaDisconnectionReason.BurnFirmware);

        requestCommand(AmbaConstant.AMBA_TW_SET_STATUS, "fwup", new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {
                if (listener != null) {
                    listener.onResult(true);
                }
                disconnectInternally();
            }
        });
    }

    public void cancelUploadingFiles() {
        Logger.e(TAG, "cancelUploadingFiles() Not Fully Implemented");

        // The context is captured before clearing so its listener can still be told UserCanceled.
        // Clearing first makes in-flight upload replies see a null context and stop.
        final UploadContext canceledContext = uploadContext; // following line makes it null
        uploadContext = null;

        commandState = AmbaCommandState.Ready;

        binaryWriter.cancelUploading();

        if (canceledContext != null) {
            canceledContext.listener.onUploadError(Enums.AmbaUploadError.UserCanceled);
        }

        final String remoteFilename = "";
        requestCommand(AmbaConstant.AMBA_CANCEL_FILE_XFER, remoteFilename, new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {
                commandState = AmbaCommandState.Ready;
            }
        });
    }

    /**
     * Ready-gated. It uploads each local file in order into `destDir` and leaves `commandState` at
     * FirmwareUpgrade for `startFirmwareUpgrade()`.
     */
    public void uploadFirmwareFiles(String destDir, ArrayList<String> localFiles, AmbaUploadListener listener) {
        if (commandState != AmbaCommandState.Ready) {
            Logger.w(TAG, "Not AmbaCommandState.Ready: " + commandState);
            return;
        }

        // Starts
        commandState = AmbaCommandState.FirmwareUpgrade;

        uploadContext = new UploadContext();
        uploadContext.dir = destDir;
        uploadContext.filenames = localFiles;
        uploadContext.listener = listener;
        uploadContext.index = 0;
        uploadContext.offset = 0;

        uploadNextFile();
    }

    /**
     * Reports the file about to go, then sends PUT_FILE with its size, offset and MD5. On the
     * reply the file is streamed through the binary writer. The `put_file_complete` notification
     * runs `uploadResponseBlock`, which moves to the next file. For two files the listener sees
     * (a,0,2), (b,1,2), then (null,2,2).
     */
    protected void uploadNextFile() {
        if (uploadContext == null) {
            Logger.e(TAG, "uploadContext is null on uploadNextFile()");
            return;
        }

        final String localFilename = uploadContext.getCurrentLocalPath();
        uploadContext.reportFileProgress();

        File file = new File(localFilename);
        // The directory is joined by plain concatenation, so it must end with a separator: "/dir/"
        // plus "fw.bin" gives "/dir/fw.bin".
        final String remoteFilename = uploadContext.dir + file.getName();
        final int length = (int) file.length();

        AmbaMessage message = new AmbaMessage(AmbaConstant.AMBA_PUT_FILE, remoteFilename);

        HashMap<String, Object> offsetMap = new HashMap<String, Object>();
        offsetMap.put("size", length);
        offsetMap.put("offset", uploadContext.offset);
        String checksum = Util.getMd5(localFilename, uploadContext.offset);
        offsetMap.put("md5sum", checksum);
        message.addProperties(offsetMap);

        message.setResponseBlock(new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {
                if (uploadContext == null) {
                    Logger.w(TAG, "uploadContext is null on Response of PutFile. Maybe canceled?");
                    return;
                }

                Logger.v(TAG, "Uploading " + length + " bytes. response is " + ambaMsg.getJsonString());
                // Streaming starts only after the camera has accepted the PUT_FILE request.
                binaryWriter.appendFile(localFilename, length);
            }
        });

        uploadResponseBlock = new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage ambaMsg) {
                if (uploadContext == null) {
                    Logger.e(TAG, "uploadContext is null on uploadResponseBlock.onResponse()");
                    return;
                }

                int total = uploadContext.filenames.size();

                uploadContext.index++;
                if (uploadContext.index < total) {
                    uploadNextFile();
                } else {
                    uploadContext.reportFileProgress();
                }
            }
        };

        enqueMessage(message);
    }

    protected void finishUpload() {
        if (uploadContext == null) {
            Logger.e(TAG, "uploadContext is null on finishUpload()");
            return;
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Stores the state and notifies every listener synchronously, even when the state is
     * unchanged.
     */
    protected void setConnectionState(final Enums.AmbaConnectionState state) { // 카메라 접속 현재 상태를 저장하고,
        connectionState = state; // 저장된 상태를 모든 리스너로 전달한다.
        Logger.v(TAG, "Connection State = " + connectionState);

        callListener(new ListenerRunnable() {
            @Override
            public void run(AmbaConnectionListener listener) {
                listener.onAmbaStateChanged();
            }

        });
    }

    private void callListener(ListenerRunnable runnable) {
        // Listeners are called synchronously on the caller's thread, over a copy of the list, so a
        // callback may add or remove listeners.
        for (AmbaConnectionListener listener : new ArrayList<>(listeners)) {
            runnable.run(listener);
        }
    }
    //#endregion

    //#region ---- Enums.AmbaCommandState - 명령 반응 상태 관리 ----
    protected enum AmbaCommandState {
        Null, // Used for commands temporally does nothing
        Ready,
        StartSession,
        DownloadFile,
        EndSession,
        GetFileList,
        CancelDownload,
        FileInfo,
        DeleteFile,
        SaveSetting,
        ResetSetting,
        StartLive,
        StopLive,
        GetLiveStatus,
        SetVoiceRecording,
        UpdateRemoteStatus,
        FormatMemoryCard,
        CopyDualSavesToMemoryCard,
        DeleteDualSaves,
        ResetGps,
        ResetWifi,
        SwitchCamera,
        FirmwareUpgrade,
        SyncTime,

        Count,
    }
    //#endregion

    //#region ---- 다중 파일 및 업로드를 위한 Context 클래스 ----
    // 다중 파일 데이터 삭제를 위한 클래스
    protected class DeleteContext {
        ArrayList<AmbaFile> files;
        AmbaFileListener listener;
        int index;

        public DeleteContext(ArrayList<AmbaFile> iFiles) {
            files = new ArrayList<AmbaFile>(iFiles);

            // index 값의 내림차순으로 정렬한다.
            Collections.sort(files, new Comparator<AmbaFile>() {
                @Override
                public int compare(AmbaFile lhs, AmbaFile rhs) {
                    if (lhs.index > rhs.index) {
                        return -1;
                    } else if (lhs.index < rhs.index) {
                        return 1;
                    } else {
                        return 0;
                    }
                }

            });
        }
    }

    // 파일 다운로드 관련 클래스
    protected class DownloadContext {
        /**
         * Points to the caller's list as stored by `downloadFiles()`. `index` is the position of
         * the file being downloaded.
         */
        ArrayList<AmbaFile> files;
        AmbaDownloadListener listener;
        int index;
    }

    // 업로드 관련 클래스
    protected class UploadContext {
        String dir; // remote destination dir
        ArrayList<String> filenames; // local paths
        AmbaUploadListener listener;

        int index;
        /**
         * Sent as the PUT_FILE offset and used as the starting point of the MD5 computed for the
         * local file.
         */
        public int offset;

        public String getCurrentLocalPath() {
            return filenames.get(index);
        }

        public void reportFileProgress() {
            int fileCount = filenames.size();

            // An index past the end yields a null filename, which is how the final report after
            // the last upload marks completion.
            String filename = (index < fileCount) ? filenames.get(index) : null;
            listener.onFileProgress(filename, index, fileCount);
        }

    }
    //#endregion

}

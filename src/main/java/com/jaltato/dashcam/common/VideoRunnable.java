/*
 * Plays a video stream and can record it to a file. run() opens an FFmpegFrameGrabber and loops on
 * the caller's thread, grabbing one frame per pass. Each video frame is cloned into the first idle
 * worker of a pool of decode threads; the worker converts it to a Bitmap and draws it on the
 * DrawSurfaceView. Each audio frame is copied into a ring of audioInfo slots that one audio thread
 * drains into an AudioTrack. The threads share runThread, the ring indices and each worker's
 * oriImage slot. Setters are meant to be called before run(); stop() ends the loops,
 * startSimpleRecording() and stopSimpleRecording() drive the recording state, and progress reaches
 * the Handler as messages.
 */
package com.jaltato.dashcam.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jaltato.dashcam.common.widget.DrawSurfaceView;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.bytedeco.javacpp.avutil;
import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_imgproc;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.RTMP;

public class VideoRunnable implements Runnable {

    /**
     * Resolved once, when the class loads; recordings are written under its Pictures folder by
     * getRecordFilePath().
     */
    private static final String   EXTERNAL_STORAGE 	        = Environment.getExternalStorageDirectory().toString();
    private static final String   EXTERNAL_PICTURES_STORAGE	= EXTERNAL_STORAGE + "/Pictures/";

    /**
     * Message "what" codes. FAIL, SUCCESS, START and the RECORD codes carry ID as arg1. For
     * STREAM_FAIL, arg2 tells where it failed: -1 or -2 for the RTMP check, -3 if the stream could
     * not open, -4 after too many empty grabs.
     */
    public final static int STREAM_FAIL = 0;
    public final static int STREAM_SUCCESS = 1;
    public final static int STREAM_START = 2;
    public final static int STREAM_TIME_UPDATED = 3;
    public final static int STREAM_END = 4;
    public final static int STREAM_FIRST_FRAME_DRAWED = 5;
    public final static int STREAM_RECORD_START = 10;
    public final static int STREAM_RECORD_STOP = 11;

    private String streamURL= null;
    private String streamFormat = "rtsp";

    /**
     * Audio ring. readAudioIndex counts the slots the grabber has filled and playAudioIndex counts
     * the slots the audio thread has played; a slot is its index modulo maxAudioNum. If the reader
     * gets more than readPlayAudioGap ahead, it is reset to the play index.
     */
    private ArrayList<audioInfo> audioInfoList= new ArrayList<audioInfo>();
    private int maxAudioNum = 60;
    private int readPlayAudioGap = 40;
    private int readAudioIndex = 0;
    private int playAudioIndex = 0;

    private DrawSurfaceView videoView = null;
    /**
     * Shared by the grabber loop, every decode worker and the audio thread; stop() clears it.
     */
    private boolean runThread = true;
    private Handler handler = null;
    private int ID = 0;
    private boolean bAudioPlay = true;
    private boolean bUseRTMPTest = false;
    /**
     * Sets both the number of decode threads and the number of handoff slots.
     */
    private long maxThreadNum = 10L;

    /**
     * Non-null only from a successful startRecording() until stopRecording().
     */
    private FFmpegFrameRecorder recorder = null;

    /**
     * Captured from the first audio frame and the first video frame and used by startRecording();
     * each keeps 0 until its frame arrives.
     */
    private int audioChannels = 0;
    private int sampleAudioRateInHz = 0;
    private double frameRate = 0;
    private int imageWidth = 0;
    private int imageHeight = 0;

    /**
     * Moves NONE → START (startSimpleRecording) → RECORDING (startRecording succeeded) → END
     * (stopSimpleRecording) → NONE (stopRecording).
     */
    private RecordState recordState  = RecordState.NONE;
    private String recordingFilePath;
    /**
     * Set from each video frame's timestamp, converted from microseconds to milliseconds.
     */
    public int currentMsec = 0;
    public int durationMsec = 0;

    /**
     * While set, the grabber loop grabs nothing and sleeps 100 ms per pass, and these passes are
     * not counted as empty grabs.
     */
    private boolean mbPaused = false;
    public void pause() {
        mbPaused = true;
    }	// pause()
    public void resume() {
        mbPaused = false;
    }	// resume()
    public boolean isPaused() {
        return mbPaused;
    }	// isPaused()

    @Override
    public void run()
    {
        // Optional pre-check for the "flv" and "rtsp" formats only. Any RTMP.init result other
        // than 4 reports STREAM_FAIL and returns before any thread starts.
        if( bUseRTMPTest ){
            if( streamFormat.equalsIgnoreCase("flv") ){
                if( RTMP.init(streamURL,"") != 4 ){
                    if (handler!=null)
                    {
                        Message msg = handler.obtainMessage(STREAM_FAIL, ID, -1, 0);
                        handler.sendMessage(msg);
                    }
                    return;
                }
            }else if( streamFormat.equalsIgnoreCase("rtsp") ){
                if( RTMP.init(streamURL,"") != 4 ){
                    if (handler!=null)
                    {
                        Message msg = handler.obtainMessage(STREAM_FAIL, ID, -2, 0);
                        handler.sendMessage(msg);
                    }
                    return;
                }
            }
        }

        // The format comes from setStreamFormat() and defaults to "rtsp".
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(streamURL);
        grabber.setFormat(streamFormat);

        List<Thread> listDecodeThread = new ArrayList<Thread>();
        List<rDecodeRunnable> listDecodeRunnable = new ArrayList<rDecodeRunnable>();
        // Workers start before the stream opens. Each one polls every 3 ms until the grabber hands
        // it an image.
        for(int i=0;i<maxThreadNum;i++) {
            rDecodeRunnable rDecodeRunnable = new rDecodeRunnable();
            Thread rDecodeThread = new Thread(rDecodeRunnable);
            rDecodeThread.start();
            listDecodeThread.add(rDecodeThread);
            listDecodeRunnable.add(rDecodeRunnable);
        }

        // Slots are appended here on each run and cleared when run ends.
        for(int i=0;i<maxAudioNum;i++) {
            audioInfoList.add( new audioInfo());
        }

        /*
         * Open stream
         */
        try
        {
            // STREAM_SUCCESS is sent once the stream is open. If opening throws, STREAM_FAIL with
            // -3 is sent and run returns.
            grabber.start();
            if (handler!=null)
            {
                Message msg = handler.obtainMessage(STREAM_SUCCESS, ID, 0, 0);
                handler.sendMessage(msg);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            if (handler!=null)
            {
                Message msg = handler.obtainMessage(STREAM_FAIL, ID, -3, 0);
                handler.sendMessage(msg);
            }
            return;
        }



        // Holds the last whole second reported, so STREAM_TIME_UPDATED goes out once per change of
        // second and not once per frame.
        int currentSecond = -1;

        // Counts consecutive empty grabs; any frame resets it to 0.
        int nullcnt= 0;

        int idxForDecodeImage = 0;
        long decodeImageIndex = 0;
        Thread rAudioDecodeThread = null;
        rAudioDecodeRunnable audioDecodeRunnable = null;
        while(runThread)
        {
            Frame frame = null;
            try
            {

                // While paused, frame stays null and the empty-grab branch below does not increase
                // the count.
                if( !mbPaused ) {
                    frame = grabber.grabFrame();
                }
                if( mbPaused )
                {
                    try
                    {
                        Thread.sleep(100);
                    } catch (InterruptedException e1)
                    {
                        e1.printStackTrace();
                    }
                }

                if(frame != null)
                {
                	// Microseconds to milliseconds, e.g. 95,000,000 → 95000. While the grabber
                	// reports 0, the check repeats on each frame.
                	if( durationMsec == 0 ) {
                		durationMsec = (int)(grabber.getLengthInTime()/1000);
                	}                	
                	
                	// The recording state advances here, on the grabber thread, when a frame
                	// arrives, and after the loop. START opens the file, and that frame itself is not
                	// written. RECORDING writes every frame, audio and video. END closes the file.
                	switch( recordState ){
						case START: 
							startRecording();
							break;
						case RECORDING: 
							recorder.record(frame);
							break;
						case END: 
							stopRecording();
							break;
					}

                    nullcnt = 0;

                    // A frame with an image is video; any other frame is treated as audio.
                    if ( frame.image != null){
                        long timeStampInMicroSeconds = grabber.getTimestamp();
                        // Example: timestamp 12,345,678 µs gives second 12 and arg2 345 (ms within
                        // the second).
                        if (currentSecond != (int)(timeStampInMicroSeconds/1000000)) {
                            currentSecond = (int)(timeStampInMicroSeconds/1000000);
                            if (handler!=null) Message.obtain(handler, STREAM_TIME_UPDATED, currentSecond, (int)((timeStampInMicroSeconds%1000000)/1000)).sendToTarget();
                        }

                        // Kept in a public field so other threads can read the playback position.
                        currentMsec = (int)(timeStampInMicroSeconds/1000);

                        //영상 디코딩
                        for (int i=0; i<maxThreadNum;){
                            // Round-robin search that starts at idxForDecodeImage and checks at
                            // most maxThreadNum workers. The frame goes to the first worker whose
                            // oriImage is null; if all are busy, the frame is not drawn.
                            rDecodeRunnable rDecodeRunnable = listDecodeRunnable.get(idxForDecodeImage);

                            // Only the first video frame sets the frame rate and size used by
                            // startRecording().
                            if( decodeImageIndex ==0 ) {
                                frameRate = grabber.getFrameRate();
                                imageWidth = grabber.getImageWidth();
                                imageHeight = grabber.getImageHeight();
                            }

                            if (rDecodeRunnable.oriImage == null ){
                                // The index is set before oriImage because the worker starts once
                                // oriImage is non-null and then reads the index.
                                rDecodeRunnable.curImageIndex = decodeImageIndex;
                                // The worker gets its own copy, which it releases after drawing
                                // and then sets back to null to mark itself idle.
                                rDecodeRunnable.oriImage = frame.image.clone();
                                // Frame index 0 makes the worker send STREAM_START and
                                // STREAM_FIRST_FRAME_DRAWED.
                                decodeImageIndex++;
                                idxForDecodeImage++;
                                // Wraps the cursor, e.g. with 10 workers, 9 → 10 → 0, so the next
                                // search starts after this worker.
                                if( idxForDecodeImage >= maxThreadNum ) {
                                    idxForDecodeImage = 0;
                                }
                                break;
                            }else
                            {
                                idxForDecodeImage++;
                                if( idxForDecodeImage >= maxThreadNum ) {
                                    idxForDecodeImage = 0;
                                }
                                i++;
                            }

                        }
                    }else {
                        
                        // The native frame is read only for its sample format.
                        avutil.AVFrame avframe = (avutil.AVFrame) frame.opaque;
                        // The audio thread is created on the first audio frame. Its sample rate
                        // and channel count are also stored for recording.
                        if( audioDecodeRunnable == null ) {
                            audioDecodeRunnable = new rAudioDecodeRunnable();
                            audioDecodeRunnable.sampleRate = grabber.getSampleRate();
                            audioDecodeRunnable.channel = frame.audioChannels;
                            rAudioDecodeThread = new Thread(audioDecodeRunnable);
                            rAudioDecodeThread.start();
                            audioChannels = frame.audioChannels;
                            sampleAudioRateInHz = grabber.getSampleRate();
                        }
                        
                        // Until the audio thread has its AudioTrack playing (bRun), audio frames
                        // are dropped and the loop goes straight to the next grab.
                        if (audioDecodeRunnable != null && audioDecodeRunnable.bRun == false ) {
                            nullcnt = 0;
                            continue;
                        }

                        // Example: read 101, play 60 gives a gap of 41 > 40, so reading resumes at
                        // 60 and overwrites slots from the play position onward.
                        if( (readAudioIndex - playAudioIndex) > readPlayAudioGap ){
                            readAudioIndex = playAudioIndex;
                        }

                        // Example: readAudioIndex 125 with 60 slots uses slot 5.
                        audioInfo info = audioInfoList.get( readAudioIndex%maxAudioNum );
                        info.sample_format = avframe.format();
                        info.audioChannels = frame.audioChannels;
                        // Only plane 0 is copied. For the planar (…P) formats that is one
                        // channel's samples. Each array is reallocated only when the size changes,
                        // so a slot keeps its array across reuses.
                        int isize = frame.samples[0].capacity();
                        switch(avframe.format() ){
                            case avutil.AV_SAMPLE_FMT_U8:info.type = audioInfo.T_BYTE;{if( info.sample_b == null ) {
                                info.sample_b = new byte[isize];
                            }else if( info.sample_b.length != isize ){
                                info.sample_b = new byte[isize];
                            }
                                ByteBuffer bbuff = (ByteBuffer) frame.samples[0];
                                bbuff.get(info.sample_b);}break;
                            case avutil.AV_SAMPLE_FMT_U8P:info.type = audioInfo.T_BYTE;{if( info.sample_b == null ) {
                                info.sample_b = new byte[isize];
                            }else if( info.sample_b.length != isize ){
                                info.sample_b = new byte[isize];
                            }
                                ByteBuffer bbuff = (ByteBuffer) frame.samples[0];
                                bbuff.get(info.sample_b);}break;
                            case avutil.AV_SAMPLE_FMT_S16:info.type = audioInfo.T_SHORT;{if( info.sample_s == null ) {
                                info.sample_s = new short[isize];
                            }else if( info.sample_s.length != isize ){
                                info.sample_s = new short[isize];
                            }
                                ShortBuffer sbuff = (ShortBuffer) frame.samples[0];
                                sbuff.get(info.sample_s);}break;
                            case avutil.AV_SAMPLE_FMT_S16P:info.type = audioInfo.T_SHORT;{if( info.sample_s == null ) {
                                info.sample_s = new short[isize];
                            }else if( info.sample_s.length != isize ){
                                info.sample_s = new short[isize];
                            }
                                ShortBuffer sbuff = (ShortBuffer) frame.samples[0];
                                sbuff.get(info.sample_s);}break;
                            case avutil.AV_SAMPLE_FMT_S32:info.type = audioInfo.T_INT;{if( info.sample_i == null ) {
                                info.sample_i = new int[isize];
                            }else if( info.sample_i.length != isize ){
                                info.sample_i = new int[isize];
                            }
                                IntBuffer ibuff = (IntBuffer) frame.samples[0];
                                ibuff.get(info.sample_i);}break;
                            case avutil.AV_SAMPLE_FMT_S32P:info.type = audioInfo.T_INT;{if( info.sample_i == null ) {
                                info.sample_i = new int[isize];
                            }else if( info.sample_i.length != isize ){
                                info.sample_i = new int[isize];
                            }
                                IntBuffer ibuff = (IntBuffer) frame.samples[0];
                                ibuff.get(info.sample_i);}break;
                            case avutil.AV_SAMPLE_FMT_FLT:info.type = audioInfo.T_FLOAT;{if( info.sample_f == null ) {
                                info.sample_f = new float[isize];
                            }else if( info.sample_f.length != isize ){
                                info.sample_f = new float[isize];
                            }
                                FloatBuffer fbuff = (FloatBuffer) frame.samples[0];
                                fbuff.get(info.sample_f);}break;
                            case avutil.AV_SAMPLE_FMT_FLTP:info.type = audioInfo.T_FLOAT;{if( info.sample_f == null ) {
                                info.sample_f = new float[isize];
                            }else if( info.sample_f.length != isize ){
                                info.sample_f = new float[isize];
                            }
                                FloatBuffer fbuff = (FloatBuffer) frame.samples[0];
                                fbuff.get(info.sample_f);}break;
                            case avutil.AV_SAMPLE_FMT_DBL:info.type = audioInfo.T_FLOAT;break;
                            case avutil.AV_SAMPLE_FMT_DBLP:info.type = audioInfo.T_FLOAT;break;
                            default:break;
                        }
                        
                        // Going negative is taken as overflow past Integer.MAX_VALUE and resets to
                        // 0; playAudioIndex does the same.
                        readAudioIndex++;
                        if( readAudioIndex < 0 ) {
                            readAudioIndex = 0;
                        }
                    }

                }else
                {
                    // give up after 30 empty grabs in a row
                    if (!mbPaused ) nullcnt++;
                    Log.d("VR", "null="+nullcnt+" max=30");
                    // After 30 empty grabs, the grabber decides between end and failure. Suppose
                    // it reports a frame count and less than one second of frames remains: with
                    // length 3000, frame 2990 and rate 30, 10 < 30, so STREAM_END is sent. A zero
                    // length or more frames left sends STREAM_FAIL with -4. In both cases the loop
                    // ends.
                    if( nullcnt>= 30){
                        boolean bEOF= false;
                        boolean bEOF_time= false;
                        if( grabber.getLengthInFrames() == 0 ) {
                            bEOF = true;
                        }else {
                            if( ( grabber.getLengthInFrames()-grabber.getFrameNumber()) < grabber.getFrameRate() ){
                                bEOF_time = true;
                            }
                        }
                        if( bEOF == false && bEOF_time ){
                            if (handler!=null) {
                                Message.obtain(handler, STREAM_END, 0, 0).sendToTarget();
                            }
                        }else {
                            if (handler!=null)
                            {
                                Message msg = handler.obtainMessage(STREAM_FAIL, ID, -4, 0);
                                handler.sendMessage(msg);
                            }
                        }
                        break;
                    }
                }

            } catch (Exception e)
            {
                // An exception in one pass is printed, and the loop goes on with the next grab.
                e.printStackTrace();
            }
        }


        // A recording still open when the stream ends or stops is closed first.
        if( recordState == RecordState.RECORDING ) {
            // Set to END first, because stopRecording() acts only in that state.
            recordState = RecordState.END;
            stopRecording();
        }

        try
        {
            // Stop or release errors are printed and do not prevent the joins below.
            grabber.stop();
            grabber.release();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // run returns only after every decode worker and then the audio thread have finished.
        for (int j = 0; j<maxThreadNum; j++){
            Thread decodeThread = listDecodeThread.get(j);
            if (decodeThread!=null){
                try {
                    decodeThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        listDecodeThread.clear();
        listDecodeRunnable.clear();

        if( rAudioDecodeThread != null ){
            try {
                rAudioDecodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Emptied so the next run() appends a fresh set of slots.
        audioInfoList.clear();

    }
    
    /**
     * Runs on the grabber thread. It opens an mp4 named after the current time, using the captured
     * size, frame rate, sample rate and channels. On success it sends STREAM_RECORD_START and
     * moves to RECORDING, so later frames are written.
     */
    private void startRecording(){
    	if( recordState != RecordState.START ) {
    		return;
    	}
    	recordingFilePath = getRecordFilePath();
    	recorder = new FFmpegFrameRecorder(recordingFilePath,	imageWidth, imageHeight,	audioChannels);
    	recorder.setFormat("mp4");
    	recorder.setFrameRate(frameRate);
    	recorder.setSampleRate(sampleAudioRateInHz);
        try {
			recorder.start();
		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();
			// Nothing was opened: no start is reported and a new request can be made.
			recorder = null;
			recordingFilePath = null;
			recordState = RecordState.NONE;
			return;
		}
        Message msg = handler.obtainMessage(STREAM_RECORD_START, ID, 0, 0);
        handler.sendMessage(msg);
        recordState = RecordState.RECORDING;
    }
    
    /**
     * Acts only with an open recorder in state END. Stop and release errors are printed, but
     * cleanup still runs. The media scan is requested before the path is cleared, because
     * sendBroadcast() reads recordingFilePath.
     */
    private void stopRecording(){
    	if( recorder == null ) return;
    	if( recordState != RecordState.END ) return;
    	
        try { 
            recorder.stop();
            recorder.release();
		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();
		}
        recorder = null;
        sendBroadcast();
        recordingFilePath = null;
        Message msg = handler.obtainMessage(STREAM_RECORD_STOP, ID, 0, 0);
        handler.sendMessage(msg);
        recordState = RecordState.NONE;
    }
    
    private void sendBroadcast() {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.parse("file://" + recordingFilePath));
            videoView.getContext().sendBroadcast(intent);
    }

    /**
     * Clearing the pause flag as well makes isPaused() report false after a stop.
     */
    public void stop()
    {
        runThread = false;
        mbPaused = false;
    }

    public void setStreamUrl(String url){
        streamURL= url;
    }

    public void setStreamFormat(String format){
        this.streamFormat = format;
    }

    /**
     * Read by run() when it builds the worker pool, so a later call does not resize a running
     * pool.
     */
    public void setMaxThread(int maxthread){
        this.maxThreadNum= maxthread;
    }

    /**
     * Read by the audio thread for each slot. When false, a slot is used up with a 3 ms sleep
     * instead of a write, so the play index keeps advancing.
     */
    public void setAudioPlay(boolean bplay){
        bAudioPlay= bplay;
    }

    public void setEventHandler(Handler handler){
        this.handler = handler;
    }

    public void setVideoView(DrawSurfaceView videoView){
        this.videoView = videoView;
    }

    public void setChannelID(int ID){
        this.ID = ID;
    }

    /**
     * Null when no recording file is open.
     */
    public String getRecordFileName(){ return recordingFilePath; }

    /**
     * Only requests a recording, and only from NONE. The file opens on the grabber thread when the
     * next frame arrives.
     */
    public void startSimpleRecording(){
    	if( recordState != RecordState.NONE ) return;    	        
    	recordState = RecordState.START;
    }
    
    private String getRecordFilePath(){ 		
        // The name is the local time as yyyyMMdd-HHmmss followed by ".mp4".
        return String.format("%s%s.mp4", EXTERNAL_PICTURES_STORAGE, getCurrentTime() );
    }
    
    private String getCurrentTime(){	    
        long nowTime = System.currentTimeMillis();
        Date date = new Date(nowTime);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.KOREA);
        return formatter.format(date);
    }

    /**
     * Only from RECORDING. The file is closed on the next frame, or when run() ends.
     */
    public void stopSimpleRecording(){
        if( recordState != RecordState.RECORDING ) return;    	        
        recordState = RecordState.END;
    }

    /**
     * One ring slot. type says which array holds the samples, and the arrays are kept between uses
     * of the slot.
     */
    class audioInfo{

        byte[] 	sample_b= null;
        short[] sample_s= null;
        int[] 	sample_i= null;
        float[] sample_f= null;
        int type= audioInfo.T_SHORT;
        int sample_format = 0;
        public static final int T_BYTE = 0;
        public static final int T_SHORT = 1;
        public static final int T_INT = 2;
        public static final int T_FLOAT = 3;

        int audioChannels = 0;
    }

    /**
     * Audio consumer. It plays ring slots in order from playAudioIndex until runThread is cleared.
     * bRun tells the grabber that the track is ready.
     */
    class rAudioDecodeRunnable implements Runnable {


        int sampleRate = 0;
        int channel = 0;

        boolean bRun = false;
        private void sleep(){
            try
            {
                Thread.sleep(3);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void run(){
            // Urgent audio priority makes track writes less likely to miss their deadlines under
            // load.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            // playback is always mono
            channel = 1;
            
            // channel is forced to 1 just above, so the buffer size and the track are always mono
            // 16-bit PCM at the stream's sample rate.
            int buffsize = AudioTrack.getMinBufferSize( sampleRate,
                    channel==1?AudioFormat.CHANNEL_OUT_MONO:AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            
            AudioTrack track = null;
			track= new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate,
                    channel==1?AudioFormat.CHANNEL_OUT_MONO:AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    buffsize,
                    AudioTrack.MODE_STREAM);
            // bRun is set only once the track is playing, and from then on the grabber starts
            // filling slots.
            track.play();
            short sample_ii[]= null;
            bRun = true;
            while (runThread)
            {
                // A slot is played only while the reader is ahead; otherwise the thread sleeps 3
                // ms.
                if( readAudioIndex > playAudioIndex )
                {
                    audioInfo info = audioInfoList.get( playAudioIndex%maxAudioNum );
                    switch(info.type){
                        case audioInfo.T_BYTE:{
                            // An empty slot is retried: continue skips the increment, so
                            // playAudioIndex stays on it.
                            if( info.sample_b == null ){
                                sleep();
                                continue;
                            }
                            if (bAudioPlay)	{
                                track.write(info.sample_b, 0, info.sample_b.length );
                            }else{
                                sleep();
                            }
						}break;
                        case audioInfo.T_SHORT:{
                            if( info.sample_s == null ){
                                sleep();
                                continue;
                            }
                            if (bAudioPlay)	{
                                track.write(info.sample_s, 0, info.sample_s.length);
                            }else{
                                sleep();
                            }

                            }break;
                        case audioInfo.T_FLOAT:{
                            if( info.sample_f == null ){
                                sleep();
                                continue;
                            }
                            // Float samples become 16-bit: each is clamped to [-1, 1] and scaled
                            // by 32767, e.g. 0.5 → 16383 and 1.3 → 32767. The short buffer is
                            // reused while the length stays the same.
                            if( sample_ii == null ){
                                sample_ii= new short[info.sample_f.length];
                            }else if( sample_ii.length != info.sample_f.length){
                                sample_ii= new short[info.sample_f.length];
                            }
                            for (int i=0;i<info.sample_f.length;i++){
                                float curr_sample =  info.sample_f[i];
                                if (curr_sample < -1.0f) {
                                    curr_sample = -1.0f;
                                } else if (curr_sample > 1.0f) {
                                    curr_sample = 1.0f;
                                }
                                sample_ii[i] = (short) (curr_sample * 32767.0f);
                            }
                            if (bAudioPlay)	{
                                track.write( sample_ii, 0, sample_ii.length);
                            }else{
                                sleep();
                            }
                        }break;
                    }

                    // Slots of type T_INT match no case and are only counted as played here.
                    // Overflow resets the index to 0, as readAudioIndex does.
                    playAudioIndex++;
                    if( playAudioIndex < 0 ) {
                        playAudioIndex = 0;
                    }

                }else {
                    try
                    {
                        Thread.sleep(3);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // Cleared before the track is stopped and released.
            bRun = false;
            if( track != null ) {
                track.stop();
                track.release();
            }

        }
    }

    /**
     * One decode worker. oriImage is its handoff slot: the grabber fills it only while it is null,
     * and the worker empties it after drawing.
     */
    class rDecodeRunnable implements Runnable {
        public opencv_core.IplImage oriImage= null;
        public long curImageIndex= 0;
        @Override
        public void run() {
            opencv_core.IplImage grabbedImage = null;
            while (runThread){
                if (oriImage != null && videoView != null ){
                    int w = oriImage.width();
                    int h = oriImage.height();
                    // The RGBA buffer is created at the first frame's size and reused for later
                    // frames.
                    if (grabbedImage == null){
                        grabbedImage = opencv_core.IplImage.create(w, h, opencv_core.IPL_DEPTH_8U, 4);
                    }
                    // 3-channel BGR becomes 4-channel RGBA, 8 bits each, which matches the byte
                    // layout copyPixelsFromBuffer expects for ARGB_8888.
                    opencv_imgproc.cvCvtColor(oriImage, grabbedImage, opencv_imgproc.CV_BGR2RGBA);

                    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    bmp.copyPixelsFromBuffer(grabbedImage.getByteBuffer());

                    // Only frame index 0 sends STREAM_START, before drawing.
                    if( curImageIndex ==0 && handler != null ){
                        Message msg = handler.obtainMessage(STREAM_START, ID, 0, 0);
                        handler.sendMessage(msg);
                    }

                    // The bitmap is drawn with its sequence index and then recycled.
                    videoView.Draw(bmp, curImageIndex);
                    bmp.recycle();
                    // Releasing the clone and nulling the slot marks this worker idle for the
                    // grabber.
                    oriImage.release();
                    oriImage= null;

                    // The first frame also sends STREAM_FIRST_FRAME_DRAWED, with width and height
                    // as arg1 and arg2.
                    if( curImageIndex ==0 ) {
                        if( handler != null ) {
                            Message.obtain(handler, STREAM_FIRST_FRAME_DRAWED, bmp.getWidth(), bmp.getHeight()).sendToTarget();
                        }
                    }

                }else {
                    try{
                        Thread.sleep(3);
                    }catch (InterruptedException e1){
                        e1.printStackTrace();
                    }
                }
            }
            // The reused RGBA buffer is released once, when the worker exits.
            if (grabbedImage != null){
                grabbedImage.release();
            }
        }
    }
    
    /**
     * Recording states; the overall flow is described at recordState.
     */
    private enum RecordState {
		NONE,
		START,
		RECORDING,
		END
	}
}

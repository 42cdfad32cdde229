/*
 * Wraps a live-streaming capture SDK in one facade. The constructor sets up the SDK context,
 * logging, the native media layer and a MediaCaptureImpl. Most public methods log, check that the
 * impl (often also its VideoManager and camera capturer) exists, then delegate; when a link is
 * missing they return a default such as 0 or false. initLiveStream resolves the push address
 * through GSLB or a speed-test helper, may block until a server command finishes, then hands the
 * result to the impl. The nested classes hold parameters. uninitLsMediaCapture clears
 * mMediaCaptureImpl, and a lazily created mSpeedCalcHelper changes which path initLiveStream
 * takes.
 */
package com.netease.LSMediaCapture;

import app.livestream.StreamPackager;
import app.push.gslb.GslbManager;
import app.livestream.params.PreviewParamFactory;
import app.livestream.AudioRecorder;
import app.livestream.core.SdkContext;
import app.livestream.core.SpeedCalcHelper;
import app.livestream.net.cmd.GslbCmdListener;
import app.livestream.net.cmd.sender.GslbCmdSender;
import app.livestream.video.CameraSwitchListener;
import app.livestream.video.VideoManager;
import app.livestream.MediaCaptureImpl;
import app.livestream.MixAudioCallback;
import app.livestream.SoundPlayer;
import app.livestream.StreamControl;

import app.common.LogBuilder;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.netease.LSMediaCapture.Proxy.GslbOutParam;
import com.netease.LSMediaCapture.dc.sdk.DCClient;
import com.netease.LSMediaCapture.dc.sdk.model.ProductInfo;
import com.netease.LSMediaCapture.http.SpeedCalcThread;
import com.netease.LSMediaCapture.muxer.MediaMuxerCore;
import com.netease.LSMediaCapture.util.sys.AndroidDeviceUtil;
import com.netease.LSMediaCapture.video.VideoCallback;
import com.netease.vcloud.video.capture.CameraVideoCapturer;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.render.NeteaseView;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Each instance owns its own MediaCaptureImpl. lsMediaNative calls are static and lsLogUtil is
 * reached through instance(), so those two are shared by every instance in the process.
 */
public class lsMediaCapture {

	/**
	 * Returned by getSDKVersion and passed as the version in the ProductInfo that the constructor
	 * gives to DCClient.init.
	 */
	public static final String SDK_VERSION = "v3.3.0";// SDK version

	/**
	 * setSourceType stores the chosen value on the impl. CustomAV and CustomVideo also switch the
	 * impl's videoSourceMode to 2; SDK and CustomAudio leave it as it was.
	 */
	public static enum SourceType {
		SDK, // SDK mode
		CustomAV,  // DIY audio and video data
		CustomAudio, // DIY audio data
		CustomVideo   // DIY video data
	}
	
	/**
	 * Read back through the impl's liveStreamingPara. startRecord picks audio, video or both write
	 * threads from it, and the audio pause and resume methods map it to a streamMode value.
	 */
	public static enum StreamType {
		AUDIO,
		VIDEO,
		AV
	}
	
	/**
	 * Only RTMP on its own makes startRecord and stopRecord refuse. MP4 and RTMP_AND_MP4 allow
	 * manual recording when autoRecord is off.
	 */
	public static enum FormatType{
		MP4,
		RTMP,
		RTMP_AND_MP4
	}

	/**
	 * Settings bundle passed to initLiveStream and kept on the impl as liveStreamingPara. The
	 * record and audio-pause methods in this class read it later, so they depend on initLiveStream
	 * having run.
	 */
	public static class LiveStreamingPara {
		public StreamType streamType;
		public FormatType formatType;
		public String recordPath ;
		/**
		 * Defaults to true, which makes startRecord and stopRecord refuse. Call
		 * setAutoRecord(false) to start and stop recording by hand.
		 */
		public boolean autoRecord = true;
		public boolean qosOn = true;
		public boolean streamTimestampPassthrough = false;
		public boolean syncTimestamp = false ;
		public boolean absoluteTime = false ;
		public int qosEncodeMode = 1;
		

		public void setStreamType(StreamType streamType) {
			this.streamType = streamType;
		}
		public void setFormatType(FormatType formatType) {
			this.formatType = formatType;
		}
		public void setRecordPath(String recordPath) {
			this.recordPath = recordPath;
		}
		public void setQosOn(boolean on){
			this.qosOn = on;
		}
		public void setQosEncodeMode(int qosEncodeMode){
			this.qosEncodeMode = qosEncodeMode;
		}
		public void setAutoRecord(boolean autoRecord){
			this.autoRecord = autoRecord;
		}
		public void setStreamTimestampPassthrough(boolean streamTimestampPassthrough){
			this.streamTimestampPassthrough = streamTimestampPassthrough;
		}
		/**
		 * Both timestamp flags are always written together; there is no setter for absoluteTime
		 * alone.
		 */
		public void setSyncTimestamp(boolean syncTimestamp , boolean absoluteTime){
			this.syncTimestamp = syncTimestamp;
			this.absoluteTime = absoluteTime;
		}
		
		public int getQosEncodeMode(){
			return qosEncodeMode;
		}
		public StreamType getStreamType() {
			return streamType;
		}
		public FormatType getFormatType() {
			return formatType;
		}
		public String getRecordPath() {
			return recordPath;
		}
		public boolean isQosOn() {
			return qosOn;
		}
		public boolean isAutoRecord(){
			return autoRecord;
		}
		public boolean isStreamTimestampPassthrough() {
			return streamTimestampPassthrough;
		}
		public boolean isSyncTimestamp() {
			return syncTimestamp;
		}
		public boolean isAbsoluteTime() {
			return absoluteTime;
		}
		/**
		 * The two timestamp flags and streamTimestampPassthrough are not part of this log text.
		 */
		@Override
		public String toString(){
			return LogBuilder.start(" streamType: ").
					append(streamType).
					append(" fromatType: ").
					append(formatType).
					append(" recordPath: ").
					append(recordPath).
					append(" qosOn: ").
					append(qosOn).
					append(" qosEncodeMode: ").
					append(qosEncodeMode).
					append(" autoRecord: ").
					append(autoRecord).
					toString();
		}
	}
	
	/**
	 * Explicit capture settings for startVideoPreviewEx and changeCaptureFormatEx. Nothing here
	 * checks the values, so zero or negative sizes are passed on unchanged.
	 */
	public static class VideoPara{
		public int width ;
		public int height ;
		public int fps ;
		public int bitrate ;
		public void setWidth(int width) {
			this.width = width;
		}
		public void setHeight(int height) {
			this.height = height;
		}
		public void setFps(int fps) {
			this.fps = fps;
		}
		public void setBitrate(int bitrate) {
			this.bitrate = bitrate;
		}
		public int getWidth() {
			return width;
		}
		public int getHeight() {
			return height;
		}
		public int getFps() {
			return fps;
		}
		public int getBitrate() {
			return bitrate;
		}
		@Override
		public String toString(){
			return LogBuilder.start(" width: ").
					append(width).
					append(" height: ").
					append(height).
					append(" fps: ").
					append(fps).
					append(" bitrate: ").
					append(bitrate).toString();
		}
	}
	
	/**
	 * Preset levels. changeCaptureFormat turns one of these plus the 16:9 flag into a VideoPara
	 * through PreviewParamFactory.create, and startVideoPreview hands it to the impl.
	 */
	public static enum VideoQuality {
		MEDIUM, HIGH, SUPER, SUPER_HIGH,HD1080P,
	}
	
	/**
	 * Constructor input. Context must be non-null because the constructor calls
	 * getApplicationContext on it straight away. logLevel starts at WARN and uploadLog at false,
	 * and both go to initLogFile.
	 */
	public static class LsMediaCapturePara {
		public lsMessageHandler lsMessageHandler;
		public Context Context ;
		public lsLogUtil.LogLevel logLevel = lsLogUtil.LogLevel.WARN ;
		public boolean uploadLog;
		
		public void setContext(android.content.Context context) {
			Context = context;
		}
		public void setMessageHandler(com.netease.LSMediaCapture.lsMessageHandler lsMessageHandler) {
			this.lsMessageHandler = lsMessageHandler;
		}
		public void setLogLevel(lsLogUtil.LogLevel logLevel) {
			this.logLevel = logLevel;
		}
		public void setUploadLog(boolean uploadLog) {
			this.uploadLog = uploadLog;
		}
		
	}
	
	/**
	 * Payload for sendCustomData. index and timestamp have no setters here and start at 0.
	 */
	public static class CustomData {
		public String content ;
		public int interval ;
		public int totalNum = 10;
		public int index = 0;		
		public long timestamp = 0;

		public void setContent(String content) {
			this.content = content;
		}
		/**
		 * Clamps to the range 0 to 50: -5 becomes 0, 80 becomes 50, and 20 stays 20.
		 */
		public void setInterval(int interval) {
			if(interval<0)
				interval = 0 ;
			if(interval > 50)
				interval = 50 ;
			this.interval = interval;
		}
		/**
		 * Only an upper cap of 500 applies: 700 becomes 500, while 0 or -3 are stored as given.
		 * Before any call the value is 10.
		 */
		public void setTotalNum(int totalNum) {
			if(totalNum > 500)
				totalNum = 500 ;
			this.totalNum = totalNum;
		}
		public String getContent() {
			return content;
		}
		public int getInterval() {
			return interval;
		}
		public int getTotalNum() {
			return totalNum;
		}
		@Override
		public String toString(){
			return String.format(Locale.getDefault(), "content = %s, interval = %d, totalNum = %d", content,interval,totalNum);
		}
	}
	
	public final String TAG = "lsMediaCapture";
	/**
	 * Null after uninitLsMediaCapture or with the no-argument constructor. Every method here that
	 * reaches the impl checks it for null first.
	 */
	public MediaCaptureImpl mMediaCaptureImpl;
	public AndroidDeviceUtil mDeviceUtil;
	/**
	 * Created on the first startSpeedCalc call, public or private, and kept afterwards. While it
	 * exists, initLiveStream asks it for the GSLB result instead of sending a fresh request.
	 */
	public SpeedCalcHelper mSpeedCalcHelper;
	/**
	 * Copied from the construction parameters and handed to the speed-calc helper. initLiveStream
	 * uses it for messages 46 and 47; releaseMessageHandler does not clear this field.
	 */
	public lsMessageHandler mLsMessageHandler;
	
	/**
	 * Guards the handshake in initLiveStream. The caller waits on this object until the
	 * server-command listener's onFinish sets mCMDFinish and notifies.
	 */
	public final Object mCMDLock = new Object();
	/**
	 * Reset to false at the start of each initLiveStream. True afterwards means the server command
	 * finished, which triggers the delayed message 47.
	 */
	public boolean mCMDFinish = false;

	/**
	 * Leaves every field null, so all impl-backed calls on such an instance do nothing or return
	 * defaults.
	 */
	public lsMediaCapture() {
	}
	
	public lsMediaCapture(LsMediaCapturePara para) {
		// The objects created below receive the application context rather than the context passed
		// in.
		Context context = para.Context.getApplicationContext();
		// SdkContext is initialized before any other SDK object is built.
		SdkContext.init(context);
		
		mDeviceUtil = new AndroidDeviceUtil(context);

		mLsMessageHandler = para.lsMessageHandler;
		
		mMediaCaptureImpl = new MediaCaptureImpl(mLsMessageHandler, context);
		
		lsLogUtil.instance().initLogFile(context,para.logLevel , para.uploadLog);
		lsLogUtil.instance().i(TAG, "new lsMediaCapture()", true);

		// Native initialization runs after the impl and the log file exist.
		// uninitLsMediaCapture(true) undoes it with UnInitAll.
		lsMediaNative.InitAll();

		DCClient.init(context , new ProductInfo("nrtc_live",null,SDK_VERSION));
	}

	//private methods
	private GslbOutParam gslbRequest(String pushUrl) {
		GslbOutParam gslbOutParam = new GslbOutParam();

		// requestGslb receives the fresh object, and this method returns that same object.
		// mGoDirect is read at call time, so it must be set before initLiveStream to affect that
		// call.
		new GslbManager().requestGslb(mGoDirect,pushUrl, null, gslbOutParam, mDeviceUtil.getNetWorkType());

		return gslbOutParam;
	}
	
	/**
	 * Internal speed test started when the GSLB reply asks for one. It reuses or creates the same
	 * helper as the public overload. It fixes the byte count at 512000, where the public overload
	 * uses fileSize, and passes true where that overload passes false.
	 */
	private void startSpeedCalc(String pushUrl) {
		lsLogUtil.instance().i(TAG, "startSpeedCalc by server command url : " + pushUrl);
		
		if (mSpeedCalcHelper == null) {
			mSpeedCalcHelper = new SpeedCalcHelper(SpeedCalcThread.SpeedCalcFunc.SPEED_CALC_FUNC_FILEUPLOAD, mDeviceUtil);
			mSpeedCalcHelper.messageHandler = mLsMessageHandler;
		}
		mSpeedCalcHelper.start(pushUrl, 512000L, true);
	}
	//public methods
	/**
	 * get sdk version
	 */
	public String getSDKVersion(){
		return SDK_VERSION ;
	}
	
	/**
	 * set video/audio source mode
	 */
	public void setSourceType(SourceType sourceType){
		lsLogUtil.instance().i(TAG, "setSourceType : " + sourceType, true);
		if (mMediaCaptureImpl != null) {
			// Nothing else is reset here. Switching from CustomVideo back to SDK keeps
			// videoSourceMode at 2.
			mMediaCaptureImpl.sourceType = sourceType;
			// sources that bring their own video frames
			switch (sourceType) {
				case CustomAV:
				case CustomVideo:
					mMediaCaptureImpl.videoSourceMode = 2;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * uninitialize SDK
	 */
	public void uninitLsMediaCapture(boolean uninitNow){
		lsLogUtil.instance().i(TAG, "uninitLsMediaCapture  uninitNow : " + uninitNow, true);
		// The helper itself is kept, but its messageHandler no longer references the application's
		// handler.
		if (mSpeedCalcHelper != null) {
			mSpeedCalcHelper.messageHandler = null;
		}

		if (mMediaCaptureImpl != null) {
			mMediaCaptureImpl.sdkManaged = true;
			mMediaCaptureImpl.uninitNow = uninitNow;
			// With uninitNow false, only sdkManaged and uninitNow are set and the reference is
			// dropped. No thread, native or log teardown happens in this method.
			if (mMediaCaptureImpl.uninitNow) {
				Handler callbackHandler = mMediaCaptureImpl.handler;
				if (callbackHandler != null) {
					// Pending callbacks are removed first, so queued messages do not run during
					// the teardown below.
					callbackHandler.removeCallbacksAndMessages(null);
					mMediaCaptureImpl.handler = null;
				}
				// quit stops the thread's loop and join waits at most 3000 ms, so this call can
				// block the caller for up to three seconds. Any exception is printed and teardown
				// continues.
				if (!mMediaCaptureImpl.callbackThread.isInterrupted()) {
					try {
						mMediaCaptureImpl.callbackThread.quit();
						mMediaCaptureImpl.callbackThread.join(3000L);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				lsLogUtil.instance().i("lsMediaCaptureImpl", "call lsMediaNative.UnInitAll()");
				// Native teardown runs only after the callback thread has stopped or the join has
				// timed out.
				lsMediaNative.UnInitAll();
				lsLogUtil.instance().unInit();
				mMediaCaptureImpl.messageListener = null;
			}
			// Cleared in both modes, so later calls on this instance become no-ops even when
			// uninitNow is false.
			mMediaCaptureImpl = null;
		}
	}
	
	/**
	 *	send YUV raw data
	 */
	public boolean customYUVLogOnce = true ;
	/**
	 * Feeds caller-supplied YUV frames to the impl's video packager and drops them while there is
	 * no packager. bitrate and frameRate are used only for the first-frame init and the one-time
	 * log, so changing them on later calls has no effect.
	 */
	public void sendCustomYUVData(byte []yuvData, int videoWidth, int videoHeight , int bitrate , int frameRate){
		if(customYUVLogOnce){
			lsLogUtil.instance().i(TAG, "sendCustomYUVData  videoWidth: " + videoWidth + " videoHeight: " + videoHeight + " bitrate: " + bitrate + " framerate: " + frameRate, true);
			customYUVLogOnce = false;
		}
		StreamPackager packager;
		if (mMediaCaptureImpl != null && (packager = mMediaCaptureImpl.videoPackager) != null) {
			// the encoder is set up on the first frame
			if (!mMediaCaptureImpl.customVideoStarted) {
				mMediaCaptureImpl.customVideoStarted = true;
				packager.owner = mMediaCaptureImpl;
				mMediaCaptureImpl.videoPackager.init(bitrate, frameRate, mMediaCaptureImpl.qosLevel, mMediaCaptureImpl.qosEncodeMode, false);
			}
			// Any non-zero result goes to handleVideoError. The frame is not retried.
			int ret = mMediaCaptureImpl.videoPackager.sendYUVData(yuvData, videoWidth, videoHeight);
			if (ret != 0) {
				mMediaCaptureImpl.handleVideoError(ret);
			}
		}
	}
	
	/**
	 *	send PCM raw data
	 */
	public boolean customPCMLogOnce = true ;
	/**
	 * Feeds caller PCM buffers into the native audio encoder. Buffers are dropped while the impl
	 * has no audioRecorder or the recorder is not started.
	 */
	public void sendCustomPCMData(byte []srcAudioData){
		if(customPCMLogOnce){
			lsLogUtil.instance().i(TAG, "sendCustomPCMData", true);
			customPCMLogOnce = false;
		}
		AudioRecorder audioRecorder;
		if (mMediaCaptureImpl != null && (audioRecorder = mMediaCaptureImpl.audioRecorder) != null && audioRecorder.started) {
			// the first buffer only initializes the native audio encoder
			if (audioRecorder.frameCount == 0) {
				lsLogUtil.instance().i("lsAudioCapture", "lsMediaNative.InitAudio");
				int ret = lsMediaNative.InitAudio(audioRecorder.sampleRate, audioRecorder.channels, audioRecorder.bitrate, audioRecorder.bitsPerSample, audioRecorder.frameSize);
				// The listener is assumed to be a MediaCaptureImpl. onAudioStartFinished runs before the
				// return code is checked, so it fires even when InitAudio failed.
				StreamControl listener = audioRecorder.listener;
				if (listener != null) {
					((MediaCaptureImpl) listener).onAudioStartFinished();
				}
				if (ret != 0) {
					lsLogUtil.instance().e("lsAudioCapture", "InitAudio failed");
					audioRecorder.onError(-1);
				}
			} else {
				// The whole array length is passed, so each buffer is encoded in full.
				lsMediaNative.AudioCapture(srcAudioData, srcAudioData.length);
			}
			// Counts every accepted buffer, including the one used for init and one whose
			// InitAudio failed. The next buffer therefore always takes the AudioCapture branch.
			audioRecorder.frameCount++;
		}
	}
	
	/**
	 *  start video preview
	 */
	public void startVideoPreview(NeteaseView videoView, boolean frontCamera , boolean filter, VideoQuality videoQuality,boolean scale_16x9){
		lsLogUtil.instance().i(TAG, "startVideoPreview  frontCamera : " + frontCamera + " filter: " + filter + " VideoQuality: " + videoQuality + " scale_16x9: " + scale_16x9 + " videoView: " + videoView, true);
		// Builds the preview from a preset; startVideoPreviewEx takes explicit sizes instead.
		// Before construction or after uninit, only the error is logged.
		if (mMediaCaptureImpl != null) {
			mMediaCaptureImpl.startPreviewByQuality(videoView, frontCamera, filter, videoQuality , scale_16x9);
		}else{
			lsLogUtil.instance().e(TAG, "startVideoPreview failed because uninitLsMediaCapture", true);
		}
	}
	
	/**
	 *  start video preview
	 */
	public void startVideoPreviewEx(NeteaseView videoView, boolean frontCamera , boolean filter, VideoPara videoPara){
		lsLogUtil.instance().i(TAG, "startVideoPreviewEx  frontCamera : " + frontCamera + " filter: " + filter + " VideoPara: " + videoPara + " videoView: " + videoView, true);
		// Same guard as startVideoPreview, but the caller's VideoPara is passed through as given.
		if (mMediaCaptureImpl != null) {
			mMediaCaptureImpl.startPreviewWithPara(videoView, frontCamera, filter, videoPara);
		}else{
			lsLogUtil.instance().e(TAG, "startVideoPreview failed because uninitLsMediaCapture", true);
		}
	}

	/**
	 *  stop video preview
	 */
	public void stopVideoPreview(){
		lsLogUtil.instance().i(TAG, "stopVideoPreview", true);
		if (mMediaCaptureImpl != null) {
			mMediaCaptureImpl.stopPreview();
		}
	}
	
	/**
	 *  destory video view
	 */
	public void destroyVideoPreview(){
		lsLogUtil.instance().i(TAG, "destroyVideoPreview", true);
		VideoManager videoManager;
		// Dropping videoManager makes every video call below do nothing or return 0 until the impl
		// has a manager again. This covers effects, camera, mirror and the fps getters.
		if (mMediaCaptureImpl != null && (videoManager = mMediaCaptureImpl.videoManager) != null) {
			videoManager.destroy();
			mMediaCaptureImpl.videoManager = null;
		}
	}

	/**
	 *  start bandwidth server command test 
	 */
	public void startSpeedCalc(String url,long fileSize) {
		lsLogUtil.instance().i(TAG, "startSpeedCalc url : " + url + " bytes: " + fileSize, true);
		// Starting a test before initLiveStream creates the helper. initLiveStream then takes its
		// resolveGslb branch instead of sending a fresh GSLB request.
		if (mSpeedCalcHelper == null) {
			mSpeedCalcHelper = new SpeedCalcHelper(SpeedCalcThread.SpeedCalcFunc.SPEED_CALC_FUNC_FILEUPLOAD, mDeviceUtil);
			mSpeedCalcHelper.messageHandler = mLsMessageHandler;
		}
		mSpeedCalcHelper.start(url, fileSize, false);
	}

	/**
	 *  stop bandwidth server command test 
	 */
	public void stopSpeedCalc() {
		lsLogUtil.instance().i(TAG, "stopSpeedCalc ", true);
		if (mSpeedCalcHelper != null) {
			// Stops the helper's task but keeps the helper, so a later initLiveStream still goes
			// through resolveGslb.
			mSpeedCalcHelper.speedCalcTask.stopCalc();
		}
	}
	
	/**
	 * 测试Gslb直连 true直连 false走httpdns
	 */
	public boolean mGoDirect = false;

	/**
	 *  live stream initialize
	 */
	public boolean initLiveStream(LiveStreamingPara liveStreamingPara , String pushUrl){
		// A null or empty url returns false before any network work.
		if(TextUtils.isEmpty(pushUrl)){
			lsLogUtil.instance().e(TAG, "推流地址不允许为空", true);
			return false;
		}
		
		lsLogUtil.instance().i(TAG, "initLiveStream url: " + pushUrl, true);
		lsLogUtil.instance().setPushUrl(pushUrl);
		// Cleared here so a finish flag left by an earlier call cannot trigger message 47 for this
		// one.
		mCMDFinish = false;
		String sessionID;
		GslbOutParam outParam;

		// No helper yet, so GSLB is asked directly. Its reply decides the log level, whether a
		// speed test runs and whether a server command is sent.
		if (mSpeedCalcHelper == null) {
			GslbOutParam gslbParam = gslbRequest(pushUrl);
			if(gslbParam.cdnParam != null){
				// A cdnParam.logLevel of 1 raises logging to INFO, 2 calls changeLogLevel(null,
				// false), and any other value leaves the level alone.
				if (gslbParam.cdnParam.logLevel == 1) {
					lsLogUtil.instance().changeLogLevel(lsLogUtil.LogLevel.INFO , true);
				}else if(gslbParam.cdnParam.logLevel == 2){
					lsLogUtil.instance().changeLogLevel(null , false);
				}
			}
			// When GSLB asks for a speed test, message 46 is sent, the internal test starts on
			// pushUrl and the helper is asked for a result. A returned result gets the GSLB
			// cdnParam copied onto it and uses the helper's session id. Otherwise the plain GSLB
			// reply and the device session id are kept.
			if (gslbParam.cdnParam != null && gslbParam.cdnParam.speedTest) {
				if (mLsMessageHandler != null) {
					mLsMessageHandler.handleMessage(46, null);
				}
				startSpeedCalc(pushUrl);
				outParam = mSpeedCalcHelper.resolveGslb(pushUrl);
				if (outParam != null) {
					outParam.cdnParam = gslbParam.cdnParam;
					sessionID = mSpeedCalcHelper.sessionId;
				} else {
					sessionID = mDeviceUtil.getSessionID();
					outParam = gslbParam;
				}
			} else {
				sessionID = mDeviceUtil.getSessionID();
				outParam = gslbParam;
			}

			// A server command is sent only when there is a cdnParam with a non-empty cdnUrl.
			if ((outParam.cdnParam != null) && (!TextUtils.isEmpty(outParam.cdnParam.cdnUrl))) {
				synchronized (mCMDLock) {
					// Captured as final so the anonymous listener can read it. When true, message
					// 46 was already sent in the speed-test branch, so onStart skips it and the
					// message goes out once.
					final boolean speedTest = outParam.cdnParam.speedTest;
					// The send happens while holding mCMDLock. A listener running on another
					// thread cannot enter onFinish until wait() below releases the lock.
					GslbCmdSender.sendGslbCmd(outParam.cdnParam.cdnUrl, sessionID, mDeviceUtil.getDeviceID(), pushUrl, new GslbCmdListener() {
						@Override
						public void onStart() {
							if ((mLsMessageHandler != null) && (!speedTest)) {
								mLsMessageHandler.handleMessage(46, null);
							}
						}

						@Override
						public void onFinish() {
							synchronized (mCMDLock) {
								mCMDFinish = true;
								mCMDLock.notify();
								lsLogUtil.instance().i(TAG, "gslb server cmd notify");
							}
						}
					});
					try {
						lsLogUtil.instance().i(TAG, "gslb server cmd wait");
						// Blocks the calling thread, with no timeout, until onFinish calls notify.
						// An interrupt ends the wait and the method continues with mCMDFinish
						// still false.
						mCMDLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// A helper already exists, so its result and session id are used. A direct GSLB
			// request and the device session id are the fallback when it has none. No server
			// command is sent on this path, so mCMDFinish stays false and message 47 is not
			// posted.
			outParam = mSpeedCalcHelper.resolveGslb(pushUrl);
			if (outParam == null) {
				outParam = gslbRequest(pushUrl);
				if(outParam.cdnParam != null){
					if (outParam.cdnParam.logLevel == 1) {
						lsLogUtil.instance().changeLogLevel(lsLogUtil.LogLevel.INFO , true);
					}else if(outParam.cdnParam.logLevel == 2){
						lsLogUtil.instance().changeLogLevel(null , false);
					}
				}
				sessionID = mDeviceUtil.getSessionID();
			} else {
				sessionID = mSpeedCalcHelper.sessionId;
			}
		}
		
		boolean isSuccess = false;
		if (mMediaCaptureImpl != null) {
			// Stream setup runs only after any server-command wait has ended.
			isSuccess = mMediaCaptureImpl.initLiveStreaming(outParam,liveStreamingPara , sessionID);
		}

		// After a completed server command, message 47 is sent from a new thread 200 ms later, so
		// this method returns without waiting for it.
		if ((mCMDFinish) && (mLsMessageHandler != null)) {
			new Thread() {
				@Override
				public void run() {
					SystemClock.sleep(200L);
					mLsMessageHandler.handleMessage(47, null);
				}
			}.start();
		}
		lsLogUtil.instance().i(TAG, "initLiveStream return : " + isSuccess, true);
		return isSuccess;
	}

	/**
	 *  start live stream
	 */
	public void startLiveStreaming(){
		lsLogUtil.instance().i(TAG, "startLiveStreaming", true);
		if (mMediaCaptureImpl != null) {
			mMediaCaptureImpl.startLiveStreaming();
		}
	}
	
	/**
	 *  stop live stream
	 */
	public void stopLiveStreaming(){
		lsLogUtil.instance().i(TAG, "stopLiveStreaming", true);
		if (mMediaCaptureImpl != null) {
			mMediaCaptureImpl.stopLiveStreaming();
		}
	}
	
	/**
	 *  pause video stream , but audio stream is still in the push state.
	 */
	public void pauseVideoLiveStream(){
		lsLogUtil.instance().i(TAG, "pauseVideoLiveStream", true);
		if (mMediaCaptureImpl != null) {
			mMediaCaptureImpl.pauseLiveStream();
		}
		
	}
	
	/**
	 *  resume video stream
	 */
	public void resumeVideoLiveStream(){
		lsLogUtil.instance().i(TAG, "resumeVideoLiveStream", true);
		if (mMediaCaptureImpl != null) {
			mMediaCaptureImpl.resumeLiveStream();
		}
	}
	
	/**
	 *  pause audio stream , but video stream is still in the push state.
	 */
	public void pauseAudioLiveStream(){
		lsLogUtil.instance().i(TAG, "pauseAudioLiveStream", true);
		if (mMediaCaptureImpl != null) {
			// Audio encoding switches to background mode, and pausedAudioOnly records the audio
			// pause. The streamMode choice below then reads pausedByUser for the video side.
			mMediaCaptureImpl.startBackgroundAudioEncode();
			mMediaCaptureImpl.pausedAudioOnly = true;
			// Needs liveStreamingPara, so call this after initLiveStream. In AV mode, streamMode
			// is 0 with nothing paused, 1 with only video paused, 2 with only audio paused and 3
			// with both. An AUDIO stream uses 3 and 1, as if video were always paused. VIDEO
			// streams leave streamMode unchanged.
			switch (mMediaCaptureImpl.liveStreamingPara.getStreamType()) {
				case AUDIO:
					mMediaCaptureImpl.streamMode = 3;
					break;
				case AV:
					mMediaCaptureImpl.streamMode = mMediaCaptureImpl.pausedByUser ? 3 : 2;
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 *  resume audio stream
	 */
	public void resumeAudioLiveStream(){
		lsLogUtil.instance().i(TAG, "resumeAudioLiveStream", true);
		if (mMediaCaptureImpl != null) {
			// Undoes both steps of pauseAudioLiveStream in the same order before recomputing
			// streamMode.
			mMediaCaptureImpl.resumeAudioEncode();
			mMediaCaptureImpl.pausedAudioOnly = false;
			// Mirrors pauseAudioLiveStream: gives 1 or 0 in AV mode depending on pausedByUser, and
			// 1 for an AUDIO stream.
			switch (mMediaCaptureImpl.liveStreamingPara.getStreamType()) {
				case AUDIO:
					mMediaCaptureImpl.streamMode = 1;
					break;
				case AV:
					mMediaCaptureImpl.streamMode = mMediaCaptureImpl.pausedByUser ? 1 : 0;
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * 设置视频raw数据回调接口
	 */
	public void setCaptureRawDataCB(VideoCallback videoCallback) {
		// Stored only when a VideoManager exists at call time. Otherwise the callback is dropped,
		// not kept for later.
		if ((mMediaCaptureImpl != null) && (mMediaCaptureImpl.videoManager != null)) {
			mMediaCaptureImpl.videoManager.videoCallback = videoCallback;
		}
	}	
	
	/**
	 * OpenGL线程
	 */
	public boolean postOnGLThread(Runnable action){
		// True only when a VideoManager exists and its postRunnable accepted the action; false in
		// every other case.
		boolean posted = false;
		if (mMediaCaptureImpl != null) {
			if ((mMediaCaptureImpl.videoManager != null) && (mMediaCaptureImpl.videoManager.postRunnable(action))) {
				posted = true;
			}
		}
		return posted;
	}
	
	/**
	 * 设置音频raw数据回调接口
	 */
	public void setAudioRawDataCB(lsAudioCaptureCallback audioCallback) {
		// Stored on the impl itself, so unlike the video callback it does not depend on a
		// VideoManager.
		if (mMediaCaptureImpl != null) {
			mMediaCaptureImpl.audioCallback = audioCallback;
		}
	}
	
	/**
	 *  uninitialize message handler
	 */
	public void releaseMessageHandler(){
		lsLogUtil.instance().i(TAG, "releaseMessageHandler", true);
		if (mMediaCaptureImpl != null) {
			// Clears only the impl's messageListener. mLsMessageHandler on this object still
			// receives messages 46 and 47, and the speed-calc helper keeps its own reference.
			mMediaCaptureImpl.messageListener = null;
		}
	}
	

	/**
	 *  start a certain music ; loop playback setting 
	 */
	public boolean startPlayMusic(  String path  , boolean isLoop){
		lsLogUtil.instance().i(TAG, "startPlayMusic : " + path +" loop: "+ isLoop, true);
		boolean isSuccess = false;
		if (mMediaCaptureImpl != null) {
			// A new player is created only when none exists. While one is set, this returns false
			// and leaves the current player untouched.
			if (mMediaCaptureImpl.soundPlayer == null) {
				mMediaCaptureImpl.soundPlayer = new SoundPlayer(path, isLoop);
				// The mixing callback is attached before start() so it is in place from the first
				// playback.
				mMediaCaptureImpl.soundPlayer.playbackListener = new MixAudioCallback(mMediaCaptureImpl);
				isSuccess = mMediaCaptureImpl.soundPlayer.start();
			}
		}
		return isSuccess;
	}

	/**
	 *  stop play music
	 */
	public boolean stopPlayMusic(){
		lsLogUtil.instance().i(TAG, "stopPlayMusic", true);
		boolean isSuccess = false;
		if (mMediaCaptureImpl != null) {
			// The result is whatever releaseSoundPlayer reports, or false before construction or
			// after uninit.
			isSuccess = mMediaCaptureImpl.releaseSoundPlayer();
		}
		return isSuccess;
	}
	
	/**
	 *  resume play music
	 */
	public boolean resumePlayMusic(){
		lsLogUtil.instance().i(TAG, "resumePlayMusic", true);
		boolean isSuccess = false;
		if (mMediaCaptureImpl != null) {
			SoundPlayer soundPlayer = mMediaCaptureImpl.soundPlayer;
			// Returns true whenever a SoundPlayer exists, even if it was already playing or has no
			// MediaPlayer, so true does not mean playback changed.
			if (soundPlayer != null) {
				MediaPlayer mediaPlayer = soundPlayer.player;
				if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
					soundPlayer.player.start();
				}
				isSuccess = true;
			}
		}
		return isSuccess;
	}
	
	/**
	 *  pause play music
	 */
	public boolean pausePlayMusic(){
		lsLogUtil.instance().i(TAG, "pausePlayMusic", true);
		boolean isSuccess = false;
		if (mMediaCaptureImpl != null) {
			SoundPlayer soundPlayer = mMediaCaptureImpl.soundPlayer;
			// Same rule as resumePlayMusic: true when a SoundPlayer exists, whether or not pause()
			// actually ran.
			if (soundPlayer != null) {
				MediaPlayer mediaPlayer = soundPlayer.player;
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					soundPlayer.player.pause();
				}
				isSuccess = true;
			}
		}
		return isSuccess;
	}
	
	/**
	 * 	switch to background video encode
	 */
	public void backgroundVideoEncode(){
		lsLogUtil.instance().i(TAG, "backgroundVideoEncode", true);
		if (mMediaCaptureImpl != null) {
			mMediaCaptureImpl.startBackgroundVideoEncode();
		}
	}
	
	/**
	 * resume video encode
	 */
	public void resumeVideoEncode(){
		lsLogUtil.instance().i(TAG, "resumeVideoEncode", true);
		if (mMediaCaptureImpl != null) {
			mMediaCaptureImpl.resumeVideoEncode();
		}
	}
	
	/**
	 * 	switch to background audio encode
	 */
	public void backgroundAudioEncode(){
		lsLogUtil.instance().i(TAG, "backgroundAudioEncode", true);
		if (mMediaCaptureImpl != null) {
			// pauseAudioLiveStream calls this same impl method and also sets pausedAudioOnly and
			// streamMode; this one changes neither.
			mMediaCaptureImpl.startBackgroundAudioEncode();
		}
	}
	
	/**
	 * resume audio encode
	 */
	public void resumeAudioEncode(){
		lsLogUtil.instance().i(TAG, "resumeAudioEncode", true);
		if (mMediaCaptureImpl != null) {
			// resumeAudioLiveStream calls this same method and also clears pausedAudioOnly and
			// recomputes streamMode; this one does neither.
			mMediaCaptureImpl.resumeAudioEncode();
		}
	}
	
	/**
	 *  switch camera
	 */
	public void switchCamera(){
		lsLogUtil.instance().i(TAG, "switchCamera", true);
		VideoManager videoManager;
		// Does nothing until a camera capturer exists. The switch listener is built on the current
		// VideoManager.
		if (mMediaCaptureImpl != null && (videoManager = mMediaCaptureImpl.videoManager) != null && videoManager.cameraCapturer != null) {
			lsLogUtil.instance().i("VideoManager", "switchCamera ");
			videoManager.cameraCapturer.switchCamera(new CameraSwitchListener(videoManager));
		}
	}
	
	/**
	 *  set watermark  (不建议使用)
	 */
	@Deprecated
	public void setWaterMarkPara( Bitmap watermarkBitmap, int posX , int posY){
		lsLogUtil.instance().i(TAG, "setWaterMarkPara bitmap: " + watermarkBitmap +" x: "+ posX + " y: " + posY, true);
		// The bitmap size is logged only for a non-null bitmap, but null is still passed on to
		// addWaterMark.
		if (watermarkBitmap != null) {
			lsLogUtil.instance().i(TAG,LogBuilder.start("setWaterMarkPara bitmap width:  ").append(watermarkBitmap.getWidth()).append(" height: ").append(watermarkBitmap.getHeight()).toString(), true);
		}
		if (mMediaCaptureImpl != null) {
			VideoManager videoManager;
			VideoEffect videoEffect;
			if ((videoManager = mMediaCaptureImpl.videoManager) != null && (videoEffect = videoManager.videoEffect) != null) {
				// Always anchors at leftTop; the overload below takes the anchor from the caller.
				videoEffect.addWaterMark(watermarkBitmap, VideoEffect.Rect.leftTop, posX, posY);
			}
		}
	}	
	/**
	 *  set watermark 
	 */
	public void setWaterMarkPara( Bitmap watermarkBitmap,VideoEffect.Rect rect, int posX , int posY){
		lsLogUtil.instance().i(TAG, "setWaterMarkPara bitmap: " + watermarkBitmap + " rect: " + rect + " x: "+ posX + " y: " + posY, true);
		if (watermarkBitmap != null) {
			lsLogUtil.instance().i(TAG,LogBuilder.start("setWaterMarkPara bitmap width:  ").append(watermarkBitmap.getWidth()).append(" height: ").append(watermarkBitmap.getHeight()).toString(), true);
		}
		VideoManager videoManager;
		VideoEffect videoEffect;
		if (mMediaCaptureImpl != null && (videoManager = mMediaCaptureImpl.videoManager) != null && (videoEffect = videoManager.videoEffect) != null) {
			videoEffect.addWaterMark(watermarkBitmap, rect, posX, posY);
		}
	}
	
	public void setWaterPreview (boolean isShowWater) {
		lsLogUtil.instance().i(TAG, "setWaterPreview: "+isShowWater, true);
		if (mMediaCaptureImpl != null && mMediaCaptureImpl.videoManager != null) {
			// Only flips the manager's showWaterMark flag; the watermark bitmap itself stays in
			// place.
			mMediaCaptureImpl.videoManager.showWaterMark = isShowWater;
		}
	}
	
	@Deprecated
	public void setDynamicWaterMarkPara(Bitmap[] srcBitmaps, int posX, int posY, int sec , boolean isRecycle) {
		// The log labels sec as fps, but sec is passed as its own argument next to the manager's
		// fps.
		lsLogUtil.instance().i(TAG, "setDynamicWaterMarkPara fps: " + sec + " looped: " + isRecycle + " x: " + posX + " y: " + posY);
		if (mMediaCaptureImpl != null) {
			VideoManager videoManager;
			VideoEffect videoEffect;
			if ((videoManager = mMediaCaptureImpl.videoManager) != null && (videoEffect = videoManager.videoEffect) != null) {
				// The animation uses the manager's fps as read at call time.
				videoEffect.addDynamicWaterMark(srcBitmaps, VideoEffect.Rect.leftTop, posX, posY, sec, videoManager.fps, isRecycle);
			}
		}
	}
	
	public void setDynamicWaterMarkPara(Bitmap[] srcBitmaps, VideoEffect.Rect rect, int posX, int posY, int sec , boolean isRecycle) {
		lsLogUtil.instance().i(TAG, "setDynamicWaterMarkPara fps: " + sec + " rect: "+ rect+" looped: " + isRecycle + " x: " + posX + " y: " + posY);
		VideoManager videoManager;
		VideoEffect videoEffect;
		if (mMediaCaptureImpl != null && (videoManager = mMediaCaptureImpl.videoManager) != null && (videoEffect = videoManager.videoEffect) != null) {
			// Same as the deprecated overload, except that the anchor comes from rect.
			videoEffect.addDynamicWaterMark(srcBitmaps, rect, posX, posY, sec, videoManager.fps, isRecycle);
		}
	}
	
	public void setDynamicWaterPreview (boolean isShow) {
		lsLogUtil.instance().i(TAG, "setDynamicWaterPreview: "+ isShow, true);
		if (mMediaCaptureImpl != null && mMediaCaptureImpl.videoManager != null) {
			// Only flips showDynamicWaterMark; the frames set earlier are kept.
			mMediaCaptureImpl.videoManager.showDynamicWaterMark = isShow;
		}
	}
	
	/**
	 * Set to false after the first setGraffitiPara log and never reset here, so only the first
	 * graffiti update per instance is logged.
	 */
	public boolean graffitiLogOnce = true ;	

	/**
	 * set graffiti
	 */
	public void setGraffitiPara( Bitmap watermarkBitmap, int posX , int posY){
		if(graffitiLogOnce){
			lsLogUtil.instance().i(TAG, "setGraffitiPara  bitmap: " + watermarkBitmap +" x: "+ posX + " y: " + posY, true);
			if (watermarkBitmap != null) {
				lsLogUtil.instance().i(TAG,LogBuilder.start("setGraffitiPara bitmap width:  ").append(watermarkBitmap.getWidth()).append(" height: ").append(watermarkBitmap.getHeight()).toString(), true);
			}
			graffitiLogOnce = false;
		}		
		VideoManager videoManager;
		VideoEffect videoEffect;
		if (mMediaCaptureImpl != null && (videoManager = mMediaCaptureImpl.videoManager) != null && (videoEffect = videoManager.videoEffect) != null) {
			// Every call passes its bitmap through, so frequent updates each reach addGraffiti
			// even though only the first is logged.
			videoEffect.addGraffiti(watermarkBitmap, posX, posY);
		}
	}
	
	public void setGraffitiPreview (boolean isShowGraffiti) {
		lsLogUtil.instance().i(TAG, "setGraffitiPreview: "+isShowGraffiti, true);
		if (mMediaCaptureImpl != null && mMediaCaptureImpl.videoManager != null) {
			mMediaCaptureImpl.videoManager.showGraffiti = isShowGraffiti;
		}
	}
	
	/**
	 *  set camera zoom
	 */
	public void setCameraZoomPara(int factor){
		VideoManager videoManager;
		CameraVideoCapturer capturer;
		// The factor goes to the capturer unchecked; getCameraMaxZoomValue gives the upper bound.
		if (mMediaCaptureImpl != null && (videoManager = mMediaCaptureImpl.videoManager) != null && (capturer = videoManager.cameraCapturer) != null) {
			capturer.setZoom(factor);
		}
	}
	
	/**
	 *  get camera zoom
	 */
	public int getCameraZoomValue(){
		// Returns 0 both when there is no capturer and for a real zoom of 0, so callers cannot
		// tell these apart.
		int zoomValue = 0;
		VideoManager videoManager;
		CameraVideoCapturer capturer;
		if (mMediaCaptureImpl != null && (videoManager = mMediaCaptureImpl.videoManager) != null && (capturer = videoManager.cameraCapturer) != null) {
			zoomValue = capturer.getCurrentZoom();
		}
		return zoomValue;
	}
	
	/**
	 *  get camera max zoom 
	 */
	public int getCameraMaxZoomValue(){
		// Also 0 without a capturer, so a maximum of 0 may mean no camera rather than no zoom
		// support.
		int maxZoomValue = 0;
		VideoManager videoManager;
		CameraVideoCapturer capturer;
		if (mMediaCaptureImpl != null && (videoManager = mMediaCaptureImpl.videoManager) != null && (capturer = videoManager.cameraCapturer) != null) {
			maxZoomValue = capturer.getMaxZoom();
		}
		return maxZoomValue;
	}
	
	/**
	 *  set camera flash
	 */
	public void setCameraFlashPara(boolean isFlashOn){
		lsLogUtil.instance().i(TAG, "setCameraFlashPara: "+isFlashOn, true);
		VideoManager videoManager;
		CameraVideoCapturer capturer;
		int result;
		// setFlash runs only when the impl, manager and capturer all exist. A result of 0 ends the
		// call with no log.
		if (mMediaCaptureImpl != null && (videoManager = mMediaCaptureImpl.videoManager) != null && (capturer = videoManager.cameraCapturer) != null
				&& (result = capturer.setFlash(isFlashOn)) != 0) {
			lsLogUtil.instance().e("VideoManager", "setFlash failed: " + result);
			// Result 2 also sends CAMERA_NOT_SUPPORT_FLASH through the video manager's owner. Other
			// non-zero results are only logged.
			if (result == 2) {
				videoManager.owner.sendHandlerMessage(MediaCaptureImpl.CAMERA_NOT_SUPPORT_FLASH, "Camera Not Support Flash");
			}
		}
	}
	
	/**
	 *  set video ev
	 */
	public void setExposureCompensation(int factor){
		VideoManager videoManager;
		CameraVideoCapturer capturer;
		if (mMediaCaptureImpl != null && (videoManager = mMediaCaptureImpl.videoManager) != null && (capturer = videoManager.cameraCapturer) != null) {
			// The factor is passed unchecked; the min and max getters below give the range.
			capturer.setExposureCompensation(factor);
		}
	}
	
	/**
	 **  get video ev
	 */
	public int getExposureCompensation() {
		// Returns 0 without a capturer, which is also an ordinary compensation value.
		int exposureCompensation = 0;
		VideoManager videoManager;
		CameraVideoCapturer capturer;
		if (mMediaCaptureImpl != null && (videoManager = mMediaCaptureImpl.videoManager) != null && (capturer = videoManager.cameraCapturer) != null) {
			exposureCompensation = capturer.getExposureCompensation();
		}
		return exposureCompensation;
	}
	
	/**
	 *  get the maximum of video ev
	 */
	public int getMaxExposureCompensation() {
		int maxExposureCompensation = 0;
		VideoManager videoManager;
		CameraVideoCapturer capturer;
		if (mMediaCaptureImpl != null && (videoManager = mMediaCaptureImpl.videoManager) != null && (capturer = videoManager.cameraCapturer) != null) {
			maxExposureCompensation = capturer.getMaxExposureCompensation();
		}
		return maxExposureCompensation;
	}
	
	/**
	 *  get the minimum of video ev
	 */
	public int getMinExposureCompensation() {
		// Without a capturer, both the min and max getters return 0, giving an empty range.
		int minExposureCompensation = 0;
		VideoManager videoManager;
		CameraVideoCapturer capturer;
		if (mMediaCaptureImpl != null && (videoManager = mMediaCaptureImpl.videoManager) != null && (capturer = videoManager.cameraCapturer) != null) {
			minExposureCompensation = capturer.getMinExposureCompensation();
		}
		return minExposureCompensation;
	}
	
	/**
	 *  video mirror
	 */
	public void setVideoMirror(boolean isVideoMirror){
		lsLogUtil.instance().i(TAG, "setVideoMirror: "+isVideoMirror, true);
		if (mMediaCaptureImpl != null && mMediaCaptureImpl.videoManager != null) {
			// Sets only videoMirror; setPreviewMirror sets the separate previewMirror flag.
			mMediaCaptureImpl.videoManager.videoMirror = isVideoMirror;
		}
	}
	
	 // preview mirror
	public void setPreviewMirror(boolean isPreviewMirror){
		lsLogUtil.instance().i(TAG, "setPreviewMirror: "+isPreviewMirror, true);
		if (mMediaCaptureImpl != null && mMediaCaptureImpl.videoManager != null) {
			mMediaCaptureImpl.videoManager.previewMirror = isPreviewMirror;
		}
	}
	
	/** 
	 *  enable screen shot 
	 */
	public void enableScreenShot(){
		lsLogUtil.instance().i(TAG, "enableScreenShot", true);
		VideoManager videoManager;
		// Only ever turns the flag on. Nothing here turns it off, and a repeat call leaves it
		// true.
		if (mMediaCaptureImpl != null && (videoManager = mMediaCaptureImpl.videoManager) != null && !videoManager.screenShotEnabled) {
			videoManager.screenShotEnabled = true;
		}
	}
	
	/** 
	 * video scale  
	 */
	public void setSizeRatio(boolean fixedRatio){
		lsLogUtil.instance().i(TAG, "setSizeRatio: "+fixedRatio, true);
		if (mMediaCaptureImpl != null) {
			// Stored on the impl even when there is no VideoManager.
			mMediaCaptureImpl.fixedRatio = fixedRatio;
		}
	}
	
	/** 
	 *  set camera focus
	 */
	public void setCameraFocus(){
		lsLogUtil.instance().i(TAG, "setCameraFocus", true);
		VideoManager videoManager;
		CameraVideoCapturer capturer;
		if (mMediaCaptureImpl != null && (videoManager = mMediaCaptureImpl.videoManager) != null && (capturer = videoManager.cameraCapturer) != null) {
			capturer.setFocus();
		}
	}
	
	/** 
	 *  auto focus or not
	 */
	public void setCameraAutoFocus(boolean isAuto){
		lsLogUtil.instance().i(TAG, "setCameraAutoFocus: "+isAuto, true);
		VideoManager videoManager;
		CameraVideoCapturer capturer;
		if (mMediaCaptureImpl != null && (videoManager = mMediaCaptureImpl.videoManager) != null && (capturer = videoManager.cameraCapturer) != null) {
			capturer.setAutoFocus(isAuto);
		}
	}
	
	/** 
	 *  set filter
	 */
	public void setFilterType(VideoEffect.FilterType filterType){
		lsLogUtil.instance().i(TAG, "setFilterType: "+filterType, true);
		if (mMediaCaptureImpl != null && mMediaCaptureImpl.videoManager != null) {
			mMediaCaptureImpl.videoManager.setFilterType(filterType);
		}
	}

	/** 
	 *  set filter strength
	 */
	public void setFilterStrength(float strength){
		// Strength and beauty level go to the manager unchecked and, unlike most setters here, are
		// not logged.
		if (mMediaCaptureImpl != null && mMediaCaptureImpl.videoManager != null) {
			mMediaCaptureImpl.videoManager.setFilterStrength(strength);
		}
	}

	/** 
	 *  set beauty level
	 */
	public void setBeautyLevel(int level){
		if (mMediaCaptureImpl != null && mMediaCaptureImpl.videoManager != null) {
			mMediaCaptureImpl.videoManager.setBeautyLevel(level);
		}
	}
	
	/** 
	 *  change video quality param
	 */
	public void changeCaptureFormat(VideoQuality videoQuality,boolean scale_16x9){
		lsLogUtil.instance().i(TAG, "changeCaptureFormat: "+videoQuality + "  scale_16x9: " + scale_16x9 , true);
		// Requires a VideoManager, while changeCaptureFormatEx only needs the impl. The preset
		// result is stored on impl.videoPara before the preview change.
		if (mMediaCaptureImpl != null && mMediaCaptureImpl.videoManager != null) {
			mMediaCaptureImpl.videoPara = PreviewParamFactory.create(videoQuality, scale_16x9);
			mMediaCaptureImpl.changeVideoPreview(mMediaCaptureImpl.videoPara);
		}
	}
	
	/** 
	 *  change video quality param
	 */
	public void changeCaptureFormatEx(VideoPara videoPara){
		lsLogUtil.instance().i(TAG, "changeCaptureFormatEx: "+videoPara, true);
		if (mMediaCaptureImpl != null) {
			// Passes the caller's para straight to changeVideoPreview without assigning
			// impl.videoPara here.
			mMediaCaptureImpl.changeVideoPreview(videoPara);
		}
	}
	
	/** 
	 * 	screen rotate 
	 */
	public void onConfigurationChanged(){
		lsLogUtil.instance().i(TAG, "onConfigurationChanged", true);
		VideoManager videoManager;
		if (mMediaCaptureImpl != null && (videoManager = mMediaCaptureImpl.videoManager) != null) {
			// The camera is updated first, then the view is resized to the stored size. The resize
			// is skipped while either stored dimension is 0.
			if (videoManager.cameraCapturer != null) {
				videoManager.cameraCapturer.onConfigurationChanged();
			}
			if (videoManager.videoView != null && videoManager.viewWidth != 0 && videoManager.viewHeight != 0) {
				videoManager.videoView.setSize(videoManager.viewWidth, videoManager.viewHeight);
			}
		}
	}
	
	/** 
	 *  start record
	 */
	public void startRecord( String recordPath){
		lsLogUtil.instance().i(TAG, "startRecord: "+recordPath, true);
		if (mMediaCaptureImpl != null) {
			LiveStreamingPara para = mMediaCaptureImpl.liveStreamingPara;
			// Checks run in order: no liveStreamingPara, autoRecord on, RTMP-only format, muxer
			// already present. The first three log a warning and the last does nothing. For
			// example, MP4 with autoRecord false and an AV stream creates the muxer and starts
			// both write threads.
			if (para == null) {
				lsLogUtil.instance().w("lsMediaCaptureImpl", "startRecord failed because not startLiveStreaming");
			} else if (para.isAutoRecord()) {
				lsLogUtil.instance().w("lsMediaCaptureImpl", "startRecord failed because is AutoRecord");
			} else if (mMediaCaptureImpl.liveStreamingPara.getFormatType() == FormatType.RTMP) {
				lsLogUtil.instance().w("lsMediaCaptureImpl", "startRecord failed because is AutoRecord is RTMP");
			} else if (mMediaCaptureImpl.muxer == null) {
				mMediaCaptureImpl.muxer = new MediaMuxerCore();
				// recordPath is set before initMuxer runs, and the muxer is given to native code
				// before any write thread starts.
				mMediaCaptureImpl.recordPath = recordPath;
				mMediaCaptureImpl.initMuxer();
				lsMediaNative.SetMuxer(mMediaCaptureImpl.muxer);
				switch (mMediaCaptureImpl.liveStreamingPara.getStreamType()) {
					case AUDIO:
						mMediaCaptureImpl.startAudioWriteThread();
						break;
					case VIDEO:
						mMediaCaptureImpl.startVideoWriteThread();
						break;
					case AV:
						mMediaCaptureImpl.startAudioWriteThread();
						mMediaCaptureImpl.startVideoWriteThread();
						break;
					default:
						break;
				}
			}
		}
	}
	
	/** 
	 *  stop record
	 */
	public void stopRecord(){
		lsLogUtil.instance().i(TAG, "stopRecord", true);
		if (mMediaCaptureImpl != null) {
			LiveStreamingPara para = mMediaCaptureImpl.liveStreamingPara;
			// Same guards as startRecord, except that it proceeds only when a muxer exists.
			if (para == null) {
				lsLogUtil.instance().w("lsMediaCaptureImpl", "stopRecord failed because not startLiveStreaming");
			} else if (para.isAutoRecord()) {
				lsLogUtil.instance().w("lsMediaCaptureImpl", "stopRecord failed because is AutoRecord");
			} else if (mMediaCaptureImpl.liveStreamingPara.getFormatType() == FormatType.RTMP) {
				lsLogUtil.instance().w("lsMediaCaptureImpl", "stopRecord failed because is AutoRecord is RTMP");
			} else if (mMediaCaptureImpl.muxer != null) {
				// Both write threads are stopped first whatever the stream type, then both muxers.
				// The muxer is released and the path cleared last.
				mMediaCaptureImpl.stopAudioWriteThread();
				mMediaCaptureImpl.stopVideoWriteThread();
				mMediaCaptureImpl.stopAudioMuxer();
				mMediaCaptureImpl.stopVideoMuxer();
				mMediaCaptureImpl.releaseMuxer();
				mMediaCaptureImpl.recordPath = null;
			}
		}
	}
	
	/** 
	 *  update custom statistics
	 */
	public void updateCustomStatistics(JSONObject jsonObject){
		lsLogUtil.instance().i(TAG, "updateCutomStatistics: "+jsonObject, true);
		if(mMediaCaptureImpl != null){
			// Replaces any earlier object rather than merging with it.
			mMediaCaptureImpl.extraJson = jsonObject;
		}
	}
	
	/** 
	 *  obtain sync timestamp 
	 */
	public long currentSyncTimestamp(){
		long timestamp = 0 ;
		if(mMediaCaptureImpl != null){
			// Returns 0 before construction or after uninit, which looks the same as a zero
			// timestamp.
			timestamp = mMediaCaptureImpl.getCurrentTimeStamp() ;	
		}
		return timestamp ;
	}
	
	/** 
	 *  get timestamp when live stream  ; it's not sync time 
	 */
	public long currentStreamTimestamp(){
		long timestamp = 0 ;
		if(mMediaCaptureImpl != null){
			// Reads the impl's last stream timestamp, whereas currentSyncTimestamp asks for the
			// current one.
			timestamp = mMediaCaptureImpl.getLastTimeStamp() ;	
		}
		return timestamp ;
	}
	
	/** 
	 *  send custom SEI data 
	 */
	public int sendCustomData(CustomData customData){
		int result = 0 ;
		lsLogUtil.instance().i(TAG, "sendCustomData: "+customData, true);
		if(mMediaCaptureImpl != null){
			// Returns addCustomData's result. Before construction or after uninit, it returns 0
			// without sending anything.
			result = mMediaCaptureImpl.addCustomData( customData) ;
		}
		return result ;
	}
	
	/** 
	 *  get render fsp
	 */
	public float getRenderFps(){
		float renderFps = 0;
		VideoManager videoManager;
		// Needs the impl, manager and view; returns 0 otherwise.
		if (mMediaCaptureImpl  != null && (videoManager = mMediaCaptureImpl.videoManager) != null && videoManager.videoView != null) {
			renderFps = videoManager.videoView.getRenderFps();
		}
		return renderFps;
	}

	/** 
	 *  get camera fps
	 */
	public float getCameraFps() {
		float cameraFps = 0;
		if (mMediaCaptureImpl  != null && mMediaCaptureImpl.videoManager != null) {
			cameraFps = mMediaCaptureImpl.videoManager.getCameraFps();
		}
		return cameraFps;
	}

	/** 
	 *  get decimated fps
	 */
	public float getDecimatedFps() {
		float decimatedFps = 0;
		VideoManager videoManager;
		// Returns 0 until the manager has a decimator.
		if (mMediaCaptureImpl  != null && (videoManager = mMediaCaptureImpl.videoManager) != null && videoManager.decimator != null) {
			decimatedFps = videoManager.decimator.getDecimatedFrameRate();
		}		
		return decimatedFps;
	}

	/** 
	 *  get camera resolution
	 */
	public int getCameraWidth() {
		int cameraWidth = 0;
		if (mMediaCaptureImpl  != null && mMediaCaptureImpl.videoManager != null) {
			// Plain field read; 0 while there is no manager or while the manager's field still
			// holds its default.
			cameraWidth = mMediaCaptureImpl.videoManager.cameraWidth;
		}
		return cameraWidth;
	}

	
	/** 
	 *  get camera resolution
	 */
	public int getCameraHeight() {
		int cameraHeight = 0;
		if (mMediaCaptureImpl  != null && mMediaCaptureImpl.videoManager != null) {
			cameraHeight = mMediaCaptureImpl.videoManager.cameraHeight;
		}
		return cameraHeight;
	}
	
}

/*
 * Runs one capture-and-push session: camera preview through a VideoManager, native output setup
 * through lsMediaNative, audio and video encode, send and MP4-write worker threads, and timers for
 * per-second statistics and ten-second heartbeats. Workers, camera callbacks and timers report
 * through sendHandlerMessage to CallbackHandler on a background HandlerThread, which maps internal
 * codes to the numbers given to messageListener. Callers go startPreviewWithPara,
 * initLiveStreaming, then startLiveStreaming, which waits on cameraLock until a camera callback
 * settles cameraState. Stopping runs on its own thread; FinishCheckTask then posts
 * STOP_LIVESTREAMING_FINISHED, handled once to run releaseMedia and again, after mediaReleased is
 * set, to notify and tear down.
 */
package app.livestream;

import app.common.LogBuilder;
import app.livestream.params.CdnParam;
import app.livestream.params.PreviewParamFactory;
import app.livestream.report.location.LocationReporter;
import app.livestream.video.VideoManager;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.netease.LSMediaCapture.Proxy.GslbOutParam;
import com.netease.LSMediaCapture.Statistics;
import com.netease.LSMediaCapture.dc.sdk.model.NIMCoordinateType;
import com.netease.LSMediaCapture.dc.sdk.model.NIMLocation;
import com.netease.LSMediaCapture.dc.sdk.model.NIMLocationType;
import com.netease.LSMediaCapture.lsAudioCaptureCallback;
import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.lsMediaCapture;
import com.netease.LSMediaCapture.lsMediaCapture.CustomData;
import com.netease.LSMediaCapture.lsMediaCapture.FormatType;
import com.netease.LSMediaCapture.lsMediaCapture.LiveStreamingPara;
import com.netease.LSMediaCapture.lsMediaCapture.SourceType;
import com.netease.LSMediaCapture.lsMediaCapture.StreamType;
import com.netease.LSMediaCapture.lsMediaCapture.VideoPara;
import com.netease.LSMediaCapture.lsMediaCapture.VideoQuality;
import com.netease.LSMediaCapture.lsMediaNative;
import com.netease.LSMediaCapture.lsMessageHandler;
import com.netease.LSMediaCapture.muxer.MediaMuxerCore;
import com.netease.LSMediaCapture.util.sys.AndroidDeviceUtil;
import com.netease.LSMediaCapture.util.sys.SystemInfoHelper;
import com.netease.vcloud.video.render.NeteaseView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the control and callback interfaces so that worker threads, the packager and the
 * VideoManager can call back into one object. Almost all state is public and read from several
 * threads: the caller's thread, the stop and release threads, Timer threads and the callback
 * thread.
 */
public class MediaCaptureImpl implements StreamControl, EncodeControl, PacketSendControl, CaptureCallback,
	PreviewCallback, RecorderControl, CameraCallback, WriteControl
{

	/**
	 * Tag passed to every lsLogUtil call in this class.
	 */
	private static final String lsMediaCaptureImpl = "lsMediaCaptureImpl";

	/**
	 * Internal message codes used as Message.what between sendHandlerMessage and CallbackHandler.
	 * They are not the numbers the listener sees: CallbackHandler translates each one, so
	 * INITLIVESTREAMING_VIDEO_ERROR (5) reaches messageListener as 1 and CAMERA_ERROR (40) as 7.
	 */
	protected static final int INITLIVESTREAMING_VIDEO_ERROR = 5;

	protected static final int INITLIVESTREAMING_AUDIO_ERROR = 6;

	protected static final int STARTLIVESTREAMING_ERROR = 7;

	protected static final int STOP_LIVESTREAMING_FINISHED = 3;

	protected static final int STOPLIVESTREAMING_ERROR = 8;

	protected static final int AUDIOPROCESS_ERROR = 9;

	protected static final int VIDEOPROCESS_ERROR = 10;

	protected static final int RTMP_URL_ERROR = 11;

	protected static final int QOS_STOP_LIVESTREAMING = 12;

	private static final int WATER_HW_ERROR = 17; // 水印失败

	protected static final int WATER_MARK_ERROR = 18; // 水印大于视频大小

	protected static final int WATER_PARA_ERROR = 19; // 水印参数不合法

	private static final int PREVIEW_NOT_SUPPORT = 20; // 摄像头不支持预览size

	/**
	 * Posted by onOpenCameraSuccess after cameraState becomes 2; CallbackHandler forwards it to
	 * the listener as 23.
	 */
	private static final int VIDEO_PREVIEW_FINISHED = 14; // 视频预览完成(也就是
	// camera 打开成功)

	static final int LIVESTREAMING_FINISHED = 21; // 开始推流完成

	static final int SEND_STATICS_LOG_FINISHED = 22;

	static final int SEND_STATICS_LOG_FAILED = 23;

	// audio
	private static final int AUDIO_SAMPLERATE_NOT_SUPPORT = 24;

	private static final int AUDIO_PARAMETER_ERROR = 25;

	private static final int AUDIO_NEW_INSTANCE_FAILED = 26;

	private static final int AUDIO_START_RECORD_FAILED = 27;

	private static final int STOP_VIDEO_RECORD_FINISHED = 29;

	private static final int STOP_AUDIO_RECORD_FINISHED = 31;

	protected static final int SERVER_COMMAND_STOP_LIVESTREAMING = 33;

	protected static final int PREVIEW_SIZE_ERROR = 34;

	private static final int GET_COOKIE_ERROR = 16;

	private static final int INITLIVESTREAMING_OUTFILE_ERROR = 4;

	public static final int CAMERA_NOT_SUPPORT_FLASH = 36;

	protected static final int LOCATION_ERROR = 35;

	/**
	 * Posted once a second by StatsTask with the shared Statistics object; the listener receives
	 * it as 35.
	 */
	private static final int STATISTICS_UPDATE = 37; // 每秒统计数据

	private static final int BAD_NETWORK = 38;

	private static final int GET_SCREEN_SHOT_FINISHED = 39;

	protected static final int SET_CAMERA_ID_ERROR = 42;

	private static final int CAMERA_ERROR = 40;

	protected static final int AUDIO_NO_PREMISSION = 41; // 录音权限提示

	static final int CHANGE_CAMERA_FINISHED = 15;

	private static final int GRAFFITI_PARA_ERROR = 43;

	static final int MIX_AUDIO_FINISHED = 44;

	private static final int RTMP_URL_NOT_ADVALID = 13;

	private static final int URL_FORMAT_ERROR = 45;

	protected static final int RTMP_URL_IS_EMPTY = 46;

	/**
	 * Starts at 2, is replaced by the CdnParam value in initLiveStreaming and is forced to 0 by
	 * startVideoEncodeStream when QoS is off, before it goes into StreamPackager.init.
	 */
	public int qosLevel = 2;
	/**
	 * Copied from LiveStreamingPara in initLiveStreaming and passed to StreamPackager.init
	 * together with qosLevel.
	 */
	public int qosEncodeMode = 1;
	public boolean useSecureUrl = false;
	/**
	 * Set from the GSLB result; initLiveStreamingCore may append "&noJitter=true" before handing
	 * it to InitOutMedia. The stop thread passes it to LogUploader.
	 */
	public String pushUrl;

	/**
	 * Result of InitOutMedia; an empty value makes initLiveStreamingCore fail. It is also given to
	 * StatsReporter when that reporter is first created.
	 */
	public String outputAddress;

	// 下面是流程控制相关状态
	public SourceType sourceType = SourceType.SDK;
	/**
	 * 是否是自定义音视频源，默认是false。
	 */
	public boolean customSourceMode = false;
	/**
	 * sdk是否托管底层库。
	 */
	public boolean sdkManaged = false;
	// capture status flags
	public boolean audioEncodePaused = false;
	/**
	 * FinishCheckTask keeps sleeping in 100 ms steps while any of these flags that apply to the
	 * current format type is true, so shutdown completes only after they are all cleared.
	 */
	public boolean audioWritePaused = false;
	public boolean videoWritePaused = false;
	public boolean videoEncodePaused = false;
	public boolean videoSendPaused = false;
	public boolean audioSendPaused = false;
	public boolean audioMuxPaused = false;
	public boolean videoMuxPaused = false;
	// end of capture status flags
	public volatile boolean videoSendBusy = false; // 是否正在发送视频

	/**
	 * Receives the translated codes from CallbackHandler. Set to null at the end of the sdkManaged
	 * teardown, after which no further codes are delivered.
	 */
	public lsMessageHandler messageListener;
	/**
	 * Owns the looper for CallbackHandler, so listener callbacks run on this background thread
	 * rather than on the caller's thread.
	 */
	public HandlerThread callbackThread;
	// 两个flag，判断底层是否释放完成，创建该标记标记底层调用。
	public boolean videoReleased = false;
	/**
	 * Set together with videoReleased by CallbackHandler; releaseMedia starts native release only
	 * when both are true.
	 */
	public boolean audioReleased = false;
	/**
	 * Set by the releaseMedia thread after UnInitOutMedia returns. It selects the branch of
	 * STOP_LIVESTREAMING_FINISHED: false means release still has to run, true means release has
	 * finished.
	 */
	public volatile boolean mediaReleased = false;
	/** 是否正在停止推流 */
	public volatile boolean stopping = false;

	/**
	 * Set when startAudioLiveStream creates the recorder; cleared when stopAudioLiveStream removes
	 * it or when handleAudioError gets -1. HeartbeatTask sends only while this or videoStarted is
	 * true.
	 */
	public boolean audioStarted = false;

	/**
	 * Set at the start of startVideoEncodeStream and cleared by stopVideoLiveStream or video error
	 * -5. It enables queuing in addCustomData, the 3 s limit in changeVideoPreview and
	 * startBackgroundVideoEncode.
	 */
	public boolean videoStarted = false;

	public AudioRecorder audioRecorder;

	public SoundPlayer soundPlayer;

	public MediaMuxerCore muxer;

	public JSONObject extraJson; // 拓展数据
	public AudioEncodeThread audioEncodeThread;

	public VideoEncodeThread videoEncodeThread;
	/**
	 * Created in initLiveStreamingCore and set to null by the stop thread, so the next init builds
	 * a fresh reporter and history arrays.
	 */
	public StatsReporter statsReporter; // 统计数据上报
	public HeartbeatSender heartbeatSender; // 心跳上报
	
	public LogUploader logUploader; // 日志上报
	public VideoSendThread videoSendThread;
	public AudioSendThread audioSendThread;
	public VideoWriteThread videoWriteThread;
	public AudioWriteThread audioWriteThread;

	/**
	 * Cleared when fillStatistics reports a bad network and set again by the next good second;
	 * HeartbeatTask skips sending while it is false.
	 */
	public boolean networkGood = true;

	/**
	 * When true as the final STOP_LIVESTREAMING_FINISHED arrives, CallbackHandler re-initializes
	 * and restarts streaming instead of tearing down, and then clears it.
	 */
	public boolean audioOnly = false;// 是否是纯音频模式
	/**
	 * Set by pauseLiveStream. While true, fillStatistics does not treat zero video encode rates as
	 * a bad network.
	 */
	public boolean pausedByUser = false;
	/**
	 * Read by pause and resume to choose streamMode and by fillStatistics to skip the zero-rate
	 * checks.
	 */
	public boolean pausedAudioOnly = false;
	/**
	 * Set only by initLiveStreamingCore; startLiveStreaming refuses to start while it is false.
	 */
	public boolean initSucceeded = false;
	/**
	 * Cleared by stopVideoLiveStream. In AV mode onAudioStartFinished posts LIVESTREAMING_FINISHED
	 * only while it is true.
	 */
	public volatile boolean liveReady = false;
	/**
	 * Set by onAudioStartFinished and cleared by stopAudioLiveStream.
	 */
	public volatile boolean startFinished = false;
	public VideoManager videoManager;
	public AndroidDeviceUtil deviceUtil;

	/**
	 * Allocated with 23 slots in startLiveStreaming and filled by GetStaticsData; fillStatistics
	 * copies slots 0 to 21 into Statistics and StatsTask copies some of them into the history
	 * arrays.
	 */
	public int[] statsValues;
	/**
	 * Each history array has 60 slots, one per StatsTask run, indexed by statsIndex. When all 60
	 * are filled they are sent in one report and overwritten from slot 0.
	 */
	public long[] statTimestamps;
	public int[] encodeFpsHistory;
	public int[] encodeBitrateHistory;
	public int[] setFpsHistory;
	public int[] setBitrateHistory;
	public int[] audioBitrateHistory;
	public int[] videoSendBitrateHistory;
	public int[] audioSendBitrateHistory;
	public int[] totalSendBitrateHistory;
	public long[] inputFpsHistory;
	public int[] videoPreProcessTimeHistory;
	public int[] videoEncodeTimeHistory;
	public int[] videoMuxSendTimeHistory;
	public int[] audioPreProcessTimeHistory;
	public int[] audioEncodeTimeHistory;
	public int[] audioMuxSendTimeHistory;
	public int[] writeFrameTimeHistory;
	public int[] networkLevelHistory;
	public int[] streamModeHistory;
	// 0 audio/video streaming
	// 1 video streaming
	// 2 audio streaming
	// 3 idle
	public int streamMode;
	/**
	 * Despite the name, StatsTask stores statsValues[21] here, the same value fillStatistics puts
	 * into Statistics.castate, not the cameraState field.
	 */
	public int[] cameraStateHistory;
	public String[] encodeResolutionHistory;
	public String[] setResolutionHistory;
	public String[] memoryInfoHistory;
	public String[] cpuInfoHistory;
	/**
	 * Runs StatsTask every second; replaced on each startLiveStreaming after stopStatsTask cancels
	 * the previous one.
	 */
	public Timer statsTimer;
	public TimerTask statsTask;

	public Timer heartbeatTimer;
	public TimerTask heartbeatTask;

	/**
	 * Consecutive bad seconds since the last BAD_NETWORK report or good second; fillStatistics
	 * acts when it reaches 10.
	 */
	public int badNetworkCount = 0;
	public Statistics statistics = null;
	/**
	 * Next history slot to write, 0 to 59; reset to 0 by startLiveStreaming and after every
	 * upload.
	 */
	public int statsIndex;
	/**
	 * Current video parameters. The preview methods may swap in the SUPER_HIGH preset when the
	 * camera cannot reach the requested size, and the muxer, packager and encode thread read their
	 * sizes, rates and bitrate from it.
	 */
	public VideoPara videoPara;
	/**
	 * Created by startVideoEncodeStream and shared with VideoManager; pause and resume toggle its
	 * paused flag, and stopVideoLiveStream stops it and sets the field to null.
	 */
	public StreamPackager videoPackager;
	/**
	 * Reset by initLiveStreamingCore and set by the RTMP_URL_ERROR handler, so that error reaches
	 * the listener at most once per init.
	 */
	public boolean urlErrorReported = false; // 是否处理过rtmp流创建失败
	/**
	 * Read and written under cameraLock; startLiveStreaming waits on that lock while the value is
	 * 1.
	 */
	public volatile int cameraState = 0; // 当前Camera状态，0表示默认未打开，1表示正在打开但是尚未打开。2表示打开成功。3表示打开失败。
	public final Object cameraLock = new Object(); // camera打开状态锁对象。
	public GslbOutParam.SourceType cdnSourceType;
	/**
	 * Taken from backupCdnUsed in the GSLB result and passed to every sendHeartbeat call.
	 */
	public boolean needHeartbeat;
	public Context context;
	public lsAudioCaptureCallback audioCallback;
	public LiveStreamingPara liveStreamingPara;
	/**
	 * Output path for MP4 recording; set in initLiveStreaming only when a muxer is created, and
	 * used by initMuxer.
	 */
	public String recordPath;
	/**
	 * Fetched from the device once, when null, and reused by later inits for the location report.
	 */
	public Location location;
	public SystemInfoHelper systemInfoHelper; // 系统信息准备，cpu内存
	/**
	 * Copied into each new VideoManager and then into the capturer's supported-size ratio setting.
	 */
	public boolean fixedRatio = true;
	/**
	 * Pending custom data, limited to 5 entries by addCustomData and drained by flushCustomData;
	 * guarded by customDataLock.
	 */
	public List<CustomData> customDataList;
	public final Object customDataLock = new Object(); // 自定义数据锁对象
	/**
	 * Area of the largest camera preview size, 0 until queryCameraMaxSize succeeds; non-zero
	 * values are kept and not queried again.
	 */
	public int cameraMaxWidth, cameraMaxHeight; // 手机支持的视频最大宽高
	public int noSendCount = 0; // 记录连续无数据发送的次数，达到30次则上报RTMP URL错误
	/**
	 * Each instance has its own, on its own callback thread. Teardown sets it to null, after which
	 * sendHandlerMessage drops messages.
	 */
	public CallbackHandler handler; // 回调消息处理
	public boolean mirrored = false;

	/**
	 * Wall-clock time in ms of the last completed changeVideoPreview; a new change within 3000 ms
	 * while video is streaming is ignored.
	 */
	public long lastPreviewChangeTime = 0;
	public int videoSourceMode;
	public boolean uninitNow;
	public boolean customVideoStarted;

	/**
	 * The callback thread is started before its looper is requested, because
	 * HandlerThread.getLooper waits for a started thread to prepare one; handler therefore exists
	 * before InitThread starts and before anything can post messages.
	 */
	public MediaCaptureImpl(lsMessageHandler listener, Context context){

		messageListener = listener;
		this.context = context;
		deviceUtil = new AndroidDeviceUtil(context);
		callbackThread = new HandlerThread("Native_callback_thread",
			Process.THREAD_PRIORITY_BACKGROUND);
		callbackThread.start();
		handler = new CallbackHandler(callbackThread.getLooper());
		new InitThread(this).start();
		systemInfoHelper = new SystemInfoHelper();
		customDataList = new ArrayList<CustomData>();
	}

	/**
	 * 添加自定义文本数据
	 *
	 * @param customData
	 * @return 0  表示添加CustomData成功
	 * 1  表示CustomData非法
	 * 2  表示CustomData异步处理任务过多，不允许再添加
	 */
	public int addCustomData(final CustomData customData) {
		// Returns 1 for a null item, null content, content over 1600 characters or a total count
		// of 0 or less. While video is streaming a valid item is queued unless 5 are already
		// pending, in which case it returns 2.
		int result = 0;
		if (customData == null || customData.getContent() == null || customData.getContent().length() > 1600 || customData.getTotalNum() <= 0) {
			result = 1;
		} else if (videoStarted) {
			synchronized (customDataLock) {
				if (customDataList.size() < 5) {
					// The timestamp is taken from the native clock once, at enqueue time, so every
					// repeat send of this item carries the same "u" value.
					customData.timestamp = getCurrentTimeStamp();
					customDataList.add(customData);
					return result;
				}
			}
			lsLogUtil.instance().w(lsMediaCaptureImpl, "CustomDataList size >=5, so cancel this request");
			result = 2;
		}
		return result;
	}

	/**
	 * Called repeatedly; on each call, items with sends left are appended when their interval is 0
	 * or index is a multiple of the interval, and index grows by one per call. Example, assuming
	 * index starts at 0, interval 3 and total 2: the first call sends it (total 1), the next two
	 * skip it, the fourth sends it (total 0) and the fifth removes it.
	 */
	public void flushCustomData() {
		//flush CustomDataList
		if (!customDataList.isEmpty()) {
			synchronized (customDataLock) {
				Iterator<CustomData> iterator = customDataList.iterator();
				JSONArray customDataArray = new JSONArray();
				while (iterator.hasNext()) {
					CustomData customData = iterator.next();
					if (customData.getTotalNum() > 0) {
						if (customData.getInterval() == 0 || customData.index % customData.getInterval() == 0) {
							appendCustomData(customData, customDataArray);
						}
						customData.index++;
					} else {
						// Exhausted items are removed on the pass after their last send, so until
						// then they still count toward the limit of 5 in addCustomData.
						iterator.remove();
					}
				}
				// The native call is made only when at least one item was due; all due items go
				// out as one JSON array string.
				if (customDataArray.length() > 0) {
					lsMediaNative.sendCustomData(customDataArray.toString());
				}
			}
		}
	}

	/**
	 * 按视频质量开启视频预览
	 *
	 * @param videoView 要显示的view
	 * @param frontCamera
	 * @param isHardwareEncoder
	 * @param videoQuality 视频质量
	 * @param scale16x9
	 */
	public void startPreviewByQuality(NeteaseView videoView,
					  boolean frontCamera, boolean isHardwareEncoder, VideoQuality videoQuality,
					  boolean scale16x9) {
		// The preset chosen from quality and aspect ratio becomes videoPara before the generic
		// preview path runs.
		videoPara = PreviewParamFactory.create(videoQuality, scale16x9);
		startPreviewWithPara(videoView, frontCamera, isHardwareEncoder, videoPara);
	}

	/**
	 * 开始预览。<br>
	 * 使用{@link #stopPreview()}停止Preview。
	 *
	 * @param videoView
	 *            视频预览视图
	 * @param frontCamera
	 *            是否前置摄像头
	 * @param isHardwareEncoder
	 *            是否是硬编码
	 * @param mVideoPara
	 *            视频参数
	 */
	public void startPreviewWithPara(NeteaseView videoView, boolean frontCamera,
					 boolean isHardwareEncoder, VideoPara mVideoPara) {
		// A missing view or parameter set goes through onOpenCameraError, so cameraState becomes 3
		// and the listener receives a camera error rather than a separate code.
		if (mVideoPara == null
			|| videoView == null) {
			lsLogUtil.instance().e(lsMediaCaptureImpl,
				"startPreview failed because videoPara == null or videoView == null");
			onOpenCameraError();
			return;
		}
		videoPara = mVideoPara;
		// The values are then checked: width must be 352 to 1920, height 180 to 1080, frame rate 6
		// to 30 and bitrate above 0; anything outside these ranges fails like a missing parameter.
		int videoW = videoPara.getWidth();
		int videoH = videoPara.getHeight();
		int videoRate = videoPara.getFps();
		int videoBitrate = videoPara.getBitrate();

		/** 参数校验 */
		if (videoW < 352 || videoW > 1920 || videoH < 180
			|| videoH > 1080 || videoRate <= 5 || videoRate > 30
			|| videoBitrate <= 0) {
			lsLogUtil.instance().e(lsMediaCaptureImpl,
				"startPreview failed because videoPara illegal");
			onOpenCameraError();
			return;
		}
		// The camera is still free here, so its largest size is read now for this and later
		// format changes, which cannot open it while the preview holds it.
		this.queryCameraMaxSize();
		// 分辨率不小于1080P时，如果大于手机最大支持尺寸，则强制改成1280x720。
		if (videoW * videoH >= 1920 * 1080) {
			// Example: 1920x1080 is 2073600 pixels; if the camera's largest size is 1280x960
			// (1228800), the capture falls to 1280x720 and videoPara becomes the SUPER_HIGH
			// preset. If the camera query failed, the maximum is 0, so every size of 1080p or more
			// is downgraded.
			if (videoW * videoH > cameraMaxWidth * cameraMaxHeight) {
				videoW = 1280;
				videoH = 720;
				videoPara = PreviewParamFactory.create(
					lsMediaCapture.VideoQuality.SUPER_HIGH, false);
				lsLogUtil
					.instance()
					.i(lsMediaCaptureImpl,
						LogBuilder.start("Camera max width:").append(cameraMaxWidth)
							.append(" height: ").append(cameraMaxHeight)
							.append(" is small than set so change to 1280x720")
							.toString());
			}

		}
		int videoRealW = videoW;
		int videoRealH = videoH;
		// Both sides are rounded up to multiples of 4 before capture, for example 1278x718 becomes
		// 1280x720.
		int[] videoSize = alignResolution(videoRealW, videoRealH);
		videoRealW = videoSize[0];
		videoRealH = videoSize[1];

		// A new VideoManager is built on each call with this instance as owner; its view, ratio
		// setting and later packager come from here.
		videoManager = new VideoManager(context, isHardwareEncoder, frontCamera);
		videoManager.owner = this;
		videoManager.fixedRatio = fixedRatio;
		videoManager.setPreviewView(videoView);
		// The state moves to 1 before capture starts, so a startLiveStreaming call made now waits
		// for the camera callback instead of failing at once.
		synchronized (cameraLock) {
			cameraState = 1;
		}

		// Without a capturer no capture starts, and cameraState stays 1 until something else
		// changes it.
		if (videoManager.cameraCapturer != null) {
			videoManager.setCaptureSize(videoRealW, videoRealH, videoRate);
			videoManager.cameraCapturer
				.setSupportedSizeRatio(videoManager.fixedRatio);
			videoManager.cameraCapturer.startCapture(videoRealW, videoRealH, videoRate);
		}
	}

	/**
	 * Sets cameraState to 0 without notifying cameraLock, so a later startLiveStreaming fails with
	 * camera not opened until the preview is started again.
	 */
	public void stopPreview() {
		if (videoManager != null) {
			videoManager.stopCapture();
		}
		synchronized (cameraLock) {
			cameraState = 0;
		}
	}

	/**
	 * 动态切换分辨率。
	 *
	 * @param videoPara 新的分辨率。
	 */
	public void changeVideoPreview(VideoPara videoPara) {
		// A null parameter set is reported as a camera error, which also sets cameraState to 3.
		if (videoPara == null) {
			lsLogUtil.instance().e(lsMediaCaptureImpl,
				"startPreview failed because videoPara == null");
			onOpenCameraError();
			return;
		}
		// Changes less than 3000 ms apart are ignored only while video is streaming; when not
		// streaming they are applied at once.
		if (System.currentTimeMillis() - this.lastPreviewChangeTime < 3000) {
			if (videoStarted) {
				lsLogUtil
					.instance()
					.w(lsMediaCaptureImpl,
						"changeVideoPreview in 3s,so cancel");
				return;
			}
		}
		this.videoPara = videoPara;
		int videoRealW = this.videoPara.getWidth();
		int videoRealH = this.videoPara.getHeight();

		// 分辨率不小于1080P时，如果大于手机最大支持尺寸，则强制改成1280x720。
		if (videoRealW * videoRealH >= 1920 * 1080) {
			// The camera size is needed only for 1080p or above, and a value cached by an earlier
			// query is reused.
			this.queryCameraMaxSize();
			if (videoRealW * videoRealH > cameraMaxWidth * cameraMaxHeight) {
				videoRealW = 1280;
				videoRealH = 720;
				this.videoPara = PreviewParamFactory.create(
					lsMediaCapture.VideoQuality.SUPER_HIGH, false);
			}

		}
		int[] size = alignResolution(videoRealW, videoRealH);
		videoRealW = size[0];
		videoRealH = size[1];
		// 重置muxer
		stopVideoMuxer();
		stopAudioMuxer();
		initMuxer();
		int videoRate = this.videoPara.getFps();
		if (videoManager != null && videoManager.cameraCapturer != null) {
			lsLogUtil.instance().w("VideoManager",
				"changeCaptureFormat width: " + videoRealW + " height: " + videoRealH
					+ " framerate: " + videoRate);
			// The capturer gets the aligned size first, then VideoManager records it so later
			// restarts such as resumeVideoEncode use the new size.
			videoManager.cameraCapturer.changeCaptureFormat(videoRealW, videoRealH, videoRate);
			videoManager.setCaptureSize(videoRealW, videoRealH, videoRate);
		}

		// The native encoder receives the aligned size, with bitrate and frame rate from the
		// possibly replaced videoPara.
		lsMediaNative.updateVideoParam(videoRealW, videoRealH,
			this.videoPara.getBitrate(), this.videoPara.getFps());
		this.lastPreviewChangeTime = System.currentTimeMillis();
	}

	/**
	 * 初始化直播流
	 */
	public boolean initLiveStreaming(GslbOutParam gslbOutParam,
					 LiveStreamingPara liveStreamingPara, String sessionid) {
		// An empty push URL is reported as listener code 42 and nothing else is changed.
		if (TextUtils.isEmpty(gslbOutParam.pushUrl)) {
			sendHandlerMessage(RTMP_URL_IS_EMPTY, "URL Is Empty");
			return false;
		}
		cdnSourceType = gslbOutParam.sourceType;
		needHeartbeat = gslbOutParam.backupCdnUsed;
		String url = gslbOutParam.pushUrl;
		GslbOutParam.CND_TYPE cdnType = GslbOutParam.CND_TYPE.SERVER_AUTO;
		GslbOutParam.CND_TYPE gslbCdnType = gslbOutParam.cdnType;
		pushUrl = gslbOutParam.pushUrl;
		CdnParam cdnParam = gslbOutParam.cdnParam;
		if (cdnParam != null) {
			// CDN settings override the defaults only when the GSLB result carries them; otherwise
			// earlier values of qosLevel and useSecureUrl stay.
			qosLevel = cdnParam.qosLevel;
			useSecureUrl = cdnParam.useSecureUrl;
		}
		this.liveStreamingPara = liveStreamingPara;
		qosEncodeMode = liveStreamingPara.getQosEncodeMode();
		// Maps the stream type to streamMode as the code does: AV is 0, AUDIO is 1, VIDEO is 2 and
		// any other type is 3. pauseLiveStream and resumeLiveStream change it later and StatsTask
		// records it.
		switch (liveStreamingPara.getStreamType()) {
			case AUDIO:
				streamMode = 1;
				break;
			case VIDEO:
				streamMode = 2;
				break;
			case AV:
				streamMode = 0;
				break;
			default:
				streamMode = 3;
				break;
		}
		lsLogUtil.instance().i(lsMediaCaptureImpl,
			LogBuilder.start("real push url: ").append(pushUrl).toString());

		// A muxer is created only for MP4 or RTMP_AND_MP4 output with autoRecord enabled, and is
		// handed to native code before initLiveStreamingCore, which calls initMuxer on it.
		if (liveStreamingPara.getFormatType() == FormatType.MP4
			|| liveStreamingPara.getFormatType() == FormatType.RTMP_AND_MP4) {
			if (liveStreamingPara.isAutoRecord()) {
				lsLogUtil.instance().i(lsMediaCaptureImpl, "set mediaMuxer ");
				recordPath = this.liveStreamingPara.getRecordPath();
				muxer = new MediaMuxerCore();
				lsMediaNative.SetMuxer(muxer);
			}

		}
		return initLiveStreamingCore(gslbOutParam, sessionid);

	}



	/**
	 * Fails with STARTLIVESTREAMING_ERROR unless init succeeded. Non-audio streams then need the
	 * camera: states 0 and 3 fail at once, state 1 blocks the caller on cameraLock until
	 * onOpenCameraSuccess or onOpenCameraError notifies, and only state 2 lets encoding start.
	 */
	public void startLiveStreaming() {
		// 0、初始化未完成，则提示错误
		if (!initSucceeded) {
			// init exception
			sendHandlerMessage(STARTLIVESTREAMING_ERROR,
				"StartLiveStreaming Error because initLiveStreaming failed");
			return;
		}
		// 1、非纯音频时等待Camera开启。
		if (this.liveStreamingPara.getStreamType() != StreamType.AUDIO) {
			// The state is read and waited on under the same lock the camera callbacks use to set
			// and notify, so a notification cannot happen between the check and the wait.
			synchronized (cameraLock) {
				if (cameraState == 0 || cameraState == 3) {
					sendHandlerMessage(STARTLIVESTREAMING_ERROR,
						"StartLiveStreaming Error because camera not opened");
					lsLogUtil
						.instance()
						.w(lsMediaCaptureImpl,
							"StartLiveStreaming Error because camera not opened");
					return;
				}
				if (cameraState == 1) {
					try {
						lsLogUtil
							.instance()
							.i(lsMediaCaptureImpl,
								"StartLiveStreaming but camera not opened so wait");
						cameraLock.wait();
						lsLogUtil.instance().i(lsMediaCaptureImpl,
							"StartLiveStreaming  wait finished");
						if (cameraState != 2) {
							sendHandlerMessage(
								STARTLIVESTREAMING_ERROR,
								"StartLiveStreaming Error because camera not opened");
							lsLogUtil
								.instance()
								.w(lsMediaCaptureImpl,
									"StartLiveStreaming Error because camera not opened");
							return;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		}
		// 2、启动编码
		if (this.liveStreamingPara.getStreamType() == StreamType.VIDEO) {
			// VIDEO starts only the video pipeline, AUDIO only the audio pipeline, AV starts video
			// first and then audio; other types start neither.
			startVideoEncodeStream();
		} else if (this.liveStreamingPara.getStreamType() == StreamType.AUDIO) {
			startAudioLiveStream();
		} else if (this.liveStreamingPara.getStreamType() == StreamType.AV) {
			startVideoEncodeStream();
			startAudioLiveStream();
		}
		// 3、启动定时器（统计上报、心跳上报）
		statsValues = new int[23];
		statistics = new Statistics();
		boolean startStatistics = true;
		FormatType formatType = liveStreamingPara.getFormatType();
		// For MP4-only output the stats timer still runs and posts STATISTICS_UPDATE, but no
		// history is collected and no heartbeat is scheduled.
		if (formatType == FormatType.MP4) {
			startStatistics = false;
		}

		// Any previous stats task is cancelled before a new one is scheduled, so repeated starts
		// do not leave two timers running.
		stopStatsTask();
		statsIndex = 0;
		statsTask = new StatsTask(startStatistics);

		statsTimer = new Timer();
		// First run 1000 ms after start, then every 1000 ms; 60 runs make one uploaded report.
		statsTimer.schedule(statsTask, 1000, 1000);

		lsLogUtil.instance().i(lsMediaCaptureImpl, "start statics task");

		if (startStatistics) {
			stopHeartbeatTask();
			heartbeatTask = new HeartbeatTask();
			heartbeatTimer = new Timer();
			// The first heartbeat runs at once and then every 10000 ms.
			heartbeatTimer.schedule(heartbeatTask, 0, 10000);
			lsLogUtil.instance().i(lsMediaCaptureImpl, "start heartbeat task");

		}
	}

	/**
	 * 停止推流，并且清除内存
	 */
	public void stopLiveStreaming() {

		// Re-entry is refused while a stop is running or before any init has set
		// liveStreamingPara; stopping is cleared by CallbackHandler once the final finish message
		// is handled.
		if (stopping || liveStreamingPara == null) {
			lsLogUtil
				.instance()
				.w(lsMediaCaptureImpl,
					"stopLiveStreaming is processing or mLiveStreamingPara == null so cancel this request");
			return;
		}
		stopping = true;

		// The stop work runs on its own thread because each worker join can block for up to 2 s
		// and each timer stop can sleep for up to 1.5 s.
		Thread thread = new Thread("stopLiveStreaming_thread") {
			@Override
			public void run() {
				// 1、停止发送心跳，上传sdk日志
				stopHeartbeatTask();
				heartbeatSender = null;
				String pushUrl = MediaCaptureImpl.this.pushUrl;
				// The uploader is created only when none exists, used once for the current push
				// URL and dropped.
				if (logUploader == null) {
					logUploader = new LogUploader();
					logUploader.upload(pushUrl);
					logUploader = null;
				}
				stopStatsTask();
				// 2、清空上报对象。
				statsReporter = null;
				// Both release flags are cleared so they can be set again only by CallbackHandler
				// when the finish check posts STOP_LIVESTREAMING_FINISHED.
				audioReleased = false;
				videoReleased = false;
				// 3、停止音视频编码推流
				if (liveStreamingPara.getStreamType() == StreamType.VIDEO) {
					stopVideoLiveStream();
				} else if (liveStreamingPara.getStreamType() == StreamType.AUDIO) {
					stopAudioLiveStream();
				} else if (liveStreamingPara.getStreamType() == StreamType.AV) {
					// In AV mode audio is stopped before video.
					stopAudioLiveStream();
					stopVideoLiveStream();

				}
				// 4、开始轮询线程，检测是否最终推流完成。
				startFinishCheck();

			}
		};
		thread.start();

	}

	/**
	 * 暂停发送视频数据。
	 */
	public void pauseLiveStream() {
		// Only the video packager is paused; audio keeps flowing. streamMode becomes 3 for VIDEO,
		// and for AV becomes 1 or, when pausedAudioOnly is set, 3; AUDIO keeps its mode.
		lsLogUtil.instance().i(lsMediaCaptureImpl, "pauseVideoLiveStream");
		if (videoPackager != null) {
			videoPackager.paused = true;
		}
		pausedByUser = true;
		switch (liveStreamingPara.getStreamType()) {
			case VIDEO:
				streamMode = 3;
				break;
			case AV:
				streamMode = pausedAudioOnly ? 3 : 1;
				break;
			default:
				break;
		}

	}

	/**
	 * 继续发送视频数据。
	 */
	public void resumeLiveStream() {
		// Undoes pauseLiveStream: VIDEO goes back to 2, AV to 0 or, when pausedAudioOnly is set,
		// 2.
		lsLogUtil.instance().i(lsMediaCaptureImpl, "resumeVideoLiveStream");
		if (videoPackager != null) {
			videoPackager.paused = false;
		}
		pausedByUser = false;
		switch (liveStreamingPara.getStreamType()) {
			case VIDEO:
				streamMode = 2;
				break;
			case AV:
				streamMode = pausedAudioOnly ? 2 : 0;
				break;
			default:
				break;
		}
	}

	/**
	 * 获取底层视频包队列时间戳
	 */
	public long getLastTimeStamp() {

		return lsMediaNative.getLastTimeStamp();
	}

	/**
	 * 获取当前时间戳
	 */
	public long getCurrentTimeStamp() {

		// Same native clock used to stamp queued custom data.
		return lsMediaNative.getCurrentTimeStamp();
	}

	public boolean releaseSoundPlayer() {
		if (soundPlayer != null) {
			// The player is stopped only while it is playing, and released in any state. Returns
			// true when a sound player existed.
			if (soundPlayer.player != null) {
				if (soundPlayer.player.isPlaying()) {
					soundPlayer.player.stop();
				}
				soundPlayer.player.release();
				soundPlayer.playbackListener = null;
				soundPlayer.player = null;
			}
			soundPlayer = null;
			return true;
		}
		return false;
	}

	/**
	 * Because && binds tighter than ||, the message is posted for AUDIO streams, or for AV streams
	 * once liveReady is set; VIDEO streams never post it from here.
	 */
	public void onAudioStartFinished() {
		startFinished = true;
		if (liveStreamingPara.getStreamType() == StreamType.AUDIO
			|| liveStreamingPara.getStreamType() == StreamType.AV
			&& liveReady) {
			sendHandlerMessage(LIVESTREAMING_FINISHED,
				"Start livestreaming Finished");
		}
	}

	@Override
	public void onOpenCameraSuccess() {
		// Resets the packager's frame counters for the newly opened camera.
		if (videoPackager != null) {
			videoPackager.sentFrames = 0;
			videoPackager.droppedFrames = 0;
		}
		synchronized (cameraLock) {
			// Moving to 2 and notifying under cameraLock wakes one startLiveStreaming waiting on
			// the lock, which then proceeds to start encoding.
			cameraState = 2;
			lsLogUtil.instance().i(lsMediaCaptureImpl,
				"onOpenCameraSuccess notify");
			cameraLock.notify();
		}
		sendHandlerMessage(VIDEO_PREVIEW_FINISHED, "Video Preview Finished");
	}

	@Override
	public void onOpenCameraError() {
		synchronized (cameraLock) {
			// Moving to 3 and notifying wakes a waiting startLiveStreaming, which sees a state
			// other than 2 and reports STARTLIVESTREAMING_ERROR.
			cameraState = 3;
			lsLogUtil.instance().i(lsMediaCaptureImpl,
				"onOpenCameraError notify");
			cameraLock.notify();
		}
		sendHandlerMessage(CAMERA_ERROR, "Video Preview Error");
	}

	@Override
	public void handleAudioError(int result) {
		// Translates negative audio result codes into internal messages; only -1 also clears
		// audioStarted, and codes not listed, such as -6, are ignored.
		switch (result) {
			case -9:
				sendHandlerMessage(RTMP_URL_ERROR, "RTMP URL Error");
				break;
			case -8:
				sendHandlerMessage(AUDIOPROCESS_ERROR, "AudioProcess Error");
				break;
			case -7:
				sendHandlerMessage(AUDIO_NO_PREMISSION,
					"Audio startRecord permission denied");
				break;
			case -5:
				sendHandlerMessage(AUDIO_START_RECORD_FAILED,
					"Audio startRecording failed");
				break;
			case -4:
				sendHandlerMessage(AUDIO_NEW_INSTANCE_FAILED,
					"Audio new AudioRecord Instance failed");
				break;
			case -3:
				sendHandlerMessage(AUDIO_PARAMETER_ERROR,
					"Audio parameters are not supported by the hardware");
				break;
			case -2:
				sendHandlerMessage(AUDIO_SAMPLERATE_NOT_SUPPORT,
					"Audio sampleRate not support");
				break;
			case -1:
				audioStarted = false;
				sendHandlerMessage(INITLIVESTREAMING_AUDIO_ERROR,
					"InitLiveStreaming Audio Error");
				break;
			default:
				break;
		}
	}

	@Override
	public void handleVideoError(int result) {
		// Translates negative video result codes: -5 also clears videoStarted, -3 leads to
		// listener code 17, and -4 makes CallbackHandler stop and release the session.
		switch (result) {
			case -11:
				sendHandlerMessage(SET_CAMERA_ID_ERROR, "Set Camera ID Error");
				break;
			case -10:
				sendHandlerMessage(PREVIEW_NOT_SUPPORT,
					"Camera Preview Size Not Support");
				break;
			case -9:
				sendHandlerMessage(WATER_PARA_ERROR,
					"WaterMark Para Illegal Error");
				break;
			case -8:
				sendHandlerMessage(WATER_MARK_ERROR,
					"WaterMark Pic Out Of Video Error");
				break;
			case -7:
				sendHandlerMessage(WATER_HW_ERROR, "WaterMark Init Error");
				break;
			case -6:
				sendHandlerMessage(STARTLIVESTREAMING_ERROR,
					"StartLiveStreaming Error");
				break;
			case -5:
				videoStarted = false;
				sendHandlerMessage(INITLIVESTREAMING_VIDEO_ERROR,
					"InitLiveStreaming Video Error");
				break;
			case -4:
				sendHandlerMessage(RTMP_URL_NOT_ADVALID, "RTMP URL Error");
				break;
			case -3:
				sendHandlerMessage(QOS_STOP_LIVESTREAMING,
					"QOS_STOP_LIVESTREAMING");
				break;
			case -2:
				sendHandlerMessage(RTMP_URL_ERROR, "RTMP URL Error");
				break;
			case -1:
				sendHandlerMessage(VIDEOPROCESS_ERROR, "VideoProcess Error");
				break;
			default:
				break;
		}
	}

	@Override
	public void sendVideoPacket() {
		// The native return value is not checked here, unlike the audio send.
		lsMediaNative.VideoSendPacket();

	}

	@Override
	public void writeVideoMp4() {
		lsMediaNative.VideoWriteMP4();
	}

	@Override
	public void sendAudioPacket() {
		// -1 becomes AUDIOPROCESS_ERROR, which CallbackHandler reports once, and -2 becomes
		// RTMP_URL_ERROR, reported once per init; other values are ignored.
		int ret = lsMediaNative.AudioSendPacket();
		if (ret == -1) {
			sendHandlerMessage(AUDIOPROCESS_ERROR, "AudioSendPacket Error");
		} else if (ret == -2) {
			sendHandlerMessage(RTMP_URL_ERROR, "RTMP URL Error");
		}
	}

	@Override
	public void writeAudioMp4() {
		lsMediaNative.AudioWriteMP4();
	}

	@Override
	public void notifyCameraSwitched(boolean switchSuccess) {
		// The boolean travels as msg.obj and reaches the listener unchanged with code 30.
		sendHandlerMessage(CHANGE_CAMERA_FINISHED, switchSuccess);
	}

	public void startBackgroundVideoEncode() {
		lsLogUtil.instance().i(lsMediaCaptureImpl, "backgroundVideoEncode");

		// Custom video sources are left alone, and nothing happens unless video streaming was
		// started.
		boolean isCustomSource = (sourceType == SourceType.CustomAV || sourceType == SourceType.CustomVideo);
		if (isCustomSource) {
			// 自定义源，不处理
			return;
		}
		if (!videoStarted) {
			lsLogUtil.instance().w(lsMediaCaptureImpl,
				"backgroundVideoEncode but not called startVideoLiveStream so cancel");
			return;
		}
		if (videoManager != null) {
			// The camera is stopped and released, and a BackgroundThread at the manager's frame
			// rate takes its place while the app is in the background.
			videoManager.stopCapture();
			videoManager.releaseCapture();
			videoManager.backgroundThread = videoManager.new BackgroundThread(videoManager.fps);
			VideoManager.BackgroundThread backgroundThread = videoManager.backgroundThread;
			backgroundThread.running = true;
			backgroundThread.start();
			lsLogUtil.instance().i("VideoManager", "startBackgroundThread");
		}
	}

	public void resumeVideoEncode() {
		lsLogUtil.instance().i(lsMediaCaptureImpl, "resumeVideoEncode ");
		boolean isCustomSource = (sourceType == SourceType.CustomAV || sourceType == SourceType.CustomVideo);

		if (isCustomSource) {
			// 自定义源，不处理
			return;
		}

		if (videoManager != null) {
			// Releases the current capture and reopens the camera with the width, height and frame
			// rate VideoManager last recorded, so a size set by changeVideoPreview is kept.
			videoManager.releaseCapture();
			int videoW = videoManager.width;
			int videoH = videoManager.height;
			int videoRate = videoManager.fps;
			if (videoManager.cameraCapturer != null) {
				videoManager.setCaptureSize(videoW, videoH, videoRate);
				videoManager.cameraCapturer
					.setSupportedSizeRatio(videoManager.fixedRatio);
				videoManager.cameraCapturer.startCapture(videoW, videoH, videoRate);
			}
		}
	}

	public void startBackgroundAudioEncode() {
		lsLogUtil.instance().i(lsMediaCaptureImpl, "backgroundAudioEncode");
		boolean isCustomSource = isCustomSource();
		if (isCustomSource) {
			// 自定义源，不处理
			return;
		}
		if (!audioStarted) {
			return;
		}
		// In audio-only mode the recorder keeps running in the background; otherwise it is paused
		// until resumeAudioEncode.
		if (!audioOnly && audioRecorder != null) {
			audioRecorder.paused = true;
		}
	}

	public void resumeAudioEncode() {
		lsLogUtil.instance().i(lsMediaCaptureImpl, "resumeAudioEncode");
		boolean isCustomSource = isCustomSource();
		if (isCustomSource) {
			// 自定义源，不处理
			return;
		}
		// Clears the pause whether or not startBackgroundAudioEncode paused it.
		if (audioRecorder != null) {
			audioRecorder.paused = false;
		}
	}

	/**
	 * 将一条自定义数据写入待发送的JSON数组，并减少其剩余发送次数。
	 */
	public final void appendCustomData(CustomData customData,
					  JSONArray customDataArray) {
		try {
			// Each entry becomes {"s": session id, "u": enqueue timestamp, "c": Base64 content}.
			// With no stats reporter the id is null, and org.json's put with a null value leaves
			// "s" out.
			JSONObject json = new JSONObject();
			String sessionId = null;
			if (statsReporter != null) {
				sessionId = statsReporter.sessionId;
			}
			json.put("s", sessionId);

			json.put("u", customData.timestamp);
			json.put(
				"c",
				Base64.encodeToString(customData.getContent().getBytes(),
					Base64.NO_WRAP));
			customDataArray.put(json);

			// The remaining count drops only after the entry is added, so an exception leaves the
			// count unchanged and the entry is retried on a later flush.
			customData.setTotalNum(customData.getTotalNum() - 1);
		} catch (Exception e) {
			lsLogUtil.instance().e(lsMediaCaptureImpl,
				"sendCustomData exception", e);
		}
	}

	public final void startFinishCheck() {
		// A one-shot task on a new Timer; FinishCheckTask cancels that Timer when done so its
		// thread ends.
		Timer timer = new Timer();
		timer.schedule(new FinishCheckTask(timer), 0);
	}

	/** 用于填写统计信息，包括视频、音频统计信息，网络统计信息等等 */
	public final boolean fillStatistics(Statistics statistics) {
		// Returns false only for a null target; otherwise it fills all fields from native
		// statistics and updates the bad-network counters.
		if (statistics == null) {
			return false;
		}
		lsMediaNative.GetStaticsData(statsValues);

		statistics.videoEncodeFrameRate = statsValues[0];
		statistics.videoEncodeBitRate = statsValues[1];
		statistics.videoEncodeWidth = statsValues[2];
		statistics.videoEncodeHeight = statsValues[3];
		statistics.videoSetFrameRate = statsValues[4];
		statistics.videoSetBitRate = statsValues[5];
		statistics.videoSetWidth = statsValues[6];
		statistics.videoSetHeight = statsValues[7];
		statistics.audioEncodeBitRate = statsValues[8];
		statistics.videoRealSendBitRate = statsValues[9];
		statistics.audioRealSendBitRate = statsValues[10];
		statistics.totalRealSendBitRate = statsValues[11];
		statistics.videoPreProcessTime = statsValues[12];
		statistics.videoEncodeTime = statsValues[13];
		statistics.videoMuxAndSendTime = statsValues[14];
		statistics.audioPreProcessTime = statsValues[15];
		statistics.audioEncodeTime = statsValues[16];
		statistics.audioMuxAndSendTime = statsValues[17];
		statistics.writeFrameTime = statsValues[18];
		statistics.networkLevel = statsValues[19];
		statistics.videoSendBufferQueueCount = statsValues[20];
		statistics.castate = statsValues[21];

		boolean bBadNetwork = false;
		// Bad-network detection runs only for RTMP outputs. AV needs zero video frame rate and
		// bitrate while not paused, AUDIO needs zero audio bitrate, VIDEO needs zero video rates;
		// when the type's test does not match, including while paused, a zero total send bitrate
		// still counts as bad.
		if (liveStreamingPara.getFormatType() == FormatType.RTMP
			|| liveStreamingPara.getFormatType() == FormatType.RTMP_AND_MP4) {

			if (liveStreamingPara.getStreamType() == StreamType.AV
				&& !pausedByUser
				&& !pausedAudioOnly
				&& statistics.videoEncodeFrameRate == 0
				&& statistics.videoEncodeBitRate == 0) {
				bBadNetwork = true;

			} else if (liveStreamingPara.getStreamType() == StreamType.AUDIO
				&& !pausedAudioOnly
				&& statistics.audioEncodeBitRate == 0) {
				bBadNetwork = true;
			} else if (liveStreamingPara.getStreamType() == StreamType.VIDEO
				&& !pausedByUser
				&& statistics.videoEncodeFrameRate == 0
				&& statistics.videoEncodeBitRate == 0) {
				bBadNetwork = true;
			} else if (statistics.totalRealSendBitRate == 0) {
				bBadNetwork = true;
			}
		}

		if (bBadNetwork) {
			// Trace of continuous bad seconds: at 10 and 20 BAD_NETWORK is posted and
			// badNetworkCount resets, while noSendCount keeps counting; at 30 RTMP_URL_ERROR is
			// posted and only noSendCount resets, so at 31 badNetworkCount is 11 and BAD_NETWORK
			// is posted again.
			badNetworkCount++;
			noSendCount++;
			if (badNetworkCount >= 10) {
				// 连续10次无数据，发送不正常
				if (noSendCount >= 30) {
					lsLogUtil
						.instance()
						.e(lsMediaCaptureImpl,
							"network error mNoSendData in 30s, so close send heartBeat");
					sendHandlerMessage(RTMP_URL_ERROR, "RTMP URL Error");
					noSendCount = 0;
				} else {
					sendHandlerMessage(BAD_NETWORK, "Bad Network Detect");
					networkGood = false;
					badNetworkCount = 0;
				}

			}
		} else {
			// A single good second clears both counters and marks the network good, which lets
			// heartbeats resume.
			networkGood = true;
			badNetworkCount = 0;
			noSendCount = 0;
		}
		return true;
	}

	/**
	 * 使用系统Camera查询支持的最大预览尺寸。
	 */
	public final void queryCameraMaxSize() {

		// 获得摄像头最大支持宽度。
		if (cameraMaxWidth * cameraMaxHeight == 0) {
			// 获取所有支持的尺寸，得到摄像头的最大尺寸。
			Camera camera = null;
			// Opens camera 0 through the legacy Camera API only to read its parameters and
			// releases it in finally. When opening throws, for example because another client
			// holds the camera, the maximum stays 0 and the next call tries again.
			Camera.Parameters p = null;
			try {
				camera = Camera.open(0);
				p = camera.getParameters();
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				if (camera != null) {
					camera.release();
				}
			}

			if (p != null) {
				List<Camera.Size> sizes = null;
				try {
					sizes = p.getSupportedPreviewSizes();
					// Sorts sizes by ascending pixel area so the last element is the largest
					// preview size.
					Collections.sort(sizes, new Comparator<Camera.Size>() {
						@Override
						public int compare(Camera.Size size1, Camera.Size size2) {
							return (size1.width * size1.height > size2.width
								* size2.height) ? 1 : -1;
						}
					});
					// An empty size list throws here; the catch leaves the maximum at 0.
					Camera.Size maxSize = sizes.get(sizes.size() - 1);
					cameraMaxWidth = maxSize.width;
					cameraMaxHeight = maxSize.height;
					lsLogUtil.instance().i(lsMediaCaptureImpl,
						"getCamera max width:" + cameraMaxWidth + " height: "
							+ cameraMaxHeight);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Rounds each side up to the next multiple of 4, returning a new two-element array; for
	 * example 1078 has remainder 2 and becomes 1078 + 4 - 2 = 1080, while 720 is unchanged.
	 */
	public final int[] alignResolution(int w, int h) {
		int value;

		if ((value = w % 4) != 0) {
			lsLogUtil.instance().w(lsMediaCaptureImpl,
				"startPreview width:" + w
					+ " is not multiple of 4 so reSet");
			w = w + 4 - value;
			lsLogUtil.instance().w(lsMediaCaptureImpl,
				"startPreview reSet width:" + w);
		}

		if ((value = h % 4) != 0) {
			lsLogUtil.instance().w(lsMediaCaptureImpl,
				"startPreview height:" + h
					+ " is not multiple of 4 so reSet");
			h = h + 4 - value;
			lsLogUtil.instance().w(lsMediaCaptureImpl,
				"startPreview reSet height:" + h);
		}

		int[] size = new int[2];
		size[0] = w;
		size[1] = h;
		return size;
	}

	/**
	 * Prepares reporting objects, initializes the native output for pushUrl, reports the init
	 * result and location, and sets initSucceeded. A null session id is replaced with the device
	 * session id.
	 */
	public final boolean initLiveStreamingCore(GslbOutParam gslbOutParam,
					  String sessionid) {
		// 属性初始化
		mediaReleased = false;
		urlErrorReported = false;
		if (sessionid == null) {

			sessionid = deviceUtil.getSessionID();
		}

		// 统计类初始化
		if (statsReporter == null) {
			// The reporter and its 60-slot history arrays are created only when no reporter
			// exists; the stop thread sets the reporter to null, so each session after a stop gets
			// new ones.
			statsReporter = new StatsReporter();
			statTimestamps = new long[60];
			encodeFpsHistory = new int[60];
			encodeBitrateHistory = new int[60];
			setFpsHistory = new int[60];
			setBitrateHistory = new int[60];
			audioBitrateHistory = new int[60];
			videoSendBitrateHistory = new int[60];
			audioSendBitrateHistory = new int[60];
			totalSendBitrateHistory = new int[60];
			inputFpsHistory = new long[60]; // capture fps.
			videoPreProcessTimeHistory = new int[60];
			videoEncodeTimeHistory = new int[60];
			videoMuxSendTimeHistory = new int[60];
			audioPreProcessTimeHistory = new int[60];
			audioEncodeTimeHistory = new int[60];
			audioMuxSendTimeHistory = new int[60];
			writeFrameTimeHistory = new int[60];
			encodeResolutionHistory = new String[60];
			setResolutionHistory = new String[60];
			memoryInfoHistory = new String[60];
			cpuInfoHistory = new String[60];
			networkLevelHistory = new int[60];
			streamModeHistory = new int[60];
			cameraStateHistory = new int[60];
			statsReporter.owner = this;
			statsReporter.setOutputAddress(outputAddress);
			// The reporter and heartbeat sender receive pushUrl before the "&noJitter=true" suffix
			// may be added below.
			statsReporter.cdnSourceType = cdnSourceType;
			statsReporter.qosOn = liveStreamingPara.isQosOn();
			statsReporter.init(lsMediaCapture.SDK_VERSION, pushUrl,
				deviceUtil.getOperators(), deviceUtil.getDeviceID(),
				deviceUtil.getNetWorkType(), sessionid, false,
				videoManager != null ? videoManager.hardwareEncode : false);
		}
		// Built once per session and set to null by the stop thread; the device id serves as its
		// token.
		if (heartbeatSender == null) {
			heartbeatSender = new HeartbeatSender();
			heartbeatSender.listener = this;
			heartbeatSender.pushUrl = pushUrl;
			heartbeatSender.sessionId = sessionid;
			heartbeatSender.token = deviceUtil.getDeviceID();
		}

		// Start time passed to reportInitResult so the report covers the native init.
		long beginInitTime = System.currentTimeMillis();
		double latitude = 0, longitude = 0;

		if (liveStreamingPara.isStreamTimestampPassthrough()) {
			if (gslbOutParam.sourceType == GslbOutParam.SourceType.netease) {
				// The suffix is added only when timestamps pass through unchanged and the GSLB
				// source type is netease.
				pushUrl += "&noJitter=true";
			}
		}
		// Format and stream type are passed as enum ordinals, so reordering either enum changes
		// what native code receives.
		outputAddress = lsMediaNative.InitOutMedia(pushUrl, liveStreamingPara
			.getFormatType().ordinal(), liveStreamingPara.getStreamType()
			.ordinal(), 0);
		// 获取推流IP
		lsLogUtil
			.instance()
			.i(lsMediaCaptureImpl,
				LogBuilder.start("InitLiveStreaming return push ip: ")
					.append(outputAddress).toString());
		// 上报相关

		if (location == null && deviceUtil != null) {
			location = deviceUtil.getCurrentLocation();
		}
		// Coordinates stay 0 when no location is known, and those zeros still go into
		// reportInitResult.
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();

			NIMLocation userLocation = new NIMLocation(
				NIMLocationType.Google.getValue(),
				NIMCoordinateType.WGS84.getValue(),
				latitude, longitude,
				location.getAltitude(), location.getAccuracy(),
				location.getTime());
			LocationReporter.getInstance().report(userLocation);

		}
		// An empty address from InitOutMedia fails init. initSucceeded is cleared, so
		// startLiveStreaming reports an error.
		if (TextUtils.isEmpty(outputAddress)) {
			initSucceeded = false;
			statsReporter.reportInitResult(false, beginInitTime, latitude,
				longitude, gslbOutParam.gslbTime, gslbOutParam.extraInfo);
			sendHandlerMessage(INITLIVESTREAMING_OUTFILE_ERROR,
				"InitLiveStreaming Outfile Error");
			return false;
		}

		// Success is reported before initSucceeded is set and before the muxer and timestamp
		// settings are applied.
		statsReporter.reportInitResult(true, beginInitTime, latitude,
			longitude, gslbOutParam.gslbTime, gslbOutParam.extraInfo);

		initSucceeded = true;

		if (liveStreamingPara.isAutoRecord()) {
			// initMuxer does nothing when no muxer was created, for example with RTMP-only output.
			initMuxer();
		}

		// Custom data left from a previous session is dropped so it is not sent in the new stream.
		synchronized (customDataLock) {
			if (customDataList != null) {
				if (!customDataList.isEmpty()) {
					customDataList.clear();
				}
			}
		}

		// 设置时间戳独立还是相对模式
		lsMediaNative.setSEITmp(liveStreamingPara.isSyncTimestamp(),
			liveStreamingPara.isAbsoluteTime(), gslbOutParam.serverTime);
		// Applied after the SEI timestamp mode; both come from LiveStreamingPara, with the server
		// time from GSLB.
		lsMediaNative.setTimestampTransparency(liveStreamingPara
			.isStreamTimestampPassthrough());
		return true;
	}

	/**
	 * 停止统计任务。尝试3次，每次间隔500ms。
	 */
	public final void stopStatsTask() {
		// TimerTask.cancel returns false when there is nothing left to cancel; the loop then
		// retries, at most 3 times with 500 ms sleeps, so at most 1500 ms pass before the timer
		// itself is cancelled anyway.
		if (statsTask != null) {
			int times = 0;
			while (!statsTask.cancel()) {
				times++;
				if (times > 3) {
					lsLogUtil.instance().e(lsMediaCaptureImpl,
						"stopStaticTask failed after 3 times");
					break;
				} else {
					SystemClock.sleep(500);
				}
			}
			statsTask = null;
		}
		if (statsTimer != null) {
			statsTimer.cancel();
			statsTimer = null;
			lsLogUtil.instance().i(lsMediaCaptureImpl, "stop statics task");

		}
	}

	/**
	 * 停止心跳任务。尝试3次，每次间隔500ms。
	 */
	public final void stopHeartbeatTask() {
		// Same retry pattern as stopStatsTask: up to 3 retries 500 ms apart, then the heartbeat
		// timer is cancelled and both fields are set to null.
		if (heartbeatTask != null) {
			int times = 0;
			while (!heartbeatTask.cancel()) {
				times++;
				if (times > 3) {
					lsLogUtil.instance().e(lsMediaCaptureImpl,
						"stopHeartBeatTask failed after 3 times");
					break;
				} else {
					SystemClock.sleep(500);
				}
			}
			heartbeatTask = null;
		}
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
			lsLogUtil.instance().i(lsMediaCaptureImpl, "stop heartbeat task");
		}
	}

	/**
	 * 启动视频编码、发送及写文件线程，并创建videoPackager。
	 *
	 * @return true：开始成功。false出现异常。
	 */
	public final boolean startVideoEncodeStream() {

		lsLogUtil.instance().i(lsMediaCaptureImpl, "startVideoLiveStream");
		videoStarted = true;

		// With the SDK as video source a VideoManager from startPreviewWithPara is required;
		// custom sources proceed without one.
		if (videoManager == null && sourceType == SourceType.SDK) {
			sendHandlerMessage(STARTLIVESTREAMING_ERROR, "StartLiveStreaming Error");
			return false;
		}
		// 启动视频编码线程、视频写MP4、视频发送rtmp流服务器线程。
		boolean qosOn = liveStreamingPara.isQosOn();
		if (!qosOn) {
			qosLevel = 0;
		}
		// Each worker is created only when its field is null, so a repeated start does not run two
		// copies; the encode thread gets 0 as frame rate when videoPara is missing.
		if (this.videoEncodeThread == null) {
			lsLogUtil.instance().i(lsMediaCaptureImpl, "start VideoEncodeThread");
			int videoRate = (videoPara == null) ? 0 : videoPara.getFps();
			videoEncodeThread = new VideoEncodeThread(this,
				videoRate);
			videoEncodeThread.running = true;
			videoEncodeThread.start();
		}
		// The send thread runs for every output except MP4-only, and the write thread for every
		// output except RTMP-only, and only when autoRecord is set.
		if (liveStreamingPara.getFormatType() != FormatType.MP4) {
			if (this.videoSendThread == null) {
				lsLogUtil.instance().i(lsMediaCaptureImpl, "start VideoSendPacketThread");
				videoSendThread = new VideoSendThread(
					this);
				videoSendThread.running = true;
				videoSendThread.start();
			}
		}
		if (liveStreamingPara.getFormatType() != FormatType.RTMP) {
			if (videoWriteThread == null && liveStreamingPara.isAutoRecord()) {
				startVideoWriteThread();
			}
		}

		// 创建一个videoPackager对象，在编码回调过程中，会将数据打包发送。
		videoPackager = new StreamPackager();
		if (videoPara != null) {
			videoPackager.owner = this;
			videoPackager.init(videoPara.getBitrate(),
				videoPara.getFps(), qosLevel, qosEncodeMode,
				useSecureUrl);

		}
		if (videoManager != null) {
			videoManager.packager = videoPackager;
		}
		return true;
	}

	public final void startVideoWriteThread() {
		lsLogUtil.instance().i(lsMediaCaptureImpl,
			"start startVideoWriteMP4");
		videoWriteThread = new VideoWriteThread(this);
		videoWriteThread.running = true;
		videoWriteThread.start();
	}

	public final void stopVideoWriteThread() {
		// Clearing running asks the thread to stop; join waits at most 2000 ms, and the reference
		// is dropped even if the thread has not finished by then.
		if (videoWriteThread != null) {
			lsLogUtil.instance().i(lsMediaCaptureImpl,
				"stop stopVideoWriteMP4");
			videoWriteThread.running = false;
			try {
				videoWriteThread.join(2000, 0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			videoWriteThread = null;
			lsLogUtil.instance().i(lsMediaCaptureImpl,
				"stop stopVideoWriteMP4 finish");
		}
	}

	/**
	 * 依次停止视频发送、写文件、编码线程，再停止videoPackager。
	 */
	public final void stopVideoLiveStream() {
		// Stops the send thread, then the write thread, then the encode thread, each joined for at
		// most 2 s, then stops the packager and the muxer's video track. The muxer object itself
		// stays until releaseMuxer.
		lsLogUtil.instance().i(lsMediaCaptureImpl, "stopVideoLiveStream");
		videoStarted = false;
		releaseSoundPlayer();
		// 1、等待stream发送线程结束
		if (this.videoSendThread != null) {
			lsLogUtil.instance().i(lsMediaCaptureImpl,
				"stop VideoSendPacketThread");
			videoSendThread.running = false;

			try {
				videoSendThread.join(2000, 0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			videoSendThread = null;
		}
		// 2、停止视频写文件线程
		stopVideoWriteThread();
		// 3、等待编码器编码线程结束
		if (this.videoEncodeThread != null) {
			lsLogUtil.instance().i(lsMediaCaptureImpl, "stop VideoEncodeThread");
			videoEncodeThread.running = false;
			try {
				videoEncodeThread.join(2000, 0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			videoEncodeThread = null;
		}

		// Cleared so that, after a restart, AV start completion waits for liveReady to be set
		// again.
		liveReady = false;
		// 4、还原状态
		if (videoPackager != null) {
			// The packager is marked paused before stop so it does not package data while
			// stopping.
			videoPackager.paused = true;
			videoPackager.stop();
			videoPackager = null;
		}

		stopVideoMuxer();
	}

	public final void stopVideoMuxer() {
		if (muxer != null) {
			muxer.stopVideo();
		}
	}

	public final void stopAudioMuxer() {
		if (muxer != null) {
			muxer.stopAudio();
		}
	}

	/**
	 * The muxer gets 2 tracks for AV and 1 otherwise. Any orientation other than landscape swaps
	 * the sides, so 1280x720 is registered as 720x1280 in portrait.
	 */
	public final void initMuxer() {
		if (muxer != null) {
			muxer.init(recordPath,
				liveStreamingPara.getStreamType() == StreamType.AV ? 2 : 1);
			if (videoPara != null) {
				int videoW = videoPara.getWidth();
				int videoH = videoPara.getHeight();
				int screenOrientation = context.getResources()
					.getConfiguration().orientation;
				boolean isVertical = (screenOrientation != Configuration.ORIENTATION_LANDSCAPE);
				if (isVertical) {
					videoW = videoPara.getHeight();
					videoH = videoPara.getWidth();
				}
				muxer.initVideo(videoW, videoH, videoPara.getFps());
			}
		}
	}

	public final void releaseMuxer() {
		if (muxer != null) {
			// Native code drops its muxer reference before the Java muxer is uninitialized and the
			// field cleared.
			lsMediaNative.ReleaseMuxer();
			muxer.unInit();
			muxer = null;
		}
	}

	/**
	 * 启动音频采集、编码、发送及写文件线程。
	 *
	 * @return true：启动成功,false：启动失败
	 */
	public final boolean startAudioLiveStream() {
		lsLogUtil.instance().i(lsMediaCaptureImpl, "startAudioLiveStream");

		// A second start while a recorder exists is rejected with STARTLIVESTREAMING_ERROR and
		// returns false, without starting any audio threads.
		if (this.audioRecorder == null) {
			audioRecorder = new AudioRecorder(this);
			if (isCustomSource()) {
				// For custom audio sources the microphone is disabled on the recorder.
				audioRecorder.micEnabled = false;
			}
			audioRecorder.setCallback(audioCallback);
			// Fixed capture settings: 64000 bps, 44100 Hz, 16 bits per sample, 2 channels and
			// audio source 0.
			audioRecorder.bitrate = 64000;
			audioRecorder.sampleRate = 44100;
			audioRecorder.bitsPerSample = 16;
			audioRecorder.channels = 2;
			audioRecorder.audioSource = 0;
			audioRecorder.setEnabled(true);
			audioRecorder.start();
			audioStarted = true;
			// 2、编码线程
			if (audioEncodeThread == null) {
				lsLogUtil.instance().i(lsMediaCaptureImpl, "start AudioEncodeThread");
				audioEncodeThread = new AudioEncodeThread(
					this);
				audioEncodeThread.running = true;
				audioEncodeThread.start();
			}

			// As with video, the send thread is skipped for MP4-only output and the write thread
			// runs only for non-RTMP output with autoRecord.
			if (liveStreamingPara.getFormatType() != FormatType.MP4) {
				// 3、打包发送线程

				if (audioSendThread == null) {
					lsLogUtil.instance().i(lsMediaCaptureImpl, "start AudioSendPacketThread");
					audioSendThread = new AudioSendThread(
						this);
					audioSendThread.running = true;
					audioSendThread.start();
				}
			}
			if (liveStreamingPara.getFormatType() != FormatType.RTMP) {
				// 4、写MP4文件线程
				if (audioWriteThread == null && liveStreamingPara.isAutoRecord()) {
					startAudioWriteThread();
				}

			}
			return true;

		} else {
			lsLogUtil
				.instance()
				.e(lsMediaCaptureImpl,
					"AudioRecorder is exist so error to startAudioLiveStream");
			sendHandlerMessage(STARTLIVESTREAMING_ERROR,
				"StartLiveStreaming Error");
			return false;
		}
	}

	public final void startAudioWriteThread() {
		lsLogUtil.instance().i(lsMediaCaptureImpl, "start startAudioWriteMP4");
		audioWriteThread = new AudioWriteThread(
			this);
		audioWriteThread.running = true;
		audioWriteThread.start();
	}

	public final void stopAudioWriteThread() {
		if (audioWriteThread != null) {
			lsLogUtil.instance().i(lsMediaCaptureImpl,
				"stop stopAudioWriteMP4");
			audioWriteThread.running = false;
			try {
				audioWriteThread.join(2000, 0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			audioWriteThread = null;
			lsLogUtil.instance().i(lsMediaCaptureImpl,
				"stop stopAudioWriteMP4 finish");
		}
	}

	public final void stopAudioLiveStream() {
		lsLogUtil.instance().i(lsMediaCaptureImpl, "stopAudioLiveStream");

		// The capture callback is dropped first; startFinished is cleared so a later start can
		// report completion again.
		audioCallback = null;
		startFinished = false;
		if (this.audioSendThread != null) {
			lsLogUtil.instance().i(lsMediaCaptureImpl,
				"stop AudioSendPacketThread");
			audioSendThread.running = false;
			try {
				audioSendThread.join(2000, 0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			audioSendThread = null;
		}
		stopAudioWriteThread();
		// 3、停止Audio编码器线程
		if (this.audioEncodeThread != null) {
			lsLogUtil.instance().i(lsMediaCaptureImpl, "stop AudioEncodeThread");
			audioEncodeThread.running = false;
			try {
				audioEncodeThread.join(2000, 0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			audioEncodeThread = null;
		}
		// 4.停止AudioRecorder
		if (audioRecorder != null) {
			lsLogUtil.instance().i(lsMediaCaptureImpl, "stop AudioRecorder");
			// The recorder loses its callback, is disabled and paused, then joined for at most
			// 2000 ms; audioStarted is cleared only when a recorder existed.
			audioRecorder.setCallback(null);
			audioRecorder.setEnabled(false);

			audioRecorder.paused = true;

			try {
				audioRecorder.join(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			audioRecorder = null;
			audioStarted = false;
		}
		stopAudioMuxer();
	}

	/**
	 * Runs only when CallbackHandler has set both release flags. Clearing them first means a
	 * second call before native release finishes does nothing.
	 */
	public final void releaseMedia() {
		lsLogUtil.instance().i(lsMediaCaptureImpl,
			LogBuilder.start("releaseMedia  mVideoRelease: ").append(videoReleased)
				.append(" mAudioRelease: ").append(audioReleased).toString());
		if (videoReleased && audioReleased) {
			videoReleased = false;
			audioReleased = false;

			Thread thread = new Thread("releaseMedia_thread") {
				@Override
				public void run() {
					lsLogUtil.instance().i(lsMediaCaptureImpl,
						"releaseMedia call lsMediaNative.UnInitOutMedia()");
					int ret = lsMediaNative.UnInitOutMedia(audioOnly);
					// mediaReleased is set before posting, so STOP_LIVESTREAMING_FINISHED takes
					// the final branch; a non-zero result posts STOPLIVESTREAMING_ERROR (listener
					// code 4) instead, and that final branch does not run.
					mediaReleased = true;
					if (ret != 0) {
						sendHandlerMessage(STOPLIVESTREAMING_ERROR,
							"stop livestreaming errorr");
					} else {
						sendHandlerMessage(STOP_LIVESTREAMING_FINISHED,
							"stop livestreaming finished");
					}
				}
			};
			thread.start();
		}
	}

	public final void sendHandlerMessage(int what, Object obj) {
		// The field is read once, so a concurrent teardown cannot null it between the check and
		// the send.
		Handler callbackHandler = handler;
		if (callbackHandler != null) {
			callbackHandler.sendMessage(callbackHandler.obtainMessage(what, obj));
		}
	}

	/**
	 * True for CustomAV or CustomAudio; the audio pause, resume and recorder setup use it.
	 */
	public final boolean isCustomSource() {
		return sourceType == SourceType.CustomAV
			|| sourceType == SourceType.CustomAudio;
	}

	private class HeartbeatTask extends TimerTask {
		@Override
		public void run() {
			// Heartbeats go out only while a stream is started and the last statistics second was
			// not bad.
			if ((videoStarted || audioStarted) && networkGood) {
				if (heartbeatSender != null) {
					heartbeatSender.sendHeartbeat(needHeartbeat);
				}
			}
		}
	}

	/**
	 * Runs once on its own Timer thread and polls, with no time limit, until the format's flags
	 * are clear, then posts STOP_LIVESTREAMING_FINISHED and cancels its Timer.
	 */
	private class FinishCheckTask extends TimerTask {
		public Timer timer;

		public FinishCheckTask(Timer timer) {
			this.timer = timer;
		}

		@Override
		public void run() {
			if (MediaCaptureImpl.this.liveStreamingPara.getFormatType() == FormatType.RTMP_AND_MP4) {
				// RTMP_AND_MP4 waits on all the pause flags and videoSendBusy; RTMP leaves out the
				// mux flags; MP4 leaves out the send-paused flags but still waits on
				// videoSendBusy.
				while (audioEncodePaused || audioWritePaused
					|| videoSendBusy || videoSendPaused
					|| audioSendPaused || videoWritePaused
					|| videoEncodePaused || audioMuxPaused
					|| videoMuxPaused) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						lsLogUtil.instance().e(lsMediaCaptureImpl,
							"error : ", e);
					}
				}
			} else if (MediaCaptureImpl.this.liveStreamingPara
				.getFormatType() == FormatType.RTMP) {
				while (audioEncodePaused || audioWritePaused
					|| videoSendBusy || videoSendPaused
					|| audioSendPaused || videoWritePaused
					|| videoEncodePaused) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						lsLogUtil.instance().e(lsMediaCaptureImpl,
							"error : ", e);
					}
				}
				// The RTMP branch posts and cancels itself, with the same effect as the shared
				// code after the branches; other format types post at once.
				sendHandlerMessage(STOP_LIVESTREAMING_FINISHED, null);
				timer.cancel();
				return;
			} else if (MediaCaptureImpl.this.liveStreamingPara
				.getFormatType() == FormatType.MP4) {
				while (audioEncodePaused || audioWritePaused
					|| videoSendBusy || audioMuxPaused
					|| videoMuxPaused || videoWritePaused
					|| videoEncodePaused) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						lsLogUtil.instance().e(lsMediaCaptureImpl,
							"error : ", e);
					}
				}
			}
			sendHandlerMessage(STOP_LIVESTREAMING_FINISHED, null);
			timer.cancel();
		}
	}

	private class StatsTask extends TimerTask {

		public boolean statsEnabled = true;

		public StatsTask(boolean enableUpload) {
			statsEnabled = enableUpload;
		}

		@Override
		public void run() {
			// Statistics are read and posted to the listener every second even when uploading is
			// disabled; the same object is reused and overwritten on the next run.
			if (!fillStatistics(statistics)) {
				lsLogUtil.instance().e(lsMediaCaptureImpl,
					"getStaticsData error");
			}

			sendHandlerMessage(STATISTICS_UPDATE,
				MediaCaptureImpl.this.statistics);
			if (statsEnabled) {
				statTimestamps[statsIndex] = System.currentTimeMillis();
				encodeFpsHistory[statsIndex] = statsValues[0];
				encodeBitrateHistory[statsIndex] = statsValues[1];
				setFpsHistory[statsIndex] = statsValues[4];
				setBitrateHistory[statsIndex] = statsValues[5];
				audioBitrateHistory[statsIndex] = statsValues[8];
				videoSendBitrateHistory[statsIndex] = statsValues[9];
				audioSendBitrateHistory[statsIndex] = statsValues[10];
				totalSendBitrateHistory[statsIndex] = statsValues[11];
				if (videoManager != null) {
					// The VideoManager decimator's input frame rate is truncated to a whole
					// number; 0 is stored without a VideoManager or decimator.
					inputFpsHistory[statsIndex] = (long) (videoManager.decimator == null ? 0.0f
						: videoManager.decimator.getInputFrameRate());
				} else {
					inputFpsHistory[statsIndex] = 0;
				}
				videoPreProcessTimeHistory[statsIndex] = statsValues[12];
				videoEncodeTimeHistory[statsIndex] = statsValues[13];
				videoMuxSendTimeHistory[statsIndex] = statsValues[14];
				audioPreProcessTimeHistory[statsIndex] = statsValues[15];
				audioEncodeTimeHistory[statsIndex] = statsValues[16];
				audioMuxSendTimeHistory[statsIndex] = statsValues[17];
				writeFrameTimeHistory[statsIndex] = statsValues[18];
				// networkLevelHistory takes statsValues[20], the send buffer queue count, not slot
				// 19, which fillStatistics uses as the network level.
				networkLevelHistory[statsIndex] = statsValues[20]; // queue
				cameraStateHistory[statsIndex] = statsValues[21]; // cast
				int captureWidth = 0;
				int captureHeight = 0;
				if (videoManager != null) {
					captureWidth = videoManager.width;
					captureHeight = videoManager.height;
				}
				// Encoded size comes from native statistics, while the set size is the
				// VideoManager capture size, 0x0 without a manager.
				encodeResolutionHistory[statsIndex] = statsValues[2]
					+ "x" + statsValues[3];
				setResolutionHistory[statsIndex] = captureWidth + "x"
					+ captureHeight;

				// Memory values are divided by 1024 and labeled MB; the entry is null without a
				// helper or context.
				memoryInfoHistory[statsIndex] = systemInfoHelper != null
					&& context != null ? String.format(Locale.getDefault(),
					"app=%dMB free=%dMB total=%dMB",
					systemInfoHelper.getAppMemorySize(context) / 1024,
					systemInfoHelper.getFreeMemorySize(context) / 1024L,
					systemInfoHelper.getTotalMemory() / 1024L) : null;
				int cpuNum = systemInfoHelper.getCpuNum();
				float[] cpuRateNoSleep = systemInfoHelper.getCpuRateNoSleep();
				cpuInfoHistory[statsIndex] = cpuRateNoSleep != null ? String.format(
					Locale.getDefault(), "num=%d app=%.2f%% total=%.2f%%",
					cpuNum,
					cpuRateNoSleep[0],
					cpuRateNoSleep[1]) : null;
				streamModeHistory[statsIndex] = streamMode;
				statsIndex++;
				// 每60次上报一次
				if (statsIndex == 60) {
					statsIndex = 0;
					if (statsReporter != null) {
						statsReporter.report(statTimestamps,
							encodeResolutionHistory, setResolutionHistory,
							encodeFpsHistory,
							encodeBitrateHistory,
							setFpsHistory, setBitrateHistory,
							audioBitrateHistory,
							videoSendBitrateHistory,
							audioSendBitrateHistory,
							totalSendBitrateHistory, inputFpsHistory,
							videoPreProcessTimeHistory,
							videoEncodeTimeHistory,
							videoMuxSendTimeHistory,
							audioPreProcessTimeHistory,
							audioEncodeTimeHistory,
							audioMuxSendTimeHistory,
							writeFrameTimeHistory,
							networkLevelHistory,
							cpuInfoHistory,
							memoryInfoHistory,
							streamModeHistory,
							cameraStateHistory,
							extraJson);
					}
				}
			}
		}
	}

	/**
	 * Runs on callbackThread's looper, so listener calls arrive on that background thread. The two
	 * report flags make process errors reach the listener at most once for the life of this
	 * handler.
	 */
	public class CallbackHandler extends Handler {

		public boolean reportAudioError = true;

		public boolean reportVideoError = true;

		public CallbackHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				// 停直播流完成
				case STOP_LIVESTREAMING_FINISHED: {
					// First delivery, from FinishCheckTask: native output is not yet released, so
					// both flags are set and releaseMedia starts native release, which posts this
					// message again.
					if (!mediaReleased) {
						videoReleased = true;
						audioReleased = true;
						lsLogUtil.instance().i(lsMediaCaptureImpl,
							"start releaseMedia");
						releaseMedia();
					} else if (messageListener != null) {
						// Audio-only restart: the listener gets 25, the core is initialized again
						// with an empty GslbOutParam and streaming restarts, then audioOnly is
						// cleared.
						if (audioOnly) {
							messageListener.handleMessage(25, null);
							initLiveStreamingCore(new GslbOutParam(), null);
							startLiveStreaming();
							audioOnly = false;
						} else {
							// With sdkManaged and no custom source, the handler and callback
							// thread are shut down, the muxer and native libraries released, the
							// listener told 25 and then dropped; in the other cases the listener
							// gets 25 before the muxer is released.
							if (sdkManaged || customSourceMode) {
								if (!customSourceMode) {
									if (handler != null) {
										// Pending callbacks are dropped and the handler is cleared
										// before the callback thread quits.
										handler.removeCallbacksAndMessages(null);
										handler = null;
									}
									if (!callbackThread.isInterrupted()) {
										try {
											callbackThread.quit();
											callbackThread.join(2000);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									releaseMuxer();
									if (sdkManaged) {
										lsLogUtil
											.instance()
											.i(lsMediaCaptureImpl,
												"call lsMediaNative.UnInitAll()");
										lsMediaNative.UnInitAll();
										lsLogUtil.instance().unInit();
									}
									messageListener
										.handleMessage(25, null);
									messageListener = null;
								} else {
									messageListener.handleMessage(25, null);
									releaseMuxer();
								}
							} else {
								messageListener.handleMessage(25, null);
								releaseMuxer();
							}
						}
						stopping = false;
						lsLogUtil
							.instance()
							.i(lsMediaCaptureImpl,
								LogBuilder
									.start("handleMessage......case STOP_LIVESTREAMING_FINISHED. mTotalRelease: ")
									.append(mediaReleased).toString());
					}
				}
				break;
				case QOS_STOP_LIVESTREAMING: {
					// Raised by video error -3; forwarded as listener code 17.
					lsLogUtil.instance().e(lsMediaCaptureImpl,
						"handleMessage......case QoS To Stop LiveStreaming.");
					if (messageListener != null) {
						messageListener.handleMessage(17, null);
					}

				}
				break;
				case INITLIVESTREAMING_OUTFILE_ERROR: {
					lsLogUtil.instance().e(lsMediaCaptureImpl,
						"handleMessage......case INITLIVESTREAMING_OUTFILE_ERROR.");
					if (messageListener != null) {
						messageListener.handleMessage(0, null);
					}
				}
				break;
				case INITLIVESTREAMING_VIDEO_ERROR: {
					lsLogUtil.instance().e(lsMediaCaptureImpl,
						"handleMessage......case INITLIVESTREAMING_VIDEO_ERROR.");
					if (messageListener != null) {
						messageListener.handleMessage(1, null);
					}
				}
				break;
				case INITLIVESTREAMING_AUDIO_ERROR: {
					lsLogUtil.instance().e(lsMediaCaptureImpl,
						"handleMessage......case INITLIVESTREAMING_AUDIO_ERROR.");
					if (messageListener != null) {
						messageListener.handleMessage(2, null);
					}
				}
				break;
				// 开始推流错误。
				case STARTLIVESTREAMING_ERROR: {
					// The reason text given to sendHandlerMessage travels as msg.obj and reaches
					// the listener with code 3, unlike the init errors above, which pass null.
					lsLogUtil.instance().e(lsMediaCaptureImpl,
						"handleMessage......case STARTLIVESTREAMING_ERROR.");
					if (messageListener != null) {
						messageListener.handleMessage(3, msg.obj);
					}
				}
				break;
				case STOPLIVESTREAMING_ERROR: {
					lsLogUtil.instance().e(lsMediaCaptureImpl,
						"handleMessage......case STOPLIVESTREAMING_ERROR.");
					if (messageListener != null) {
						messageListener.handleMessage(4, null);
					}
				}
				break;
				case AUDIOPROCESS_ERROR: {
					// Reported once; later audio process errors are dropped until a new handler is
					// created.
					if (reportAudioError) {
						lsLogUtil.instance().e(lsMediaCaptureImpl,
							"handleMessage......case AUDIOPROCESS_ERROR.");
						if (messageListener != null) {
							messageListener.handleMessage(5, null);
						}
						reportAudioError = false;
					}
				}
				break;
				case VIDEOPROCESS_ERROR: {
					if (reportVideoError) {
						lsLogUtil.instance().e(lsMediaCaptureImpl,
							"handleMessage......case VIDEOPROCESS_ERROR.");
						if (messageListener != null) {
							messageListener.handleMessage(6, null);
						}
						reportVideoError = false;
					}
				}
				break;

				case RTMP_URL_ERROR: {
					// Reported once per init; the heartbeat and stats timers stop, so bad-network
					// checks end, but the encode and send threads keep running until the session
					// is stopped.
					if (!urlErrorReported && messageListener != null) {
						lsLogUtil.instance().e(lsMediaCaptureImpl,
							"handleMessage......case RTMP_URL_ERROR.");
						stopHeartbeatTask();
						stopStatsTask();
						messageListener.handleMessage(8, null);
						urlErrorReported = true;
					}
				}
				break;
				case RTMP_URL_NOT_ADVALID: {
					lsLogUtil.instance().e(lsMediaCaptureImpl,
						"handleMessage......case Video Packet for HW Streaming.");
					// Unless native output is already released, both release flags are set, an
					// asynchronous stop is started and releaseMedia is called at once; the
					// listener then gets 18.
					if (!mediaReleased) {
						videoReleased = true;
						audioReleased = true;
						stopLiveStreaming();
						releaseMedia();
					}
					if (messageListener != null) {
						messageListener.handleMessage(18, null);
					}

				}
				break;
				case VIDEO_PREVIEW_FINISHED: {
					lsLogUtil.instance().i(lsMediaCaptureImpl,
						"handleMessage......case VIDEO_PREVIEW_FINISHED.");
					if (messageListener != null) {
						messageListener.handleMessage(23, null);
					}
				}
				break;
				case CHANGE_CAMERA_FINISHED: {
					lsLogUtil.instance().i(lsMediaCaptureImpl,
						"handleMessage......case Switch Camera Finished");
					if (messageListener != null) {
						messageListener.handleMessage(30, msg.obj);
					}
				}
				break;
				case GET_COOKIE_ERROR: {
					lsLogUtil.instance().i(lsMediaCaptureImpl,
						"handleMessage......case URL Not Authenticated");
					if (messageListener != null) {
						messageListener.handleMessage(9, msg.obj);
					}
				}
				break;
				case WATER_HW_ERROR: {
					lsLogUtil.instance().e(lsMediaCaptureImpl,
						"handleMessage......case WaterMark Init Error");
					if (messageListener != null) {
						messageListener.handleMessage(19, msg.obj);
					}
				}
				break;
				case WATER_MARK_ERROR: {
					lsLogUtil
						.instance()
						.e(lsMediaCaptureImpl,
							"handleMessage......case WaterMark Pic Out Of Video Error");
					if (messageListener != null) {
						messageListener.handleMessage(20, msg.obj);
					}
				}
				break;
				case WATER_PARA_ERROR: {
					lsLogUtil
						.instance()
						.e(lsMediaCaptureImpl,
							"handleMessage......case WaterMark Para Illegal Error");
					if (messageListener != null) {
						messageListener.handleMessage(21, msg.obj);
					}
				}
				break;
				case PREVIEW_NOT_SUPPORT: {
					lsLogUtil
						.instance()
						.e(lsMediaCaptureImpl,
							"handleMessage......case Camera Preview Size Not Support Error");
					if (messageListener != null) {
						messageListener.handleMessage(22, msg.obj);
					}
				}
				break;
				case LIVESTREAMING_FINISHED: {
					lsLogUtil
						.instance()
						.i(lsMediaCaptureImpl,
							"handleMessage......case Start livestreaming Finished");
					if (messageListener != null) {
						messageListener.handleMessage(24, msg.obj);
					}
				}
				break;
				case SEND_STATICS_LOG_FINISHED: {
					lsLogUtil
						.instance()
						.i(lsMediaCaptureImpl,
							"handleMessage......case Send Statics Log Finished");
					if (messageListener != null) {
						messageListener.handleMessage(31, msg.obj);
					}
				}
				break;
				case SEND_STATICS_LOG_FAILED: {
					lsLogUtil
						.instance()
						.e(lsMediaCaptureImpl,
							"handleMessage......case Send Statics Log Error");
					if (messageListener != null) {
						messageListener.handleMessage(10, msg.obj);
					}
				}
				break;
				case AUDIO_SAMPLERATE_NOT_SUPPORT: {
					lsLogUtil
						.instance()
						.e(lsMediaCaptureImpl,
							"handleMessage......case Audio sampleRate not support");
					if (messageListener != null) {
						messageListener.handleMessage(13, msg.obj);
					}
				}
				break;
				case AUDIO_PARAMETER_ERROR: {
					lsLogUtil
						.instance()
						.e(lsMediaCaptureImpl,
							"handleMessage......case Audio parameters are not supported by the hardware");
					if (messageListener != null) {
						messageListener.handleMessage(14, msg.obj);
					}
				}
				break;
				case AUDIO_NEW_INSTANCE_FAILED: {
					lsLogUtil
						.instance()
						.e(lsMediaCaptureImpl,
							"handleMessage......case Audio new AudioRecord Instance failed");
					if (messageListener != null) {
						messageListener.handleMessage(15, msg.obj);
					}
				}
				break;
				case AUDIO_START_RECORD_FAILED: {
					lsLogUtil
						.instance()
						.e(lsMediaCaptureImpl,
							"handleMessage......case Audio startRecording failed");
					if (messageListener != null) {
						messageListener.handleMessage(16, msg.obj);
					}
				}
				break;
				case STOP_VIDEO_RECORD_FINISHED: {
					lsLogUtil
						.instance()
						.i(lsMediaCaptureImpl,
							"handleMessage......case Stop Video Capture Finished");
					if (messageListener != null) {
						messageListener.handleMessage(26, msg.obj);
					}
				}
				break;
				case STOP_AUDIO_RECORD_FINISHED: {
					lsLogUtil.instance().i(lsMediaCaptureImpl,
						"handleMessage......case Stop Audio Capture Finished");
					if (messageListener != null) {
						messageListener.handleMessage(28, msg.obj);
					}
				}
				break;
				case SERVER_COMMAND_STOP_LIVESTREAMING: {
					lsLogUtil
						.instance()
						.i(lsMediaCaptureImpl,
							"handleMessage......case Server Command Stop Livestreaming");
					if (messageListener != null) {
						messageListener.handleMessage(32, msg.obj);
					}
				}
				break;
				case PREVIEW_SIZE_ERROR: {
					if (messageListener != null) {
						messageListener.handleMessage(33, msg.obj);
					}
				}
				break;
				case SET_CAMERA_ID_ERROR: {
					lsLogUtil.instance().e(lsMediaCaptureImpl,
						"handleMessage......case Set Camera ID Error");
					if (messageListener != null) {
						messageListener.handleMessage(38, msg.obj);
					}
				}
				break;
				case LOCATION_ERROR: {
					if (messageListener != null) {
						messageListener.handleMessage(11, msg.obj);
					}
				}
				break;
				case CAMERA_NOT_SUPPORT_FLASH: {
					lsLogUtil
						.instance()
						.i(lsMediaCaptureImpl,
							"handleMessage......case Camera Not Support Flash");
					if (messageListener != null) {
						messageListener.handleMessage(34, msg.obj);
					}
				}
				break;
				case STATISTICS_UPDATE: {
					// Forwards the shared Statistics object, which StatsTask overwrites on the
					// next second.
					if (messageListener != null) {
						messageListener.handleMessage(35, msg.obj);
					}
				}
				break;
				case BAD_NETWORK: {
					lsLogUtil.instance().i(lsMediaCaptureImpl,
						"handleMessage......case Bad Network Detect");
					// Posted by fillStatistics after 10 bad seconds in a row.
					if (messageListener != null) {
						messageListener.handleMessage(36, msg.obj);
					}
				}
				break;
				case GET_SCREEN_SHOT_FINISHED: {
					lsLogUtil.instance().i(lsMediaCaptureImpl,
						"handleMessage......case ScreenShot Finished");
					if (messageListener != null) {
						messageListener.handleMessage(37, msg.obj);
					}
				}
				break;
				case CAMERA_ERROR: {
					lsLogUtil.instance().e(lsMediaCaptureImpl,
						"handleMessage......case Video Preview Error");
					if (messageListener != null) {
						messageListener.handleMessage(7, msg.obj);
					}
				}
				break;
				case AUDIO_NO_PREMISSION: {
					// After the permission error reaches the listener as 12, streaming is stopped;
					// stopLiveStreaming ignores the call if a stop is already running.
					lsLogUtil
						.instance()
						.e(lsMediaCaptureImpl,
							"handleMessage......case Audio Record Error, Permission Denied");
					if (messageListener != null) {
						messageListener.handleMessage(12, msg.obj);
					}
					stopLiveStreaming();
				}
				break;
				case GRAFFITI_PARA_ERROR: {
					lsLogUtil.instance().e(lsMediaCaptureImpl,
						"handleMessage......case Graffiti Parameter Error");
					if (messageListener != null) {
						messageListener.handleMessage(39, msg.obj);
					}
				}
				break;
				case MIX_AUDIO_FINISHED: {
					lsLogUtil.instance().i(lsMediaCaptureImpl,
						"handleMessage......case Mix Audio Finished");
					if (messageListener != null) {
						messageListener.handleMessage(40, msg.obj);
					}
				}
				break;
				case URL_FORMAT_ERROR: {
					lsLogUtil.instance().e(lsMediaCaptureImpl,
						"handleMessage......case URL Format Not Right");
					if (messageListener != null) {
						messageListener.handleMessage(41, msg.obj);
					}
				}
				break;
				case RTMP_URL_IS_EMPTY: {
					lsLogUtil.instance().e(lsMediaCaptureImpl,
						"handleMessage......case URL Is Empty");
					if (messageListener != null) {
						messageListener.handleMessage(42, msg.obj);
					}
				}
				break;
				default:
					break;
			}

			// Called after every case, including codes not handled above.
			super.handleMessage(msg);
		}
	}

}

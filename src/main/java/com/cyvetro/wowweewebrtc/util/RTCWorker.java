/*
 * Runs one WebRTC audio/video call on Android through a shared singleton. init sets up the GL
 * view, renderers, audio routing and media constraints. callTargetId (caller) or
 * answerCallFromTargetId (callee) then builds a PeerConnection with a local camera and microphone
 * stream, plus a data channel for the caller. Outgoing offers, answers, ICE candidates and byes
 * are wrapped as JSON and handed to the RTCWorkerObserver for delivery. Incoming JSON goes through
 * processMessage, which sets the remote description, queues or applies candidates and reports call
 * events back to the observer. The SDPObserver orders describe/send/drain steps, and
 * disconnectAndExit tears the call down once, guarded by quit.
 */
package com.cyvetro.wowweewebrtc.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class RTCWorker {
	
	/**
	 * Shared instance returned by getInstance, created on its first call.
	 */
	public static RTCWorker instance;
	private Activity activity;
	private Toast logToast;
	private Handler ringTimerHandler;
	private Runnable ringTimerRunnable;

	/**
	 * Holds remote ICE candidates that arrive before the descriptions are in place.
	 * drainRemoteCandidates applies them and then sets this field to null, and from then on
	 * processMessage applies candidates directly. Teardown also nulls it, and initVariable
	 * recreates it for the next call.
	 */
	private LinkedList<IceCandidate> queuedRemoteCandidates = new LinkedList<IceCandidate>();
	
	// Synchronize on quit to avoid teardown-related crashes.
	private Boolean quit = false;
    
	/**
	 * Assigned in onCreateSuccess, which aborts if it is already set. It is cleared on teardown,
	 * so each call creates exactly one local description.
	 */
	private SessionDescription localSdp; // either offer or answer SDP
	private VideoRenderer.Callbacks localRender;
	/**
	 * Remote description parsed in processMessage. A callee has no PeerConnection yet when the
	 * offer arrives, so answerCall applies this stored value later.
	 */
	private SessionDescription sdp;
    
	private VideoRenderer.Callbacks remoteRender;
	private AppRTCGLView vsv;
	private ViewGroup videoView;
	private VideoSource localVideoSource;
	private TextView hudView;

	private DataChannel dc;

	private PeerConnectionFactory factory;
	private PeerConnection pc;
	private PCObserver pcObserver = new PCObserver();
	private SDPObserver sdpObserver = new SDPObserver();
	private boolean factoryStaticInitialized;

	public static final String KEY_ICE_UNKNOWN = "unkown";
	public static final String KEY_ICE_PWD = "password";
	public static final String KEY_ICE_STUN = "stun";
	public static final String KEY_ICE_TURN = "turn";
	public static final String KEY_ICE_USERNAME = "username";
	
	private static final String TAG = "RTCWorker";
	
	private RTCWorkerObserver rtcWorkerObserver;

	private Point displaySize;
	
	private boolean isReceiveBye;

	/**
	 * Ring timeout in milliseconds (20 seconds). If the call is not answered, accepted or
	 * cancelled within this time, the ring timer calls hangupCall.
	 */
	private long RING_DURATION = 20000; 
	private long ringTimer = RING_DURATION;

	private AudioTrack localAudioTrack;
	private VideoTrack localVideoTrack;
	private VideoCapturer localVideoCapture;

	/**
	 * Set by callTargetId. It decides whether onSetSuccess sends an offer or an answer, and
	 * whether createOffer and createDataChannel do anything.
	 */
	boolean isInitiator;
	private MediaStream localStream;
	private MediaConstraints pcConstraints;
	private MediaConstraints sdpMediaConstraints;
	private MediaConstraints videoConstraints;

	/**
	 * If this is still null when a call starts, startTaskAsInitiator fills it with the single
	 * default TURN entry built from the fields below.
	 */
	private List<PeerConnection.IceServer> iceServers;

	/**
	 * The default TURN server, used only when neither setIceServer nor addIceServerConfig supplied
	 * a list.
	 */
	private String TURN_URL = "turn:203.0.113.10:3478";
	private String TURN_USERNAME = "turnuser";
	private String TURN_CREDENTIAL = "YOUR_TURN_CREDENTIAL";

	// remote peers of the call; the first entry is the current target
	private List<String> targetIdList = new ArrayList<String>();
	/**
	 * Static flag set by rejectCallFromTargetId and hangupCall, and cleared by initVariable and by
	 * an incoming offer or answer. On a remote bye it is passed to disconnectAndExit and decides
	 * whether this side also sends a bye.
	 */
	private static boolean isRejectCall;

	/**
	 * True from PeerConnection creation until teardown. When a bye arrives while it is false, the
	 * call never started (it was still ringing), so the observer gets rtcCancelCall.
	 */
	boolean isRTCTaskStarted = false;

	public static RTCWorker getInstance(){
		if(instance == null){
			instance  = new RTCWorker();
		}
		return instance;
	}

	private void toggleHUD() {
		if (hudView.getVisibility() == View.VISIBLE) {
			hudView.setVisibility(View.INVISIBLE);
		} else {
			hudView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds one text line per stats report whose id is bweforvideo, shortening each value name.
	 * For example, googAvailableSendBandwidth loses goog, then Available, then Bandwidth, leaving
	 * "Send=<value> ".
	 */
	private void updateHUD(StatsReport[] reports) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < reports.length; i++) {
			StatsReport report = reports[i];

			// Only the bandwidth estimation report is shown.
			if (!report.id.equals("bweforvideo")) {
				continue;
			}
			for (StatsReport.Value value : report.values) {
				String name = value.name.replace("goog", "");
				name = name.replace("Available", "");
				name = name.replace("Bandwidth", "");
				name = name.replace("Bitrate", "");
				name = name.replace("Enc", "");
				b.append(name).append("=").append(value.value).append(" ");
			}
			b.append("\n");
		}
		
		// The old HUD text is appended after the new lines, so the newest stats appear first and
		// the text keeps growing with each poll.
		b.append(hudView.getText());
		hudView.setText(b.toString());
	}

	// Put a |key|->|value| mapping in |json|.
	private static void jsonPut(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	// Abort if |shouldBeTrue| is false.
	private static void abortUnless(boolean shouldBeTrue, String msg) {
		if (!shouldBeTrue) {
			throw new RuntimeException(msg);
		}
	}

	// Mangle SDP to prefer ISAC/16000 over any other audio codec.
	private static String preferISAC(String sdpDescription) {
		String[] lines = sdpDescription.split("\r\n");
		int mLineIndex = -1;
		String isac16kRtpMap = null;
		Pattern isac16kPattern = Pattern.compile("^a=rtpmap:(\\d+) ISAC/16000[\r]?$");
		// The scan stops as soon as both the audio m-line and the ISAC payload type are found, in
		// whatever order they appear.
		for (int i = 0;
				(i < lines.length) && (mLineIndex == -1 || isac16kRtpMap == null);
				++i) {
			if (lines[i].startsWith("m=audio ")) {
				mLineIndex = i;
				continue;
			}
			Matcher isac16kMatcher = isac16kPattern.matcher(lines[i]);
			if (isac16kMatcher.matches()) {
				isac16kRtpMap = isac16kMatcher.group(1);
			}
		}
		if (mLineIndex == -1) {
			Log.d(TAG, "No m=audio line, so can't prefer iSAC");
			return sdpDescription;
		}
		if (isac16kRtpMap == null) {
			Log.d(TAG, "No ISAC/16000 line, so can't prefer iSAC");
			return sdpDescription;
		}
		// The first three space-separated tokens (media, port, proto) are copied as they are. The
		// m-line therefore needs at least three tokens, or the index runs past the array.
		String[] origMLineParts = lines[mLineIndex].split(" ");
		StringBuilder newMLine = new StringBuilder();
		int origPartIndex = 0;
		// Format is: m=<media> <port> <proto> <fmt> ...
		newMLine.append(origMLineParts[origPartIndex++]).append(" ");
		newMLine.append(origMLineParts[origPartIndex++]).append(" ");
		newMLine.append(origMLineParts[origPartIndex++]).append(" ");
		newMLine.append(isac16kRtpMap);
		// Every remaining format except the ISAC one is re-added in its original order, so the
		// ISAC type is not listed twice.
		for (; origPartIndex < origMLineParts.length; ++origPartIndex) {
			if (!origMLineParts[origPartIndex].equals(isac16kRtpMap)) {
				newMLine.append(" ").append(origMLineParts[origPartIndex]);
			}
		}
		lines[mLineIndex] = newMLine.toString();
		StringBuilder newSdpDescription = new StringBuilder();
		// The SDP is rejoined with CRLF after every line, including the last one.
		for (String line : lines) {
			newSdpDescription.append(line).append("\r\n");
		}
		return newSdpDescription.toString();
	}

	// Logging hook; currently does nothing.
	public void logAndToast(String msg) {
	}
	
	/**
	 * Creates an invisible, semi-transparent text overlay on top of the activity's content. The
	 * stats poller only queries stats while this view is visible.
	 */
	private void initTestPopup(){
		hudView = new TextView(activity);
		hudView.setTextColor(Color.BLACK);
		hudView.setBackgroundColor(Color.WHITE);
		hudView.setAlpha(0.4f);
		hudView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 5.0f);
		hudView.setVisibility(View.INVISIBLE);
		activity.addContentView(hudView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Must run before any call. The PeerConnection globals are initialized only once per instance,
	 * and the constraints that startTaskAsInitiator later reads are built here. The container
	 * itself is attached separately by initVideoView.
	 */
	public void init(Activity activity, ViewGroup videoView, Point displaySize, RTCWorkerObserver rtcWorkerObserver) {

		this.displaySize = displaySize;
		this.activity = activity;
		this.rtcWorkerObserver = rtcWorkerObserver;

		initTestPopup();

		vsv = new AppRTCGLView(activity, displaySize);
		VideoRendererGui.setView(vsv);
        // VideoRendererGui coordinates are percentages. The remote video fills the whole view, and
        // the local preview is a 25% by 25% inset at 10%, 5%.
        remoteRender = VideoRendererGui.create(0, 0, 100, 100);
        localRender = VideoRendererGui.create(10, 5, 25, 25);
        
		vsv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		
		if (!factoryStaticInitialized) {
			abortUnless(PeerConnectionFactory.initializeAndroidGlobals(
					activity, true, true),
					"Failed to initializeAndroidGlobals");
			factoryStaticInitialized = true;
		}

		// With a wired headset, audio uses MODE_IN_CALL and the speaker is turned off. Otherwise
		// it uses MODE_IN_COMMUNICATION with the speakerphone on.
		AudioManager audioManager =
			((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
		boolean isWiredHeadsetOn = audioManager.isWiredHeadsetOn();
		audioManager.setMode(isWiredHeadsetOn ? AudioManager.MODE_IN_CALL : AudioManager.MODE_IN_COMMUNICATION);
		audioManager.setSpeakerphoneOn(!isWiredHeadsetOn);
		setConstraints();
	}
	
	/**
	 * Adds the GL view created by init to the given container. vsv must be non-null here, and
	 * teardown sets it to null.
	 */
	public void initVideoView(ViewGroup videoView){

		this.videoView = videoView;
		this.videoView.addView(vsv);
		this.videoView.setVisibility(View.VISIBLE);
	}
	
	public void initVariable(){
		if(queuedRemoteCandidates == null){
			queuedRemoteCandidates = new LinkedList<IceCandidate>();
		}
		quit = false;
		isRejectCall = false;
	}

	/**
	 * The connection constraints enable SCTP data channels and DTLS-SRTP key agreement. Local
	 * capture is limited to between 160x120 and 320x240 at 5 to 25 fps.
	 */
	private void setConstraints(){
		pcConstraints = new MediaConstraints();
		pcConstraints.optional.add(new MediaConstraints.KeyValuePair("internalSctpDataChannels", "true"));
		pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
		pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
		pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

		sdpMediaConstraints = new MediaConstraints();
		sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
		sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

		videoConstraints = new MediaConstraints();
		videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", "320"));
		videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minWidth", "160"));
		videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", "240"));
		videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minHeight", "120"));
		videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", "25"));
		videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minFrameRate", "5"));
		videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googLeakyBucket", "true"));

	}
	
	/**
	 * Restarts the ring countdown by cancelling any pending run and posting hangupCall after
	 * RING_DURATION. It records targetId, and the first entry in the list is where every outgoing
	 * message is sent. Only the caller builds the PeerConnection right away; a callee waits for
	 * answerCallFromTargetId. new Handler() binds to the calling thread's Looper.
	 */
	public void callTargetId(boolean isInitiatorIn, String targetId){
		this.isInitiator =  isInitiatorIn;
		if(ringTimerHandler == null){
			ringTimerHandler = new Handler();
		}else{
			ringTimerHandler.removeCallbacks(ringTimerRunnable);
		}

		if(ringTimerRunnable == null){
			ringTimerRunnable = new Runnable() {
				@Override
				public void run() {
					hangupCall();
				}
			};
		}
		// The Runnable is created once and reused, which is what lets removeCallbacks cancel the
		// previous countdown.
		ringTimerHandler.postDelayed(ringTimerRunnable, RING_DURATION);
		if(targetId != null){
			targetIdList.add(targetId);
			Log.d("RovioRTCWorker", "--add target " + targetId + " size: " + targetIdList.size());
		}
		if(isInitiatorIn){
			startTaskAsInitiator(isInitiatorIn, targetId);
		}
	}

	/**
	 * Cancels the ring timer, then answerCall(false) builds the callee's PeerConnection, applies
	 * the stored remote offer and creates the answer.
	 */
	public void answerCallFromTargetId(String targetId){
		if(ringTimerHandler != null)
			ringTimerHandler.removeCallbacks(ringTimerRunnable);
		ringTimer = 0;
		sdpObserver.answerCall(false);
	}

	/**
	 * isRejectCall is set before teardown so disconnectAndExit sends a bye to the first target.
	 */
	public void rejectCallFromTargetId(){
		isRejectCall = true;
		disconnectAndExit(true);
		ringTimer = 0;
		if(ringTimerHandler != null)
			ringTimerHandler.removeCallbacks(ringTimerRunnable);
	}

	/**
	 * Also run by the ring timer when RING_DURATION passes with no answer.
	 */
	public void hangupCall(){
		isRejectCall = true;
		disconnectAndExit(true);
		ringTimer = 0;
		if(ringTimerHandler != null)
			ringTimerHandler.removeCallbacks(ringTimerRunnable);
	}

	/**
	 * Returns true only when a local video track exists and is enabled.
	 */
	public boolean localVideoEnabled(){
		return  localVideoTrack != null && localVideoTrack.enabled();
	}

	public void setLocalVideoEnabled(boolean isEnable){
		if(localVideoTrack != null){
			localVideoTrack.setEnabled(isEnable);
		}
	}

	public boolean localAudioEnabled(){
		return  localAudioTrack != null && localAudioTrack.enabled();
	}

	public void setLocalAudioEnabled(boolean isEnable){
		if(localAudioTrack != null){
			localAudioTrack.setEnabled(isEnable);
		}
	}

	public AudioTrack getLocalAudioTrack(){
		return localAudioTrack;
	}

	public VideoTrack getLocalVideoTrack(){
		return localVideoTrack;
	}

	/**
	 * Replaces the list used by the next PeerConnection. Passing null brings back the default TURN
	 * entry.
	 */
	public void setIceServer(List<PeerConnection.IceServer> iceServerList){
		this.iceServers = iceServerList;
	}

	public void addIceServerConfig(String url, String username, String credential) {
		if(null == iceServers){
			iceServers = new LinkedList<PeerConnection.IceServer>();
		}
		iceServers.add(new PeerConnection.IceServer(url, username, credential));
	}

	/**
	 * Builds the PeerConnection for either role. With isInitiatorIn true it also creates the data
	 * channel and an offer; with false it flushes the signalling messages queued by
	 * receiveMessage. A new factory is created each time, and teardown disposes it.
	 */
	public void startTaskAsInitiator(final boolean isInitiatorIn, String targetId) {
		// Teardown sets vsv to null, so the view and both renderers are rebuilt here for a later
		// call.
		if(vsv == null) {
			vsv = new AppRTCGLView(activity, displaySize);
			VideoRendererGui.setView(vsv);
			remoteRender = VideoRendererGui.create(0, 0, 100, 100);
			localRender = VideoRendererGui.create(10, 5, 25, 25);
		}

		if(iceServers == null){
			iceServers = new LinkedList<PeerConnection.IceServer>();
			iceServers.add(new PeerConnection.IceServer(TURN_URL, TURN_USERNAME, TURN_CREDENTIAL));
		}
		
		// Resets quit so both the stats poller and disconnectAndExit work for this call.
		initVariable();

		factory = new PeerConnectionFactory();
		isRTCTaskStarted = true;
		pc = factory.createPeerConnection(iceServers, pcConstraints, pcObserver);

		if(isInitiatorIn)
			createDataChannel(pc);

		// The poller captures this final copy because teardown sets the pc field to null.
		final PeerConnection finalPC = pc;
		// Polls connection stats every second while the HUD is visible.
		final Runnable repeatedStatsLogger = new Runnable() {
			public void run() {
				synchronized (quit) {
					if (quit) {
						return;
					}

					final Runnable statsLogger = this;
					// While the HUD is hidden the poller only reschedules itself. While visible,
					// the next poll is scheduled from onComplete, and getStats returning false
					// throws.
					if (hudView.getVisibility() == View.INVISIBLE) {
						vsv.postDelayed(statsLogger, 1000);
						return;
					}
					boolean success = finalPC.getStats(new StatsObserver() {
						@Override
						public void onComplete(final StatsReport[] reports) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									updateHUD(reports);
								}
							});
							for (StatsReport report : reports) {
								Log.d(TAG, "Stats: " + report.toString());
							}
							vsv.postDelayed(statsLogger, 1000);
						}
					}, null);
					if (!success) {
						throw new RuntimeException("getStats() return false!");
					}
				}
			}
		};
		if(null != vsv)
			vsv.postDelayed(repeatedStatsLogger, 1000);

		logAndToast("Creating local video source...");
		// One local stream carries one video and one audio track. renderLocalVideo later adds this
		// same stream to pc again.
		localStream = factory.createLocalMediaStream("ARDAMS");

		localVideoCapture = getVideoCapturer();
		localVideoSource = factory.createVideoSource(localVideoCapture, videoConstraints);
		localVideoTrack = factory.createVideoTrack("ARDAMSv0", localVideoSource);
		localAudioTrack = factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(new MediaConstraints()));
		localStream.addTrack(localVideoTrack);
		localStream.addTrack(localAudioTrack);
		pc.addStream(localStream, new MediaConstraints());
		Log.d("RovioRTCWorker", "--pc addStream");
		// For the caller, createOffer leads to onCreateSuccess, then setLocalDescription, then
		// onSetSuccess, which sends the offer.
		if(isInitiatorIn){
			pc.createOffer(sdpObserver, sdpMediaConstraints);
			Log.d("RovioRTCWorker", "--create offer");
			logAndToast("Waiting for ICE candidates...");
		}else{
			processAllSignallingMessages();
		}
	}

	/**
	 * Attaches the local preview renderer, adds the local stream again with pcConstraints, and
	 * tells the observer video has started. The callee runs this from answerCall, and the caller
	 * runs it when the answer arrives. pc and localVideoTrack must both exist.
	 */
	public void renderLocalVideo(){
		logAndToast("Creating local video source...");
		if(null != videoConstraints)
			localVideoTrack.addRenderer(new VideoRenderer(localRender));

		pc.addStream(localStream, pcConstraints);
		Log.d("RovioRTCWorker", "--pc addStream--");

		rtcWorkerObserver.rtcStartVideo();
	}

	/**
	 * Does nothing unless this side is the caller.
	 */
	public void createOffer(){
		if(isInitiator){
			logAndToast("Creating offer...");
			pc.createOffer(sdpObserver, sdpMediaConstraints);
		}
	}

	// Cycle through likely device names for the camera and return the first
	// capturer that works, or crash if none do.
	private VideoCapturer getVideoCapturer() {
		String[] cameraFacing = { "front", "back" };
		int[] cameraIndex = { 0, 1 };
		int[] cameraOrientation = { 0, 90, 180, 270 };
		for (String facing : cameraFacing) {
			for (int index : cameraIndex) {
				for (int orientation : cameraOrientation) {
					String name = "Camera " + index + ", Facing " +
							facing + ", Orientation " + orientation;
					VideoCapturer capturer = VideoCapturer.create(name);
					if (capturer != null) {
						logAndToast("Using camera: " + name);
						return capturer;
					}
				}
			}
		}
		throw new RuntimeException("Failed to open capturer");
	}
	
	// Implementation detail: handle offer creation/signaling and answer setting,
	// as well as adding remote ICE candidates once the answer SDP is set.
	private class SDPObserver implements SdpObserver {
		@Override
		public void onCreateSuccess(SessionDescription origSdp) {
			abortUnless(localSdp == null, "multiple SDP create?!?");
			// The ISAC preference is applied before setLocalDescription, so the description that
			// is set matches the one sent.
			SessionDescription sdp = new SessionDescription(origSdp.type,preferISAC(origSdp.description));
			localSdp = sdp;
			pc.setLocalDescription(sdpObserver, sdp);
			Log.d("RovioRTCWorker", "--setLocalDescription)");
		}

		/**
		 * Sends a JSON object with sdp, type, a nested payload of both, and "to" set to the first
		 * target, wrapped in a JSONArray for the array overload of rtcProcessSignalMsg. An empty
		 * target list throws, because only JSONException is caught.
		 */
		private void sendLocalDescription(){
			logAndToast("Sending " + localSdp.type);
			Log.d("RovioRTCWorker", "--send local description");
			try {
				JSONObject payloadJson = new JSONObject();
				jsonPut(payloadJson, "type", localSdp.type.canonicalForm());
				jsonPut(payloadJson, "sdp", localSdp.description);
				
				JSONArray mediaLines = new JSONArray();
				JSONObject json = new JSONObject();
				json.put("sdp", localSdp.description);
				json.put("type", localSdp.type.canonicalForm());
				json.put("payload", payloadJson);
				json.put("to", targetIdList.get(0));
				mediaLines.put(json);
				
				if(rtcWorkerObserver != null){
					rtcWorkerObserver.rtcProcessSignalMsg(mediaLines);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void answerCall(boolean isReject) {

			if(isReject){
				hangupCall();
			}else{
				logAndToast("Creating answer");
				// Builds the callee's PeerConnection without adding a target; the offer's sender
				// was already added by processMessage. sdp must hold the offer stored by
				// processMessage.
				startTaskAsInitiator(false, "");
				if(null != pc){
					pc.setRemoteDescription(sdpObserver, sdp);
					Log.d("RovioRTCWorker", "--set remote description");
					renderLocalVideo();
					// createAnswer leads to onCreateSuccess, then setLocalDescription, then
					// onSetSuccess, which sends the answer and drains the queued candidates.
					pc.createAnswer(this, sdpMediaConstraints);
					Log.d("RovioRTCWorker", "--create answer");
				}
			}
		}

		@Override
		public void onSetSuccess() {
			if (isInitiator) {
				if (pc.getRemoteDescription() != null) {
					// We've set our local offer and received & set the remote
					// answer, so drain candidates.
					drainRemoteCandidates();
				} else {
					// We've just set our local offer; send it.
					sendLocalDescription();
				}
			} else {
				if (pc.getLocalDescription() != null) {
					// We just set the answer; send it and drain candidates.
					sendLocalDescription();
					drainRemoteCandidates();
				} 
			}
		}

		@Override
		public void onCreateFailure(final String error) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					throw new RuntimeException("createSDP error: " + error);
				}
			});
		}

		@Override
		public void onSetFailure(final String error) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					throw new RuntimeException("setSDP error: " + error);
				}
			});
		}

		/**
		 * Adds every queued candidate, then sets the queue to null. After that, processMessage
		 * applies new candidates straight to pc instead of queueing them.
		 */
		private void drainRemoteCandidates() {
			if(queuedRemoteCandidates != null){
				synchronized (queuedRemoteCandidates){
					for (IceCandidate candidate : queuedRemoteCandidates) {
						pc.addIceCandidate(candidate);
						Log.d("RovioRTCWorker", "--pc add candidate -- " + candidate.sdp);
					}
				}
				

				queuedRemoteCandidates = null;
				Log.d("RovioRTCWorker", "queuedRemoteCandidates = null");
				
				Log.d("RovioRTCWorker", "--drainRemoteCandidates--");
			}
			
		}
	}

	/**
	 * Only queues the raw text; processAllSignallingMessages handles it once a callee starts its
	 * PeerConnection.
	 */
	public void receiveMessage(String message){
		sendQueue.add(message);
	}

	private LinkedList<String> sendQueue = new LinkedList<String>();

	/**
	 * Handles each queued message in arrival order and then empties the queue.
	 */
	public void processAllSignallingMessages(){
		synchronized (sendQueue){
			for(int i = 0 ; i < sendQueue.size() ; i++){
				processSignalingMessage(sendQueue.get(i));
			}
			sendQueue.clear();
		}
	}

	/**
	 * Used for outgoing messages. It parses the text only to check that it is JSON with a type key
	 * (a missing key throws) and then forwards the original string to the observer.
	 */
	public void processSignalingMessage(String data){
		JSONObject json;
		String type;
		try {
			json = new JSONObject(data);
			 type = (String) json.get("type");
			if(null != rtcWorkerObserver){
				rtcWorkerObserver.rtcProcessSignalMsg(data);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Handles incoming signalling. The message must contain type and from. Once a target is
	 * recorded, messages from anyone other than the first target are ignored; with an empty list,
	 * every sender is accepted.
	 */
	public void processMessage(String data) {
		JSONObject json;
		String type;
		try {
			json = new JSONObject(data);
			Log.d("RovioRTCWorker", "----receive messag---- " + json.toString());
			type = (String) json.get("type");
			String fromID = json.getString("from");
			
			boolean isReceiveFromTarget = true;
			if(null != targetIdList && !targetIdList.isEmpty() && !targetIdList.get(0).equals(fromID))
				isReceiveFromTarget = false;
			
			if(!isReceiveFromTarget)
				return;
			
			// The payload keys id, label and candidate mirror what onIceCandidate sends: sdpMid,
			// sdpMLineIndex and the candidate line.
			if (type.equals("candidate")) {
				JSONObject payload = json.getJSONObject("payload");
				IceCandidate candidate =
						new IceCandidate((String) payload.get("id"), payload.getInt("label"), (String) payload.get("candidate"));
				// Candidates that arrive after the remote description is set are still queued if
				// the drain has not happened yet; otherwise they go straight to pc. Without pc or
				// a remote description they are queued, or dropped if the queue is already null.
				if (pc != null && pc.getRemoteDescription() != null) {
					if(queuedRemoteCandidates != null) {
						synchronized (queuedRemoteCandidates){
							queuedRemoteCandidates.add(candidate);
							Log.d("RovioRTCWorker", "--candidate to queue -- " + candidate.sdp);
						}

					}else{
						pc.addIceCandidate(candidate);
						Log.d("RovioRTCWorker", "--pc 1 add candidate -- " + candidate.sdp);
					}
					rtcWorkerObserver.rtcAddCandidate("candidate");
				} else {
					Log.d("RovioRTCWorker", "-- no pc");
					if(queuedRemoteCandidates != null) {
						synchronized (queuedRemoteCandidates){
							queuedRemoteCandidates.add(candidate);
							Log.d("RovioRTCWorker", "--candidate to queue -- " + candidate.sdp);
						}
					}else{
						Log.d("RovioRTCWorker", "--candidate CANNOT add to queue -- " + candidate.sdp);
					}
				}
			} else if (type.equals("answer") || type.equals("offer")) {
				// The remote SDP gets the same ISAC preference. A caller already has pc and
				// applies it now, while a callee keeps it in sdp for answerCall.
				JSONObject payload = json.getJSONObject("payload");
				sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type),
						preferISAC((String) payload.get("sdp")));
				if(null != pc){
					pc.setRemoteDescription(sdpObserver, sdp);
					Log.d("RovioRTCWorker", "--set remote description");
				}
				
				if(null != rtcWorkerObserver){
					// These flags are reset so a new call can ring and be torn down again.
					quit = false;
					isRejectCall = false;
					if(type.equals("offer")){
						if(null != fromID){
							// The offer's sender is appended; on an empty list it becomes the
							// target for all replies.
							targetIdList.add(fromID);
							Log.d("RovioRTCWorker", "--add target " + fromID + " size: " + targetIdList.size());
						}
						if(null == queuedRemoteCandidates){
							Log.d("RovioRTCWorker", "--queuedRemoteCandidates is null, init");
							initVariable();
						}
						
						rtcWorkerObserver.rtcHandleIncomingCall(fromID);
					}else if(type.equals("answer")) {
						// An answer means the call was accepted, so the ring countdown is
						// cancelled before the local video is rendered.
						if(ringTimerHandler != null)
							ringTimerHandler.removeCallbacks(ringTimerRunnable);
						
						if(null == queuedRemoteCandidates){
							Log.d("RovioRTCWorker", "--queuedRemoteCandidates already drained");
						}
						
						rtcWorkerObserver.rtcReceiveCallRequest(fromID);
						renderLocalVideo();
					}
				}

			} else if (type.equals("bye")) {
				logAndToast("Remote end hung up; dropping PeerConnection");
				// After the observer hears about the cancel or end, this side sends its own bye
				// only if it had rejected or hung up itself.
				if(!isRTCTaskStarted && null != rtcWorkerObserver){
					rtcWorkerObserver.rtcCancelCall("bye");
				}
				disconnectAndExit(isRejectCall);
			} else if (type.equals("rovioType") || type.equals("screensize")) {
				Log.d("RovioRTCWorker", "~receive unkown msg " + type + " " + json.toString());
				if (null != rtcWorkerObserver) {
					rtcWorkerObserver.rtcWorkerDidReceiveUnknownMessageType(type, json);
				}
			} else {
				// Any other message type is treated as fatal.
				throw new RuntimeException("Unexpected message: " + data);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Tears down the current call at most once until quit is reset. The PeerConnection is closed
	 * and disposed before the video source and the factory. The optional bye is sent before the
	 * target list is cleared, because it uses the first entry.
	 */
	private void disconnectAndExit(boolean isCallBye) {
		synchronized (quit) {
			if (quit) {
				return;
			}
			quit = true;

			if (pc != null) {
				pc.close();
				pc.dispose();
				pc = null;
			}
			rtcWorkerObserver.rtcEndCall("bye");

			if (localVideoSource != null) {
				localVideoSource.dispose();
				localVideoSource = null;
			}
			
			if (factory != null) {
				factory.dispose();
				factory = null;
			}
			
			localStream = null;

			dc = null;
			
			// The bye repeats type and to both at the top level and inside payload, and goes out
			// through the observer like every other outgoing message.
			if(isCallBye && targetIdList.size() > 0){
				JSONObject j = new JSONObject();
				JSONObject p = new JSONObject();
				try {
					p.put("type", "bye");
					p.put("to", targetIdList.get(0));
					
					j.put("payload", p);
					j.put("type", "bye");
					j.put("to", targetIdList.get(0));

					processSignalingMessage(j.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
        
			}
			
			if(null != videoView && null != vsv){
				// a remote bye arrives on the socket's thread
				final ViewGroup oldVideoView = videoView;
				final AppRTCGLView oldVsv = vsv;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						oldVideoView.removeView(oldVsv);
					}
				});
			}
			vsv = null;

			rtcWorkerObserver.rtcStopRTCTask("bye");
			isRTCTaskStarted = false;
			
			// Sets the queue to null. The next call gets a new queue from initVariable or from an
			// incoming offer.
			if(null != queuedRemoteCandidates){
				synchronized (queuedRemoteCandidates){
					queuedRemoteCandidates.clear();
					queuedRemoteCandidates = null;
					Log.d("RovioRTCWorker", "queuedRemoteCandidates = null");
				}
			}

			sdp = null;
			localSdp = null;

			// The list is cleared only after the bye above has read its first entry.
			targetIdList.clear();
			
			sdpObserver = null;
			// The next call gets fresh SDP and PeerConnection observers.
			sdpObserver = new SDPObserver();
			
			pcObserver = null;
			pcObserver = new PCObserver();
		}
	}


	/**
	 * Returns the live list, not a copy. setTargetIdList swaps in the caller's own list, which is
	 * then cleared on teardown.
	 */
	public List<String> getTargetIdList() {
		return targetIdList;
	}

	public void setTargetIdList(List<String> targetIdList) {
		this.targetIdList = targetIdList;
	}

	// Implementation detail: observe ICE & stream changes and react accordingly.
	private class PCObserver implements PeerConnection.Observer {

		@Override
		public void onIceCandidate(final IceCandidate candidate) {
			JSONObject payloadJson = new JSONObject();
			jsonPut(payloadJson, "type", "candidate");
			jsonPut(payloadJson, "label", candidate.sdpMLineIndex);
			jsonPut(payloadJson, "id", candidate.sdpMid);
			jsonPut(payloadJson, "candidate", candidate.sdp);

			JSONObject json = new JSONObject();
			jsonPut(json, "type", "candidate");
			jsonPut(json, "payload", payloadJson);
			jsonPut(json, "to", targetIdList.get(0));

			processSignalingMessage(json.toString());
		}

		@Override
		public void onError() {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					throw new RuntimeException("PeerConnection error!");
				}
			});
		}

		@Override
		public void onSignalingChange(PeerConnection.SignalingState newState) {
			System.out.println();
		}

		@Override
		public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
			System.out.println();
		}

		@Override
		public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
			System.out.println();

		}

		@Override
		public void onAddStream(final MediaStream stream) {
			abortUnless(stream.audioTracks.size() <= 1 &&stream.videoTracks.size() <= 1,
					"Weird-looking stream: " + stream);
			if (stream.videoTracks.size() == 1) {
				stream.videoTracks.get(0).addRenderer(new VideoRenderer(remoteRender));
				logAndToast("Create remote render");
				rtcWorkerObserver.rtcStartRTCTask("");
				Log.d("RovioRTCWorker", "--add remoteRender--");
				
			}
		}

		@Override
		public void onRemoveStream(final MediaStream stream) {
			// Disposes only the first remote video track.
			if (stream.videoTracks.size() > 0) stream.videoTracks.get(0).dispose();
		}

		@Override
		public void onDataChannel(final DataChannel dc) {
			System.out.println(dc.bufferedAmount());
			RTCWorker.this.dc = dc;
			RTCWorker.this.dc.registerObserver(new DataChannelObserver());

		}

		@Override
		public void onRenegotiationNeeded() {
			System.out.println();
		}
	}

	/**
	 * Acts only when the isInitiator field is true; callTargetId sets it before this runs. If
	 * creation fails, the exception is printed and dc stays as it was.
	 */
	private void createDataChannel(PeerConnection pc){
		DataChannel.Init init = new DataChannel.Init();
		if(isInitiator){
			try {

				dc = pc.createDataChannel("RobotCommunication", init);
				dc.registerObserver(new DataChannelObserver());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the text as UTF-8 in a buffer flagged as binary. Nothing is sent when no channel
	 * exists.
	 */
	public void dataChannelSendData(String content){
		if(dc != null){
			DataChannel.Buffer buffer = new DataChannel.Buffer(ByteBuffer.wrap(content.getBytes(Charset.forName("UTF-8"))), true);
			dc.send(buffer);
		}
	}

	public class DataChannelObserver implements DataChannel.Observer {
		@Override
		public void onStateChange() {
		}

		@Override
		public void onMessage(DataChannel.Buffer buffer) {
			ByteBuffer bb = buffer.data;
			int length = bb.capacity();
			byte[] bytes = new byte[length];
			int index = 0;
			while(bb.hasRemaining()){
				bytes[index] = bb.get();
				index++;
			}
			rtcWorkerObserver.rtcWorkerDidReceiveDataFromDataChannel(bytes);

		}
	}

	/**
	 * Handles a change to the local screen size. It stores the new size, sends this device's
	 * display size to the remote side, and rescales the view by the new width-to-height ratio.
	 * Nothing happens when no view exists.
	 */
	public void updateVideoView(Point screenDimensions) {
		if(null != vsv){
			displaySize = screenDimensions;

			sendRotateSize(screenDimensions.x, screenDimensions.y);

			float ratio = ((float) screenDimensions.x / (float) screenDimensions.y);
			setVideoRotateSize(ratio);
		}
	}

	public void sendRotateSize(int width, int height) {
		Point size = new Point();
		// The width and height sent are the display's real size from the window manager, for
		// example {"rotatewidth":1080,"rotateheight":1920}.
		activity.getWindowManager().getDefaultDisplay().getRealSize(size);

		JSONObject msg = new JSONObject();
		try {
			msg.put("rotatewidth", size.x);
			msg.put("rotateheight", size.y);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		rtcWorkerObserver.rtcSendScreenRotate(msg);
	}

	/**
	 * Set from the remote side's reported size in updateVideoView(int, int). Until a size arrives
	 * it stays false, so the remote is treated as portrait.
	 */
	private boolean isRemoteHorizon;
	/**
	 * Chooses the GL view's drawing size from the two orientations. When they match, the display
	 * size is used. When they differ, the side that fits is kept and the other is derived with
	 * integer division. The layout is then scaled by ratio on the UI thread; this needs vsv's
	 * layout params to be RelativeLayout params.
	 */
	private void setVideoRotateSize(final float ratio) {
		// local device horizontal or vertical?
		final boolean isLocalHorizon = (displaySize.x > displaySize.y);

		final Point rotateSize;
		if (isRemoteHorizon) {
			if(isLocalHorizon)
				rotateSize = new Point(displaySize.x, displaySize.y);
			else {
				// Remote landscape, local portrait keeps the width. For example, 1080x1920 gives
				// 1080*1080/1920 = 607, so the drawing size is 1080x607.
				int height = (displaySize.x * displaySize.x) / displaySize.y;
				rotateSize = new Point(displaySize.x, height);

			}
		}else {
			if(isLocalHorizon){
				// Remote portrait, local landscape keeps the height. For example, 1920x1080 gives
				// 1080*1080/1920 = 607, so the drawing size is 607x1080.
				int width = (displaySize.y * displaySize.y) / displaySize.x;
				rotateSize = new Point(width, displaySize.y);
			}
			else
				rotateSize = new Point(displaySize.x, displaySize.y);
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(vsv != null) {
					vsv.updateDisplaySize(rotateSize);
					RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) vsv.getLayoutParams();
					if(param != null) {
						
						// Both sides are scaled by the same ratio. For example, ratio 0.5625 on a
						// 1080x1920 display gives 607x1080.
						param.width = (int)(displaySize.x * ratio);
						param.height = (int)(displaySize.y * ratio);
						
						vsv.setLayoutParams(param);
					}
				}
			}
		});
	}

	/**
	 * Handles the remote device's reported size. It records the remote orientation and rescales by
	 * the remote width-to-height ratio. Calls with width 0 or less, or with no view, are ignored.
	 */
	public void updateVideoView(int width, int height) {
		if(null != vsv && width>0){
			// remote device horizontal or vertical?
			isRemoteHorizon = (width > height);

			float ratio = ((float) width / (float) height);
			setVideoRotateSize(ratio);
		}
	}

	private class Renderer extends VideoRenderer {
		private AppRTCGLView view;

		public Renderer(VideoCallbacks renderCallbacks, AppRTCGLView view) {
			super(renderCallbacks);
			renderCallbacks.setSize(100, 100);
		}
	}

	private class VideoCallbacks implements VideoRenderer.Callbacks {
		private VideoCallbacks instance;
		private AppRTCGLView view;

		public VideoCallbacks(AppRTCGLView view, int x, int y, int width, int height) {
			this.view = view;
			setSize(width, height);
		}

		/**
		 * Only queues an empty task on the view's GL thread; neither the width and height nor x
		 * and y are stored.
		 */
		@Override
		public void setSize(int width, int height) {
			view.queueEvent(new Runnable() {
				@Override
				public void run() {

				}
			});
		}

		@Override
		public void renderFrame(VideoRenderer.I420Frame frame) {
		}
	}

	/**
	 * Callbacks run on whichever thread triggers them, including WebRTC callback threads. The two
	 * rtcProcessSignalMsg overloads carry outgoing messages: the JSONArray form carries offers and
	 * answers, and the String form carries candidates and byes.
	 */
	public interface RTCWorkerObserver{
		public void rtcSendScreenRotate(JSONObject msg);
		public void rtcWorkerDidReceiveUnknownMessageType(String type, JSONObject jsonObject);
		public void rtcStartRTCTask(String userID);
		public void rtcStopRTCTask(String userID);
		public void rtcHandleIncomingCall(String userID);
		public void rtcReceiveCallRequest(String userID);
		public void rtcStartVideo();
		public void rtcAddCandidate(String userID);
		public void rtcEndCall(String userID);
		public void rtcCancelCall(String userID);
		public void rtcProcessSignalMsg(String msg);
		public void rtcProcessSignalMsg(JSONArray msg);
		public void rtcWorkerDidReceiveDataFromDataChannel(byte[] data);
	}

}

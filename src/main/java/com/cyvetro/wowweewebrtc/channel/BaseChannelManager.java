/*
 * Abstract base that forwards call-control requests from the app to the RTCWorker singleton, while
 * subclasses implement the worker's observer callbacks to relay worker events back to a
 * BaseChannelHandler. A caller sets the activity and video view and then calls init, which
 * measures the physical screen and registers this instance as the worker's observer. The call and
 * answer overloads that take ICE server lists first copy each complete server entry into the
 * worker, then place or answer the call. Most forwarding methods skip the call when the singleton
 * is null, but setVideoView, callTarget and updateVideoView do not check.
 */
package com.cyvetro.wowweewebrtc.channel;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.ViewGroup;

import com.cyvetro.wowweewebrtc.util.RTCWorker;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseChannelManager implements RTCWorker.RTCWorkerObserver {

    public Activity activity;
    public BaseChannelHandler baseChannelHandler;
    public ViewGroup videoView;
    /**
     * No method in this class reads roomId; setRoomId only stores it.
     */
    public String roomId;

    public BaseChannelManager( BaseChannelHandler baseChannelHandler) {
        this.baseChannelHandler = baseChannelHandler;
    }


    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public ViewGroup getVideoView() {
        return videoView;
    }

    /**
     * Besides storing the view, this hands it to the worker, so the field and the worker refer to
     * the same container.
     */
    public void setVideoView(ViewGroup videoView) {
        this.videoView = videoView;
        RTCWorker.getInstance().initVideoView(videoView);
    }

    /**
     * The activity must be set first, or getWindowManager throws a NullPointerException.
     * getRealSize reports the full display including system bars, and the manager passes itself as
     * the worker's observer.
     */
    public void init(){
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point dimensions = new Point();
        display.getRealSize(dimensions);
        RTCWorker.getInstance().init(activity,videoView,dimensions, this);
    }

    /**
     * Nothing happens when the flag is false. ChannelManagerHandler passes false for the Google
     * channel type, so for that type no call is placed here.
     */
    public void callTarget(String targetId, boolean useWebTargYN){
        if(useWebTargYN)
            RTCWorker.getInstance().callTargetId(true, targetId);
    }

    public void callTarget(String targetId, boolean useWebTargetYN, List<Map<String,String>>iceServerInfo){
        if(useWebTargetYN){
            // A null list returns before callTargetId, so no call is placed at all, not even one
            // without servers.
            if(iceServerInfo == null)
                return;
            for(int i = 0; i < iceServerInfo.size(); i ++){
                Map<String, String> mapInfo = iceServerInfo.get(i);
                String url = null;
                String username = null;
                String pwd = null;

                // The later checks overwrite url, so precedence is "unkown" over "stun" over
                // "turn". For example, a map holding both "turn" and "stun" keeps the stun value.
                if(mapInfo.containsKey("turn")){
                    url = mapInfo.get("turn");
                }
                if(mapInfo.containsKey("stun")){
                    url = mapInfo.get("stun");
                }
                if(mapInfo.containsKey("unkown")){
                    url = mapInfo.get("unkown");
                }
                if(mapInfo.containsKey("username")){
                    username = mapInfo.get("username");
                }
                if(mapInfo.containsKey("password")){
                    pwd = mapInfo.get("password");
                }

                // An entry lacking any of url, username or password is skipped without notice; for
                // example, a map with only a "stun" key adds nothing.
                if(url != null && username != null && pwd != null){
                    RTCWorker.getInstance().addIceServerConfig(url,username,pwd);
                }
            }
            RTCWorker.getInstance().callTargetId(true, targetId);
        }
    }

    public void answerCall(String target) {
        if (RTCWorker.getInstance() != null)
            RTCWorker.getInstance().answerCallFromTargetId(target);
    }

    /**
     * Uses the same per-entry extraction as the server-list callTarget, but it is gated on the
     * singleton rather than a flag. A null list means the answer is never sent.
     */
    public void answerCall(String target, List<Map<String,String>>iceServerInfo) {

        if (RTCWorker.getInstance() != null) {
            if(iceServerInfo == null)
                return;
            for(int i = 0; i < iceServerInfo.size(); i ++){
                Map<String, String> mapInfo = iceServerInfo.get(i);
                String url = null;
                String username = null;
                String pwd = null;

                if(mapInfo.containsKey("turn")){
                    url = mapInfo.get("turn");
                }
                if(mapInfo.containsKey("stun")){
                    url = mapInfo.get("stun");
                }
                if(mapInfo.containsKey("unkown")){
                    url = mapInfo.get("unkown");
                }
                if(mapInfo.containsKey("username")){
                    username = mapInfo.get("username");
                }
                if(mapInfo.containsKey("password")){
                    pwd = mapInfo.get("password");
                }

                if(url != null && username != null && pwd != null){
                    RTCWorker.getInstance().addIceServerConfig(url,username,pwd);
                }
            }
            RTCWorker.getInstance().answerCallFromTargetId(target);
        }
    }

    public void hangupCall(){
        if (RTCWorker.getInstance() != null)
            RTCWorker.getInstance().hangupCall();
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void rejectCall(){
        if (RTCWorker.getInstance() != null)
            RTCWorker.getInstance().rejectCallFromTargetId();
    }

    public void processMessage(String message) {
        if (RTCWorker.getInstance() != null)
            RTCWorker.getInstance().processMessage(message);
    }

    public void dataChannelSendData(String data){
        if (RTCWorker.getInstance() != null)
            RTCWorker.getInstance().dataChannelSendData(data);
    }

    /**
     * Unlike answerCall or hangupCall, there is no null check on the singleton here.
     */
    public void updateVideoView(Point dimensions){
        RTCWorker.getInstance().updateVideoView(dimensions);
    }

    /**
     * Callbacks the app implements; subclasses invoke them from the worker's observer events.
     */
    public interface BaseChannelHandler {


        void startVideoCall();

        void endCall();

        void handleIncomingCall(String msg);

        void handleDataFromDataChannel(byte[] data);

        void handleUnknownMessageType(String message, JSONObject object);

    }
}

/*
 * Facade that picks one concrete channel manager when it is constructed and forwards every call to
 * it. CHANNEL_GOOGLE creates a GAEManager and CHANNEL_SESSION creates a SocketChannelManager.
 * Callers should run setVideoView before setView, because setView triggers init, which hands the
 * worker whatever video view the manager holds at that moment. Both callTarget overloads pass a
 * use-target flag that is true for every type except CHANNEL_GOOGLE.
 */
package com.cyvetro.wowweewebrtc.channel;

import android.app.Activity;
import android.graphics.Point;
import android.view.ViewGroup;

import com.cyvetro.wowweewebrtc.channel.googlechannel.GAEManager;
import com.cyvetro.wowweewebrtc.channel.socketchannel.SocketChannelManager;

import java.util.List;
import java.util.Map;

public class ChannelManagerHandler {

    public enum CHANNEL_TYPE{
        CHANNEL_GOOGLE,
        CHANNEL_SESSION,
    }

    GAEManager gaeManager;
    BaseChannelManager.BaseChannelHandler baseChannelHandler;
    BaseChannelManager currentChannelManager;
    int roomId;
    public CHANNEL_TYPE channelType;

    public ChannelManagerHandler(CHANNEL_TYPE channelType, BaseChannelManager.BaseChannelHandler baseChannelHandler) {
        this.channelType = channelType;
        this.baseChannelHandler = baseChannelHandler;
        // A null channelType makes this switch throw a NullPointerException, so a constructed
        // instance always has a manager.
        switch (channelType){
            case CHANNEL_GOOGLE:
                currentChannelManager = new GAEManager(baseChannelHandler);
                break;
            case CHANNEL_SESSION:
                currentChannelManager = new SocketChannelManager(baseChannelHandler);
                break;
        }
    }

    /**
     * The videoView argument is not used here; setVideoView is the only path that gives the
     * manager its view.
     */
    public void setView(Activity activity, ViewGroup videoView){
        currentChannelManager.setActivity(activity);
        currentChannelManager.init();
    }

    public void setVideoView(ViewGroup videoView){
        currentChannelManager.setVideoView(videoView);
    }

    public void setRoomId(String roomId) {

        currentChannelManager.setRoomId(roomId);
    }

    public void hangupCall() {
        currentChannelManager.hangupCall();
    }

    public void callTarget(String target ){
        // For CHANNEL_GOOGLE the flag is false, and BaseChannelManager.callTarget then places no
        // call.
        currentChannelManager.callTarget(target , !channelType.equals(CHANNEL_TYPE.CHANNEL_GOOGLE));
    }

    public void callTarget(String target , List<Map<String,String>>iceServerInfo){
        currentChannelManager.callTarget(target , !channelType.equals(CHANNEL_TYPE.CHANNEL_GOOGLE), iceServerInfo);
    }

    public void answerCall(String target) {
        currentChannelManager.answerCall(target);
    }

    public void answerCall(String target, List<Map<String,String>>iceServerInfo ) {
        currentChannelManager.answerCall(target, iceServerInfo);
    }

    /**
     * Teardown only hangs up the current call through the worker.
     */
    public void onDestroy() {
        if(null != currentChannelManager)
            currentChannelManager.hangupCall();
    }

    public void rejectCall() {
        currentChannelManager.rejectCall();
    }

    public void processMessage(String msg) {
        currentChannelManager.processMessage(msg);
    }

    public void dataChannelSendData(String data){
        currentChannelManager.dataChannelSendData(data);
    }

    public void updateVideoView(Point dimensions){
        currentChannelManager.updateVideoView(dimensions);
    }


}

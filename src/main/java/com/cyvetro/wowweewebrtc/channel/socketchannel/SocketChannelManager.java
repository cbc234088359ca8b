/*
 * Manager for the socket channel. It implements the RTCWorker observer callbacks by sending
 * outgoing signalling through the RovioSocketConnectionManager singleton and passing end-call,
 * incoming-call, data-channel, unknown-message and start-video events to the BaseChannelHandler.
 * Several callbacks have empty bodies, so those worker events have no effect on this channel.
 */
package com.cyvetro.wowweewebrtc.channel.socketchannel;

import com.cyvetro.wowweewebrtc.channel.BaseChannelManager;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionManager;
import com.cyvetro.wowweewebrtc.util.RTCWorker;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocketChannelManager extends BaseChannelManager {
    public SocketChannelManager(BaseChannelHandler baseChannelHandler) {
        super(baseChannelHandler);
    }

    @Override
    public void rtcStartRTCTask(String message) {

    }

    @Override
    public void rtcEndCall(String reason) {
        // The reason string is dropped; the handler is told only that the call ended.
        baseChannelHandler.endCall();
    }

    @Override
    public void rtcStopRTCTask(String reason) {

    }

    @Override
    public void rtcCancelCall(String reason) {

    }

    @Override
    public void rtcReceiveCallRequest(String message) {

    }

    @Override
    public void rtcProcessSignalMsg(String message) {
        // The signalling string produced by the worker goes over the socket unchanged.
        RovioSocketConnectionManager.getInstance().sendMsg(message);
    }

    @Override
    public void rtcHandleIncomingCall(String msg) {
        baseChannelHandler.handleIncomingCall(msg);
    }

    @Override
    public void rtcAddCandidate(String candidate) {

    }

    @Override
    public void rtcProcessSignalMsg(JSONArray attributesArray) {
        // The array form of the signalling callback sends the attribute array through the same
        // socket manager.
        RovioSocketConnectionManager.getInstance(null).sendMsg(attributesArray);
    }

    @Override
    public void rtcWorkerDidReceiveUnknownMessageType(String type, JSONObject messageObject) {
        baseChannelHandler.handleUnknownMessageType(type, messageObject);
    }

    @Override
    public void rtcStartVideo() {
        baseChannelHandler.startVideoCall();
    }

    @Override
    public void rtcWorkerDidReceiveDataFromDataChannel(byte[] data) {
        baseChannelHandler.handleDataFromDataChannel(data);
    }

    @Override
    public void rtcSendScreenRotate(JSONObject obj) {
        // The screen-size payload is addressed to the first entry of the worker's target list and
        // is sent with message type "screensize".
        RovioSocketConnectionManager.getInstance().sendMsgWithType(RTCWorker.getInstance().getTargetIdList().get(0),"screensize", obj);
    }

}

package com.cyvetro.wowweewebrtc.channel.googlechannel;

import android.util.Log;

import com.cyvetro.wowweewebrtc.channel.socketchannel.SocketChannelManager;
import com.cyvetro.wowweewebrtc.util.ChannelClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Observer for the Google channel. Call events go to baseChannelHandler as in
 * SocketChannelManager, and messages arriving through the ChannelClient go to processMessage.
 * The code holds no Google channel server address, so outgoing signalling has nowhere to go: it
 * is only logged.
 */
public class GAEManager extends SocketChannelManager implements ChannelClient.ChannelMessageHandler {

    private static final String TAG = "webrtc";

    /**
     * Delivers incoming channel messages to this manager.
     */
    private final ChannelClient channelClient;

    public GAEManager(BaseChannelHandler baseChannelHandler) {
        super(baseChannelHandler);
        channelClient = new ChannelClient(this);
    }

    /**
     * Sets up the worker, then opens the channel.
     */
    @Override
    public void init() {
        super.init();
        channelClient.openConnection();
    }

    @Override
    public void onOpen() {
        Log.d(TAG, "GAEManager::onOpen");
    }

    @Override
    public void onMessage(String message) {
        processMessage(message);
    }

    @Override
    public void onClose() {
        Log.d(TAG, "GAEManager::onClose");
    }

    @Override
    public void onError(int code, String description) {
        Log.e(TAG, "GAEManager::onError " + code + ": " + description);
    }

    @Override
    public void rtcProcessSignalMsg(String message) {
        Log.d(TAG, "GAEManager::rtcProcessSignalMsg (no channel server, not sent): " + message);
    }

    @Override
    public void rtcProcessSignalMsg(JSONArray attributesArray) {
        Log.d(TAG, "GAEManager::rtcProcessSignalMsg (no channel server, not sent): " + attributesArray);
    }

    @Override
    public void rtcSendScreenRotate(JSONObject obj) {
        Log.d(TAG, "GAEManager::rtcSendScreenRotate (no channel server, not sent): " + obj);
    }
}

/*
 * Relays open, message and close events synchronously to the handler passed at construction; each
 * call forwards directly, so a null handler makes every relay throw NullPointerException.
 */
package com.cyvetro.wowweewebrtc.util;

public class ChannelClient {

  public interface ChannelMessageHandler {
    void onOpen();
    void onMessage(String message);
    void onClose();
    void onError(int code, String description);
  }

  // The message handler.
  ChannelMessageHandler msgHandler;

  public ChannelClient(ChannelMessageHandler msgHandler) {
    this.msgHandler = msgHandler;
  }

  public void openConnection() {
    msgHandler.onOpen();
  }

  public void receiveMessage(String msg) {
    msgHandler.onMessage(msg);
  }

  public void closeConnection() {
    msgHandler.onClose();
  }
}

/*
 * Holds server endpoints set at runtime in one lazily created shared object: the private API URL,
 * the websocket URL and a list of ICE server entries as string maps.
 */
package com.cyvetro.wowweewebrtc.rovioserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RovioServerManager {
public String privateAPIServerURL;
    public String webscoketServerURL;
    public List<Map<String,String>> iceServerList;
    public static RovioServerManager instance;

    /**
     * Creates the instance on first call; later calls return the same object.
     */
    public static RovioServerManager getInstance(){
        if(instance==null){
            instance=new RovioServerManager();
        }
        return  instance;
    }

    public String getPrivateAPIServerURL() {
        return privateAPIServerURL;
    }

    public void setPrivateAPIServerURL(String privateAPIServerURL) {
        this.privateAPIServerURL = privateAPIServerURL;
    }

    public String getWebscoketServerURL() {
        return webscoketServerURL;
    }

    public void setWebscoketServerURL(String webscoketServerURL) {
        this.webscoketServerURL = webscoketServerURL;
    }

    public List<Map<String, String>> getIceServerList() {
        return iceServerList;
    }

    public void setIceServerList(List<Map<String, String>> iceServerList) {
        this.iceServerList = iceServerList;
    }

    /**
     * Creates the list on the first add, so a null list becomes a one-entry list.
     */
    public void addIceServer(Map<String,String> iceServer){
        if(iceServerList==null){
            iceServerList=new ArrayList<>();
        }
        iceServerList.add(iceServer);
    }
}

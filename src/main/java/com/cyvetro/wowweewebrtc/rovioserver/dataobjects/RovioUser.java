package com.cyvetro.wowweewebrtc.rovioserver.dataobjects;

import android.os.Build;

import com.cyvetro.wowweewebrtc.rovioserver.ResponseStatus;
import com.cyvetro.wowweewebrtc.util.Constants;
import com.cyvetro.wowweewebrtc.util.Utils;

import org.json.JSONObject;

/**
 * One user of the server: the signed-in user or a contact. The user name is the email address.
 * Fields the server did not send stay null.
 */
public class RovioUser {

    private String username;
    private String nickname;
    private String password;
    private String email;
    private String presence;
    private String token;

    /** where the avatar is downloaded from */
    public String avatarReadUrl;

    /** where a new avatar is uploaded to; only the signed-in user has one */
    public String avatarWriteUrl;

    /** the avatar picked on this device, as a uri string */
    private String avatarImgLocalPath;

    private ResponseStatus responseStatus;

    public RovioUser() {
    }

    /**
     * A user for the login and register forms. The email is also the user name; login passes an
     * empty nickname.
     */
    public RovioUser(String nickname, String password, String email) {
        this.nickname = nickname;
        this.password = password;
        this.email = email;
        this.username = email;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPresence() {
        return presence;
    }

    public void setPresence(String presence) {
        this.presence = presence;
    }

    /**
     * True when presence is Constants.PRESENCE_ONLINE; a user with no presence is offline.
     */
    public boolean isOnline() {
        return Constants.PRESENCE_ONLINE.equals(presence);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAvatarReadUrl() {
        return avatarReadUrl;
    }

    public void setAvatarReadUrl(String avatarReadUrl) {
        this.avatarReadUrl = avatarReadUrl;
    }

    public void setAvatarWriteUrl(String avatarWriteUrl) {
        this.avatarWriteUrl = avatarWriteUrl;
    }

    public String getAvatarImgLocalPath() {
        return avatarImgLocalPath;
    }

    public void setAvatarImgLocalPath(String avatarImgLocalPath) {
        this.avatarImgLocalPath = avatarImgLocalPath;
    }

    /**
     * Outcome of the last request made for this user, null before any.
     */
    public ResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(ResponseStatus responseStatus) {
        this.responseStatus = responseStatus;
    }

    /**
     * This device as JSON for the "device" field of the login and register forms, e.g.
     * {"os":"android","osVersion":"14","sdk":34,"manufacturer":"Google","model":"Pixel 8"}.
     */
    public String getDeviceInfoJsonString() {
        JSONObject device = new JSONObject();
        Utils.jsonPut(device, "os", "android");
        Utils.jsonPut(device, "osVersion", Build.VERSION.RELEASE);
        Utils.jsonPut(device, "sdk", Build.VERSION.SDK_INT);
        Utils.jsonPut(device, "manufacturer", Build.MANUFACTURER);
        Utils.jsonPut(device, "model", Build.MODEL);
        return device.toString();
    }
}

/*
 * Carries the outcome of a server request: which kind of request it answered, whether it
 * succeeded, an error code and the server's message. getResponseMsgResId turns known message
 * strings into Android string resource ids for display, and returns the generic error string for
 * anything else.
 */
package com.cyvetro.wowweewebrtc.rovioserver;

import com.cyvetro.wowweewebrtc.R;

public class ResponseStatus {
/**
 * Request kinds passed to the constructor and read back through getResponseType to tell which call
 * this response belongs to.
 */
public static final int RESPONSE_LOGIN=1;
    public static final int RESPONSE_REG=2;
    public static final int RESPONSE_CONNECTION=3;
    public static final int RESPONSE_FORGET_PWD=4;
    public static final int RESPONSE_UPLOAD_AVATAR=5;
    /**
     * Stored alongside the message but not used by getResponseMsgResId; only responseMsg picks the
     * resource.
     */
    private String errorCode;
    private String responseMsg;
    public int responseType;
    /**
     * Package-private and false until setSuccess is called, so a new object reads as failed.
     */
    boolean isSuccess;
    public ResponseStatus(int responseType){
        this.responseType=responseType;
    }

    public int getResponseType() {
        return responseType;
    }

    public void setResponseType(int responseType) {
        this.responseType = responseType;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    /**
     * Compares the message case-sensitively against each known server string and returns the first
     * match. For example, "AccountIsDisabled" gives error_accountisdisabled, while
     * "accountisdisabled" falls through to the generic error. The result is computed on each call,
     * so it follows the latest setResponseMsg.
     */
    public int getResponseMsgResId() {
        // A null message skips the chain and goes straight to the generic error.
        if(responseMsg!=null) {
            if ("AuthenticationFailed".equals(responseMsg)) {
                return R.string.error_authenticationfailed;
            }else if ("AuthenticationFailedDuplicateLogin".equals(responseMsg)) {
                return R.string.error_authenticationfailedduplicatelogin;
            }else if ("AccountIsDisabled".equals(responseMsg)) {
                return R.string.error_accountisdisabled;
            }else if ("AccountDoesNotExists".equals(responseMsg)) {
                return R.string.error_accountdoesnotexists;
            }else if ("AccountAlreadyExists".equals(responseMsg)) {
                return R.string.error_accountalreadyexists;
            }else if ("SendMessageToSelf".equals(responseMsg)) {
                return R.string.error_sendmessagetoself;
            }else if ("ErrorFindingUser".equals(responseMsg)) {
                return R.string.error_errorfindinguser;
            }else if ("ErrorGettingBlocklist".equals(responseMsg)) {
                return R.string.error_errorgettingblocklist;
            }else if ("TargetUserHasBlockedYou".equals(responseMsg)) {
                return R.string.error_targetuserhasblockedyou;
            }else if ("BlocklistAddFailedInvalidData".equals(responseMsg)) {
                return R.string.error_blocklistaddfailedinvaliddata;
            }else if ("ErrorBlocklistAdd".equals(responseMsg)) {
                return R.string.error_errorblocklistadd;
            }else if ("ErrorBlocklistFetch".equals(responseMsg)) {
                return R.string.error_errorblocklistfetch;
            }else if ("BlocklistDeleteFailedInvalidData".equals(responseMsg)) {
                return R.string.error_blocklistdeletefailedinvaliddata;
            }else if ("ErrorBlocklistDelete".equals(responseMsg)) {
                return R.string.error_errorblocklistdelete;
            }else if ("ContactsAddFailedInvalidData".equals(responseMsg)) {
                return R.string.error_contactsaddfailedinvaliddata;
            }else if ("ContactsAddSelf".equals(responseMsg)) {
                return R.string.error_contactsaddself;
            }else if ("ErrorContactsAdd".equals(responseMsg)) {
                return R.string.error_errorcontactsadd;
            }else if ("ErrorContactsFetch".equals(responseMsg)) {
                return R.string.error_errorcontactsfetch;
            }else if ("ContactsDeleteFailedInvalidData".equals(responseMsg)) {
                return R.string.error_contactsdeletefailedinvaliddata;
            }else if ("ErrorContactsDelete".equals(responseMsg)) {
                return R.string.error_errorcontactsdelete;
            }else if ("ErrorSearchUser".equals(responseMsg)) {
                return R.string.error_errorsearchuser;
            }else if ("ErrorSavingImage".equals(responseMsg)) {
                return R.string.error_errorsavingimage;
            }else if ("ErrorUpdateAvatar".equals(responseMsg)) {
                return R.string.error_errorupdateavatar;
            }else if ("UpdateProfileNicknameEmpty".equals(responseMsg)) {
                return R.string.error_updateprofilenicknameempty;
            }else if ("UpdateProfileUsernameEmpty".equals(responseMsg)) {
                return R.string.error_updateprofileusernameempty;
            }else if ("ErrorUpdateNickname".equals(responseMsg)) {
                return R.string.error_errorupdatenickname;
            }else if ("ErrorUpdateUsername".equals(responseMsg)) {
                return R.string.error_errorupdateusername;
            }else if ("ErrorUpdatePassword".equals(responseMsg)) {
                return R.string.error_errorupdatepassword;
            }else if ("ErrorResetPassword".equals(responseMsg)) {
                return R.string.error_errorresetpassword;
            }
        }
        // Reached for a null message or any string not listed above.
        return R.string.error_unkown;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }
}

/*
 * Exception carrying a RewardNetwork.ErrorCode together with a localized message looked up from
 * the app's string resources. The ErrorCode constructor resolves the message through the Context
 * that RewardNetwork supplies. The String constructor skips that lookup and keeps the default
 * code.
 */
package jp.valdelix.sdk.reward.exception;

import android.content.Context;
import android.content.res.Resources;

import jp.valdelix.sdk.reward.R;
import jp.valdelix.sdk.reward.core.RewardNetwork;
import jp.valdelix.sdk.reward.core.RewardNetwork.ErrorCode;

public class RewardNetworkException extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Default for the String constructor, so getErrorCode never returns null for an exception
     * built from a message alone.
     */
    private ErrorCode mErrorCode = ErrorCode.VALDELIX_UNEXPECTED_ERROR;

    public RewardNetworkException(String message) {
        super(message);
    }

    public RewardNetworkException(ErrorCode errorCode) {
        // The message is resolved before mErrorCode is assigned, so a null errorCode already fails
        // inside getErrorString's switch with a NullPointerException.
        super(getErrorString(errorCode));
        this.mErrorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return mErrorCode;
    }

    public int getErrorCodeValue() {
        return mErrorCode.getValue();
    }

    private static String getErrorString(ErrorCode errorCode) {
        // If RewardNetwork.getContext() returns null, getResources throws NullPointerException and
        // the exception cannot be constructed.
        Context ctx = RewardNetwork.getContext();
        Resources res = ctx.getResources();
        switch (errorCode) {
        case VALDELIX_UNEXPECTED_ERROR:
            return res.getString(R.string.ValdelixUnexpedtedError);
        case VALDELIX_PARAMETER_ERROR:
            return res.getString(R.string.ValdelixParameterError);
        case VALDELIX_AUTH_LOGIN_ERROR:
            return res.getString(R.string.ValdelixAuthLoginError);
        case VALDELIX_RESPONSE_EMPTY_ERROR:
            return res.getString(R.string.ValdelixErrorResponseEmpty);
        case VALDELIX_LOGIN_TOKEN_GET_FAILED:
            return res.getString(R.string.ValdelixErrorLoginTokenGetFailed);
        case VALDELIX_LOGIN_TOKEN_REQUEST_ERROR:
            return res.getString(R.string.ValdelixErrorLoginTokenRequestError);
        case VALDELIX_CONTENTS_SERVER_ERROR:
            return res.getString(R.string.ValdelixErrorContentsServer);
        case VALDELIX_INVALID_CONTENTS_SERVER_STATUS:
            return res.getString(R.string.ValdelixInvalidContentsServerStatus);
        case VALDELIX_APPLICATION_INSTALL_ERROR:
            return res.getString(R.string.ValdelixErrorApplicationInstall);
        case VALDELIX_APPLICATION_NOT_FOUND:
            return res.getString(R.string.ValdelixErrorApplicationNotFound);
        case VALDELIX_NEED_TO_INITIALIZE:
            return res.getString(R.string.ValdelixErrorNeedToInitialize);
        // Any code not listed above falls back to the unexpected-error message, the same text
        // VALDELIX_UNEXPECTED_ERROR gets.
        default:
            return res.getString(R.string.ValdelixUnexpedtedError);
        }
    }
}

/*
 * Declares the two abstract callbacks, success and failure, that receive a network call's outcome.
 */
package jp.valdelix.sdk.reward.core;

public abstract class RewardNetworkHandler {
    public abstract void onSuccess(Object response);

    public abstract void onFailure(Throwable e);
}

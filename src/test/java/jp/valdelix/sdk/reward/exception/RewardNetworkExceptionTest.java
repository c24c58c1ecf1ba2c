package jp.valdelix.sdk.reward.exception;

import static org.junit.Assert.*;

import jp.valdelix.sdk.reward.core.RewardNetwork;
import jp.valdelix.sdk.reward.core.RewardNetwork.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RewardNetworkExceptionTest {
    @Test
    public void eachCodeHasItsTextAndNumber() {
        RewardNetwork.setContext(RuntimeEnvironment.getApplication());
        RewardNetworkException e = new RewardNetworkException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE);
        assertEquals("Call initialize first.", e.getMessage());
        assertEquals(1010, e.getErrorCodeValue());
        assertEquals("The login token request failed.", new RewardNetworkException(ErrorCode.VALDELIX_LOGIN_TOKEN_REQUEST_ERROR).getMessage());
        assertEquals(ErrorCode.VALDELIX_UNEXPECTED_ERROR, new RewardNetworkException("text").getErrorCode());
    }
}

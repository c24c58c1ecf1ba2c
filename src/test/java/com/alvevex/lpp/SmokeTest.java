package com.alvevex.lpp;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void resources() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        assertEquals("Tokimeki Restaurant", c.getString(0x7f06000a));
        assertEquals(0x7f070009, c.getResources().getIdentifier("navbar_back", "id", c.getPackageName()));
        assertEquals("Call initialize first.", c.getString(c.getResources().getIdentifier("ValdelixErrorNeedToInitialize", "string", c.getPackageName())));
    }

    @Test
    public void server() throws Exception {
        stubserver.StubServer.start();
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://ssl.portal.example/x").openConnection();
        assertEquals(404, c.getResponseCode());
        ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient h = new ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient();
        assertEquals(404, h.execute(new ch.boye.httpclientandroidlib.client.methods.HttpGet("https://www.reward-sdk.example/y")).getStatusLine().getStatusCode());
    }
}

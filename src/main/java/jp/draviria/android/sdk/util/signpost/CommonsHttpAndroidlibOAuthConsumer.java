/*
 * Adapts the signpost OAuth consumer to httpclientandroidlib requests. The key and secret are
 * handed to the signpost base class, which does the signing; wrap turns each request it is given
 * into a CommonsHttpAndroidlibHttpRequestAdapter that the base class then works on.
 */
package jp.draviria.android.sdk.util.signpost;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import oauth.signpost.AbstractOAuthConsumer;
import oauth.signpost.http.HttpRequest;

/**
 * the signpost's CommonsHttpOAuthConsumer for android-httpclientandroidlib.
 */
public class CommonsHttpAndroidlibOAuthConsumer extends AbstractOAuthConsumer {

    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param consumerKey consumerKey
     * @param consumerSecret consumerSecret
     */
    public CommonsHttpAndroidlibOAuthConsumer(
        final String consumerKey, final String consumerSecret) {
        super(consumerKey, consumerSecret);
    }

    @Override
    protected HttpRequest wrap(final Object request) {
        // Anything that is not an httpclientandroidlib request is rejected before the cast.
        // Signing a request from another HTTP client therefore fails with an
        // IllegalArgumentException that names the expected type.
        if (!(request instanceof ch.boye.httpclientandroidlib.HttpRequest)) {
            throw new IllegalArgumentException(
                "This consumer expects requests of type " + ch.boye.httpclientandroidlib.HttpRequest.class.getCanonicalName());
        }

        return new CommonsHttpAndroidlibHttpRequestAdapter((HttpUriRequest) request);
    }
}

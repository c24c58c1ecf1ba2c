/*
 * Wraps a request so signpost can read its method, URL, headers, content type and body, and write
 * its URL and headers straight into it. The body entity is taken once, in the constructor.
 */
package jp.draviria.android.sdk.util.signpost;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpEntityEnclosingRequest;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import oauth.signpost.http.HttpRequest;

/**
 * Lets signpost read and sign an httpclientandroidlib request: method, URL, headers and, for a
 * form-encoded body, its parameters.
 */
public class CommonsHttpAndroidlibHttpRequestAdapter implements HttpRequest {

    private final HttpUriRequest request;

    /**
     * Set only for requests that carry a body; it stays null for a GET, so getMessagePayload then
     * gives null.
     */
    private HttpEntity entity;

    public CommonsHttpAndroidlibHttpRequestAdapter(final HttpUriRequest request) {
        this.request = request;
        if (request instanceof HttpEntityEnclosingRequest) {
            entity = ((HttpEntityEnclosingRequest) request).getEntity();
        }
    }

    @Override
    public String getMethod() {
        return request.getRequestLine().getMethod();
    }

    @Override
    public String getRequestUrl() {
        return request.getURI().toString();
    }

    /**
     * The cast works for HttpRequestBase requests such as HttpGet and HttpPost; others throw
     * ClassCastException.
     */
    @Override
    public void setRequestUrl(final String url) {
        ((HttpRequestBase) request).setURI(URI.create(url));
    }

    @Override
    public String getHeader(final String name) {
        Header header = request.getFirstHeader(name);
        return header == null ? null : header.getValue();
    }

    @Override
    public void setHeader(final String name, final String value) {
        // Replaces any headers of that name rather than adding another.
        request.setHeader(name, value);
    }

    @Override
    public Map<String, String> getAllHeaders() {
        // Where a header name repeats, the last header's value wins in the map.
        Map<String, String> headers = new HashMap<String, String>();
        for (Header header : request.getAllHeaders()) {
            headers.put(header.getName(), header.getValue());
        }
        return headers;
    }

    /** The request's Content-Type header, which goes out in place of the entity's, or else the entity's. */
    @Override
    public String getContentType() {
        String type = getHeader("Content-Type");
        if (type == null && entity != null && entity.getContentType() != null) {
            type = entity.getContentType().getValue();
        }
        return type;
    }

    @Override
    public InputStream getMessagePayload() throws IOException {
        // The entity's content stream, or null when the request has no body.
        return entity == null ? null : entity.getContent();
    }

    @Override
    public Object unwrap() {
        return request;
    }
}

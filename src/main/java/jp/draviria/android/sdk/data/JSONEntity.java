/*
 * Wraps a JSON object or string as a UTF-8 encoded HTTP body. getContentType reports a fixed
 * application/json header in place of the one StringEntity would set.
 */
package jp.draviria.android.sdk.data;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.message.BasicHeader;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * JSON request parameter wrapper
 */
public class JSONEntity extends StringEntity {
    public JSONEntity(JSONObject obj) throws UnsupportedEncodingException {
        super(obj.toString(), "utf-8");
    }

    public JSONEntity(String str) throws UnsupportedEncodingException {
        super(str, "utf-8");
    }

    @Override
    public Header getContentType() {
        return new BasicHeader("Content-Type", "application/json");
    }

}

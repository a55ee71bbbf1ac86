package network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.Charset;

// Volley helper: JSON object in, JSON object out.
public class JsonObjectRequest extends NetworkRequest<JSONObject> {
    private final JSONObject body;

    public JsonObjectRequest(int method, String url, JSONObject body,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.body = body;
    }

    @Override
    public byte[] getBody() {
        // A null body sends no body at all.
        return body != null ? body.toString().getBytes(Charset.forName("UTF-8")) : null;
    }

    @Override
    public String getBodyContentType() {
        // A Content-Type header set by the caller wins through the superclass; otherwise the body
        // is sent as UTF-8 JSON.
        return headers.containsKey("Content-Type") ? super.getBodyContentType() : "application/json; charset=utf-8";
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response headers, with UTF-8 as the default.
            String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");
            String json = new String(readBody(response), charset).trim();
            // An empty or whitespace-only body gives an empty object instead of a parse error.
            JSONObject result = json.isEmpty() ? new JSONObject() : new JSONObject(json);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}

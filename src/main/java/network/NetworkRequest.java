package network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

// Volley helper: a request with headers set by the caller, gzip-aware body reading.
public abstract class NetworkRequest<T> extends Request<T> {
    /**
     * Package-visible so subclasses can check for a caller-set Content-Type.
     */
    final Map<String, String> headers = new HashMap<>();
    private final Response.Listener<T> listener;

    public NetworkRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String getBodyContentType() {
        String type = headers.get("Content-Type");
        return type != null ? type : super.getBodyContentType();
    }

    @Override
    protected void deliverResponse(T response) {
        // With no listener the response is dropped.
        if (listener != null)
            listener.onResponse(response);
    }

    static byte[] readBody(NetworkResponse response) throws IOException {
        // Null data is treated as empty. Empty bodies, or responses without headers, are returned
        // as they are.
        byte[] data = response.data != null ? response.data : new byte[0];
        if (response.headers == null || data.length == 0)
            return data;

        String encoding = response.headers.get("Content-Encoding");
        // Any Content-Encoding value containing "gzip", in any case, is decompressed.
        if (encoding != null && encoding.toLowerCase().contains("gzip")) {
            // Decompressed in 4096-byte chunks. Corrupt data throws an IOException, which the
            // subclasses turn into a ParseError.
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        }
        return data;
    }
}

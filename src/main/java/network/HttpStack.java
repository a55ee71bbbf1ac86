package network;

import android.content.Context;

import com.android.volley.toolbox.HurlStack;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

// HTTP stack: Volley's HurlStack over a given SSL socket factory.
public class HttpStack extends HurlStack {

    /**
     * No URL rewriting; connections use the given socket factory.
     */
    public HttpStack(SSLSocketFactory factory) {
        super(null, factory);
    }

    public static SSLSocketFactory createFactory(Context context) {
        // Returns the platform default factory.
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }
}

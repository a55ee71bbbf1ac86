package network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

// Volley helper: the toolbox queue with a request-finished hook.
public class Volley {

    public interface RequestFinishedListener {
        void onRequestFinished(Request<?> request);
    }

    public static RequestQueue newRequestQueue(Context context, final RequestFinishedListener listener) {
        RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(context);
        if (listener != null) {
            queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
                @Override
                public void onRequestFinished(Request<Object> request) {
                    listener.onRequestFinished(request);
                }
            });
        }
        return queue;
    }
}

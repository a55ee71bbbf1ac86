/*
 * Talks to the messaging backend over HTTP through a Volley queue, after first registering the
 * device to get a session. Requests that cannot go out yet, because the client is unregistered or
 * offline, wait as runnables in pendingRequests. Each finishRequest(true) releases one of them,
 * and processPending starts registration when the state is unregistered. Outgoing requests carry
 * the session's signature header whenever computeSignature returns one, and failures become
 * ApiError values with an HTTP or local status code. Image fetches and previews go through the
 * shared ImageLoader, using task and callback classes that retry on failure, and sent messages are
 * resent after lost connections by RetryErrorListener.
 */
package com.mitanix.dimelosdk.main;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import image.BitmapHolder;
import imageloader.ImageLoader;
import imageloader.ImageLoaderConfig;

import util.Logger;

import network.HttpStack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import network.ByteArrayRequest;
import network.JsonObjectRequest;
import network.NetworkRequest;
import network.Volley;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import model.Attachment;
import model.ChatMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    /**
     * Shared by all instances. While it is false, register, markMessagesRead, fetchThreads,
     * fetchMessages, loadPreview and deleteThreadsOnServer stop at once with a 'Source disabled'
     * error. It is set from the active field of the registration response when that field is
     * present, and from every successful sendMessage response, where a missing field counts as
     * true.
     */
    public static boolean active = true;

    /**
     * Progress and outcome of a JSON request. sendRequest calls onSending before it decides
     * whether to send, so a request that must wait gets onSending and then onQueued.
     */
    public interface RequestCallback<T> {
        void onSending();

        void onQueued();

        void onError(ApiError error);

        void onSuccess(T result);
    }

    /**
     * Same sequence as RequestCallback for bitmap loads, except that onSuccess also carries the
     * cached flag reported for the result.
     */
    public interface ImageCallback<T> {
        void onSending();

        void onQueued();

        void onError(ApiError error);

        void onSuccess(T result, boolean fromCache);
    }

    /**
     * Adapter that turns onSending into onStart, and an error into onFailure followed by
     * onComplete. onSuccess stays abstract, so on success onComplete runs only if the subclass
     * calls it.
     */
    public abstract static class JsonCallback<T> implements RequestCallback<T> {
        public abstract void onFailure(ApiError error);

        public abstract void onStart();

        public abstract void onComplete();

        @Override
        public void onSending() {
            onStart();
        }

        /**
         * Ignored, because onStart has already run from onSending when the request was first
         * handed to sendRequest.
         */
        @Override
        public void onQueued() {
        }

        @Override
        public void onError(ApiError error) {
            onFailure(error);
            onComplete();
        }
    }

    /**
     * Adapter for image callbacks: both terminal events, result and failure, are followed by
     * onComplete.
     */
    public abstract static class ValueCallback<T> implements ImageCallback<T> {
        public abstract void onResult(T result, boolean fromCache);

        public abstract void onFailure(ApiError error);

        public abstract void onStart();

        public abstract void onComplete();

        @Override
        public void onSending() {
            onStart();
        }

        /**
         * Ignored. sendOrQueue calls onQueued without onSending, so onStart does not run for an
         * image load that has to wait.
         */
        @Override
        public void onQueued() {
        }

        @Override
        public void onError(ApiError error) {
            onFailure(error);
            onComplete();
        }

        @Override
        public void onSuccess(T result, boolean fromCache) {
            onResult(result, fromCache);
            onComplete();
        }
    }

    /**
     * Failure handed to callbacks. statusCode is the HTTP status, a status from the response body,
     * or a local code: -1 for another failure without a response, -2 timeout, -3 no connection, -4
     * local I/O failure, 0 source disabled.
     */
    public static class ApiError {
        public int statusCode;
        public String error;
        public String localizedError;

        private ApiError(int statusCode, String error, String localizedError) {
            this.statusCode = statusCode;
            this.error = error;
            this.localizedError = localizedError;
        }

        /**
         * Without a network response, the error class picks a local code and both texts are empty.
         * With a response, the body goes to the JSON constructor below.
         */
        public static ApiError from(VolleyError error) {
            NetworkResponse networkResponse = error.networkResponse;

            ApiError apiError;
            if (networkResponse == null) {
                // No response: map the error class to a local error code
                int errCode = -1;
                if (error instanceof NoConnectionError) {
                    errCode = -3;
                } else if (error instanceof TimeoutError) {
                    errCode = -2;
                }
                apiError = new ApiError(errCode, "", "");
            } else {
                int statusCode = networkResponse.statusCode;
                // Decoded with the platform default charset.
                String data = new String(networkResponse.data);

                apiError = new ApiError(statusCode, data);
            }
            Logger.log("Request Error:" + apiError.statusCode + " and " + apiError.error + " and " + apiError.localizedError);
            return apiError;
        }

        /**
         * Reads error, localizedError and status from a JSON body, and uses the HTTP code when
         * status is absent. For a 400 response with body {"error":"bad","status":"422"} the result
         * is 422, "bad" and an empty localized text. A body that is not a JSON object keeps the
         * HTTP code and becomes the error text unchanged.
         */
        private ApiError(int defaultStatusCode, String json) {
            try {
                JSONObject jsonMessage = new JSONObject(json);

                if (jsonMessage.has("error"))
                    error = jsonMessage.getString("error");
                else
                    error = "";

                if (jsonMessage.has("localizedError"))
                    localizedError = jsonMessage.getString("localizedError");
                else
                    localizedError = "";

                // Android's getString coerces a numeric value to text, so both 422 and "422" parse
                // to the same code.
                if (jsonMessage.has("status"))
                    statusCode = Integer.parseInt(jsonMessage.getString("status"));
                else
                    statusCode = defaultStatusCode;
            } catch (JSONException jsonError) {
                statusCode = defaultStatusCode;
                error = json;
                localizedError = "";
            }
        }
    }

    /**
     * Default used until a registration response supplies maxParallelOpenThreads.
     */
    private static final int DEFAULT_MAX_PARALLEL_OPEN_THREADS = 1;
    private int maxParallelOpenThreads = DEFAULT_MAX_PARALLEL_OPEN_THREADS;

    final Context context;
    /**
     * FIFO of work that could not go out yet. Entries wrap either a Volley request or an image
     * task, and processPending runs one from the head at a time.
     */
    private List<Runnable> pendingRequests;
    private RequestQueue requestQueue;

    private SdkSession session;
    private SdkSession.AppInfo appInfo;
    private boolean connected;
    /**
     * Holds one of the STATE_ constants. Only STATE_REGISTERED lets canSend return true.
     */
    private int state;

    /**
     * Unregistered until register starts, registering while its request is out, and registered
     * once setReady(true) runs.
     */
    final static int STATE_UNREGISTERED = 0;
    final static int STATE_REGISTERING = 1;
    final static int STATE_REGISTERED = 2;

    private final int retryLimit = 3;

    /**
     * Failure counts shared by all preview and image-fetch tasks of this client. The task
     * callbacks raise them and reset them on success or when they give up, and clearSession also
     * resets them.
     */
    int previewRetryCount = 0;
    int fetchRetryCount = 0;

    ImageLoader imageLoader;

    /**
     * init is the only method that sets session, so it must run before any request is made or
     * finishes. The finish listener, buildUrl and the signing code all read session.
     */
    ApiClient(Context context) {
        this.context = context;

        updateConnectivity();

        // When a request in this queue finishes, the session listener is told. A NetworkRequest
        // then has its signature header set again from a fresh computeSignature.
        requestQueue = Volley.newRequestQueue(
                context.getApplicationContext(),
                new Volley.RequestFinishedListener() {
                    @Override
                    public void onRequestFinished(Request<?> request) {
                        if (session.getListener() != null) {
                            session.getListener().onRequestFinished(session);
                        }

                        if (request instanceof NetworkRequest) {
                            addAuthHeader((NetworkRequest<?>) request);

                        }
                    }
                });
        pendingRequests = new LinkedList<>();

        ImageLoader.Builder builder = new ImageLoader.Builder();
        // Builds a new map on each call, so every header set the loader asks for carries a freshly
        // computed signature.
        builder.headerProvider = new ImageLoaderConfig.HeaderProvider() {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                addDefaultHeaders(headers);
                return headers;
            }
        };

        imageLoader = new ImageLoader(builder, requestQueue, new HttpStack(HttpStack.createFactory(context)));
    }

    public int getMaxParallelOpenThreads() {
        return maxParallelOpenThreads;
    }

    int getState() {
        return state;
    }

    /**
     * Supplies the session used for URLs, signatures and listeners, and the app details sent at
     * registration.
     */
    void init(SdkSession session, SdkSession.AppInfo appInfo) {
        this.session = session;
        this.appInfo = appInfo;
    }

    /**
     * Cancels only requests tagged with this client, which enqueue does for each one. Waiting work
     * is dropped without any callback being told.
     */
    void cancelAll() {
        this.requestQueue.cancelAll(this);
        this.pendingRequests.clear();
    }

    /**
     * Refreshes connectivity, then releases one waiting item, or starts registration if the client
     * is unregistered.
     */
    void prepareRequests() {
        updateConnectivity();
        processPending();
    }

    boolean hasSession() {
        return state == STATE_REGISTERED;
    }

    /**
     * Returns to the unregistered state, so the next processPending triggers a new registration.
     */
    void clearSession() {
        cancelAll();
        state = STATE_UNREGISTERED;
        previewRetryCount = 0;
        fetchRetryCount = 0;
    }

    /**
     * Connected means an active network exists and reports itself connected. No active network
     * gives false.
     */
    void updateConnectivity() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        connected = (activeNetwork != null && activeNetwork.isConnected());
    }

    boolean isConnected() {
        return connected;
    }

    /**
     * Posts device, user and app details to /register. callback may be null; processPending passes
     * null when it starts registration itself.
     */
    public void register(final RequestCallback<JSONObject> callback) {
        if (!active) {
            notifyDisabled(callback, "register");
            return;
        }

        state = ApiClient.STATE_UNREGISTERED;

        JSONObject params = new JSONObject();

        try {
            if (!session.getLanguage().isEmpty())
                params.put("deviceToken", session.getLanguage());
            if (!session.getUserName().isEmpty())
                params.put("userName", session.getUserName());

            // Formatted as '<manufacturer> <model>; <OS release>'.
            params.put("deviceInfo", String.format("%s %s; %s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE));
            params.put("appId", appInfo.packageName);
            params.put("appVersion", appInfo.appVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, buildUrl("/register"), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.log("Register: success: " + response);
                        // Settings, source info and the thread limit are applied before the
                        // session is marked ready and before finishRequest. finishRequest(true)
                        // dispatches a waiting item only if state has reached STATE_REGISTERED by
                        // then, and within this class only setReady(true) sets that state.
                        applyRegistrationResponse(response);
                        session.setReady(true);
                        finishRequest(true);
                        if (callback != null)
                            callback.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Back to unregistered, so the next processPending call starts another
                        // registration. The queue is not advanced on this path.
                        state = STATE_UNREGISTERED;
                        if (session.getListener() != null)
                            session.getListener().onFailure(ApiError.from(error));
                        if (error != null && error.networkResponse != null)
                            Logger.log("Register: failed: " + error.networkResponse.statusCode + " and " + new String(error.networkResponse.data));

                        finishRequest(false);
                        if (callback != null)  {
                            callback.onError(ApiError.from(error));
                        }
                    }
                });
        // Sent through enqueue rather than sendRequest. canSend is false until the client is
        // registered, so sendRequest would only park this request in pendingRequests.
        state = ApiClient.STATE_REGISTERING;
        enqueue(request);
    }

    private void applyRegistrationResponse(JSONObject response){
        applySettings(response);
        applySourceInfo(response);
        readMaxParallelOpenThreads(response);
    }

    /**
     * A missing key leaves the current value. A present value that is not an integer falls back to
     * the default of 1.
     */
    private void readMaxParallelOpenThreads(JSONObject response) {
        if (!response.has("maxParallelOpenThreads"))
            return;

        maxParallelOpenThreads = response.optInt("maxParallelOpenThreads", DEFAULT_MAX_PARALLEL_OPEN_THREADS);
    }

    /**
     * sourceInfo is passed to the session's source info store. An active field here can switch the
     * whole client off through the static flag.
     */
    private void applySourceInfo(JSONObject response) {
        if (response.has("sourceInfo")) {
            try {
                JSONObject sourceInfo = response.getJSONObject("sourceInfo");
                session.config.manager.getSourceInfo().update(sourceInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (response.has("active")) {
            try {
                ApiClient.active = response.getBoolean("active");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void applySettings(JSONObject response) {
        session.config.manager.getSettings().apply(response, SdkSession.getInstance().getStatusCallback());
    }

    /**
     * Becoming registered releases the first waiting item at once; the rest follow one per
     * finished request.
     */
    private void markReady() {
        this.state = STATE_REGISTERED;
        processPending();
    }

    /**
     * Runs at most one item per call. The chain continues because each request's success path
     * calls finishRequest(true), which comes back here. The item is removed before it runs, so a
     * runnable that re-queues itself lands at the tail. While registering nothing happens, and
     * while unregistered a registration without a callback is started.
     */
    private void processPending() {
        if (pendingRequests == null)
            return;
        if (state == STATE_REGISTERED) {
            if (pendingRequests.size() > 0) {
                Runnable runnable = pendingRequests.get(0);
                pendingRequests.remove(0);
                runnable.run();
            }
        } else if (state == STATE_UNREGISTERED)
            register(null);
    }

    /**
     * Called by the response handlers. Success passes true and releases the next waiting item.
     * Most failures pass false, which leaves the queue waiting until something else calls
     * processPending, such as prepareRequests, setConnected(true) or markReady. The session
     * listener hears about every response either way.
     */
    final void finishRequest(boolean shouldContinue) {
        if (shouldContinue)
            processPending();

        if (session.getListener() != null) {
            session.getListener().onRequestResponse(session);
        }
    }

    /**
     * Sends a message as multipart form data to /messages. The parts are a JSON part with the
     * message fields, an optional threadUuid part, and one binary part per attachment that holds
     * data. callback must be non-null.
     */
    public void sendMessage(final ChatMessage msg, final RequestCallback<JSONObject> callback) {
        JSONObject params = new JSONObject();

        // Captured now so the success handler can tell whether the session context changed while
        // the request was in flight.
        final JSONObject messageContext = session.getMessageContextInfo();

        try {
            params.put("uuid", msg.uuid);
            params.put("sender", msg.sender);
            if (msg.text != null && !msg.text.isEmpty())
                params.put("text", msg.text);
            if (msg.location != null)
                params.put("location", msg.location.toJson());
            // Attachment metadata goes into the JSON part, including for attachments whose bytes
            // are sent as separate parts.
            if (msg.attachments.size() > 0)
                params.put("attachments", msg.attachments.toJson());
            if (session.getMessageContextInfo() != null)
                params.put("context", session.getMessageContextInfo());
            // Both reply ids must be non-empty. If only one of them is set, neither is sent.
            if (msg.structuredReplyUuid != null && msg.structuredReplyUuid.length() > 0
                    && msg.inReplyToUuid != null && msg.inReplyToUuid.length() > 0) {
                params.put("structured_reply_uuid", msg.structuredReplyUuid);
                params.put("in_reply_to_uuid", msg.inReplyToUuid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        try {
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // This is the first part, so it has no leading CRLF. Every later part passes notFirst
            // true to put a CRLF before its boundary line.
            writeMultipartPart(params, stream, null, "message", "application/json", "", false);

            if (msg.threadUuid != null)
                writeMultipartPart(msg.threadUuid, stream, null, "threadUuid", "application/json", "", true);

            // Attachments without data add no part. writeMultipartPart ignores params here because
            // data is not null.
            if (msg.attachments.size() > 0) {
                for (Attachment attachment : msg.attachments.getAll()) {
                    if (attachment.data != null)
                        writeMultipartPart(params, stream, attachment.data, attachment.fileName, attachment.mimeType, attachment.fileName, true);
                }
            }

            // Closing delimiter: a CRLF, then the boundary with a trailing --. The boundary is the
            // same one named in the Content-Type header below.
            stream.write(String.format("\r\n--%s--", "DMXMultipart83c4lq15a4Snje4na2h5kqt8lqr97sp219").getBytes(Charset.forName("UTF-8")));

            JsonObjectRequest request =
                    new JsonObjectRequest(
                            Request.Method.POST, buildUrl("/messages"), params,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Logger.log("Request \"/sendMessages\" success: " + response);
                                    ApiClient.active = response.optBoolean("active", true);
                                    finishRequest(true);
                                    // Clears the session context only if it still equals, as text,
                                    // the one that was sent. A context set while this message was
                                    // in flight therefore stays for the next message.
                                    if (messageContext != null && session.getMessageContextInfo() != null) {
                                        if (session.getMessageContextInfo().toString().equals(messageContext.toString())) {
                                            session.setMessageContextInfo(null);
                                        }
                                    }
                                    callback.onSuccess(response);
                                }
                            }, new RetryErrorListener(this, msg, callback)) {
                        // The body is the prebuilt multipart bytes, not the JSON encoding of
                        // params.
                        @Override
                        public byte[] getBody() {
                            return stream.toByteArray();
                        }
                    };

            request.addHeader("Accept-Encoding", "gzip,deflate");
            request.addHeader("Content-Type", "multipart/form-data; boundary=DMXMultipart83c4lq15a4Snje4na2h5kqt8lqr97sp219");

            Logger.log("Request \"/sendMessages\" sent !");
            // Connectivity is rechecked here. When offline, the request goes straight to the
            // Volley queue instead of into pendingRequests, and its failure is then handled by
            // RetryErrorListener.
            updateConnectivity();
            if (connected) {
                sendRequest(request, callback);
            } else {
                if (callback != null)
                    callback.onSending();
                enqueue(request);
            }
        } catch (IOException e) {
            Logger.log("Request \"/sendMessages\" failed ! " + e.getLocalizedMessage());
            // A local failure while building the body is reported as -4, and nothing is sent.
            callback.onError(new ApiError(-4, e.getLocalizedMessage(), e.getLocalizedMessage()));
        }
    }

    /**
     * The body lists the message uuids and lastReadMessageDate, which is the latest createdAt
     * among them. For createdAt values 100, 250 and 180 that is 250. An empty list sends an empty
     * array and 0.
     */
    public void markMessagesRead(List<ChatMessage> messages, final RequestCallback<JSONObject> callback) {
        if (!active) {
            notifyDisabled(callback, "markReadMessages");
            return;
        }

        JSONObject params = new JSONObject();

        long lastMessageDate = 0;
        JSONArray uuids = new JSONArray();
        for (ChatMessage message : messages) {
            lastMessageDate = Math.max(lastMessageDate, message.createdAt);

            uuids.put(message.uuid);
            Logger.log("markReadMessages: add message: " + message.text);
        }
        try {
            params.put("readMessageUUIDs", uuids);
            params.put("lastReadMessageDate", lastMessageDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.log("markReadMessages: messages: " + messages.size() + " and " + params);

        JsonObjectRequest request = new JsonObjectRequest(
            Request.Method.POST, buildUrl("/mark_messages"), params,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Logger.log("markReadMessages: success: " + response);
                    finishRequest(true);
                    callback.onSuccess(response);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onError(ApiError.from(error));
                    finishRequest(false);
                }
            });
        Logger.log("markReadMessages sent !");
        sendRequest(request, callback);
    }


    /**
     * GET /threads. The raw bytes are decoded as UTF-8 and parsed into a JSONObject before the
     * callback sees them.
     */
    public void fetchThreads(final RequestCallback<JSONObject> callback) {
        if (!active) {
            notifyDisabled(callback, "threads");
            return;
        }

        String url = buildUrl("/threads");

        ByteArrayRequest request = new ByteArrayRequest(Request.Method.GET, url, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                try {
                    String data = new String(response, "UTF-8");
                    Logger.log("Request \"/threads\" success: " + data);
                    JSONObject result = new JSONObject(data);
                    finishRequest(true);
                    callback.onSuccess(result);
                } catch (UnsupportedEncodingException | JSONException e) {
                    finishRequest(false);
                    // A ParseError built from an exception has no network response, so
                    // ApiError.from gives it status -1.
                    callback.onError(ApiError.from(new ParseError(e)));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                finishRequest(false);
                callback.onError(ApiError.from(error));
            }
        });

        sendRequest(request, callback);
    }

    /**
     * Reports a call refused because the source is disabled. The JSON text gives status 0, with
     * 'Source disabled' as both error texts. A null callback is only logged, and any callback that
     * is not a RequestCallback is treated as an ImageCallback.
     */
    private void notifyDisabled(Object callback, String method) {
        if (method != null)
            Logger.log("Request \"/" + method + "\" Error: 0 and Source disabled");

        if (callback == null) {
            return;
        }

        if (callback instanceof RequestCallback) {
            ((RequestCallback<?>) callback).onError(new ApiError(0, "{\"error\":\"Source disabled\", \"localizedError\":\"Source disabled\"}"));
        } else {
            ((ImageCallback) callback).onError(new ApiError(0, "{\"error\":\"Source disabled\", \"localizedError\":\"Source disabled\"}"));
        }
    }

    /**
     * Bounds of 0 are left out of the query, and limit is always sent. For limit 20, after 1000
     * and before 0, the URL ends in /messages?since=1000&limit=20. threadUuid is added first, and
     * only when the session has debug enabled.
     */
    public void fetchMessages(int limit, long after, long before, String threadUuid, final RequestCallback<JSONObject> callback) {
        if (!active) {
            notifyDisabled(callback, "messages");
            return;
        }

        // The route already ends in '?', so the joined parameters follow it directly.
        String url = buildUrl("/messages?");

        List<String> queryParams = new ArrayList<>();

        if (session.getDebugEnabled() && threadUuid != null) {
            queryParams.add("threadUuid=" + threadUuid);
        }

        if (after != 0) {
            queryParams.add(String.format(Locale.getDefault(), "since=%d", after));
        }

        if (before != 0) {
            queryParams.add(String.format(Locale.getDefault(), "until=%d", before));
        }

        queryParams.add("limit=" + limit);

        url += TextUtils.join("&", queryParams);

        ByteArrayRequest request = new ByteArrayRequest(Request.Method.GET, url, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] bytes) {
                try {
                    Logger.log("Request \"/messages\" success: " + new String(bytes, "UTF-8"));
                    JSONObject result = new JSONObject(new String(bytes, "UTF-8"));
                    finishRequest(true);

                    callback.onSuccess(result);
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                    finishRequest(false);
                    callback.onError(ApiError.from(new ParseError(e)));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                finishRequest(false);

                callback.onError(ApiError.from(error));
            }
        });
        Logger.log("Request \"/messages\" sent ! -> " + url);

        sendRequest(request, callback);
    }

    /**
     * Runs the image load now when the client is registered, online and nothing is waiting;
     * otherwise the task is parked. FetchTaskCallback retries a failed load.
     */
    public void fetchImage(final String url, final ImageCallback<BitmapHolder> callback) {
        Runnable request = new FetchTask(this, url, callback);

        sendOrQueue(request, callback);
    }

    /**
     * Loads attachment.previewUrl through the image loader. PreviewTaskCallback handles retries by
     * calling back into this method.
     */
    public void loadPreview(final Attachment attachment, final ImageCallback<BitmapHolder> callback) {
        if (!active) {
            notifyDisabled(callback, "previewURL");
            return;
        }

        Runnable request = new PreviewTask(this, attachment, callback);

        sendOrQueue(request, callback);
    }

    public void downloadAttachment(final Attachment attachment, final ImageCallback<BitmapHolder> callback) {
        // only an image gives a bitmap: of other files the preview is shown
        if (!attachment.isImage()) {
            loadPreview(attachment, callback);
            return;
        }
        // Downloads an image attachment. The request is built now but enqueued only when
        // sendOrQueue runs the wrapper, either at once or later from pendingRequests.
        final ByteArrayRequest request = new ByteArrayRequest(Request.Method.GET, attachment.url, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] data) {
                // The same id maps to the same file in the cache directory, so a repeat download
                // overwrites the earlier copy.
                File file = new File(context.getCacheDir(), "attachment-" + attachment.id);
                try (FileOutputStream stream = new FileOutputStream(file)) {
                    stream.write(data);
                } catch (IOException e) {
                    // A failed write reports -4 and returns before finishRequest, so the queue
                    // does not advance on this path.
                    callback.onError(new ApiError(-4, e.getLocalizedMessage(), e.getLocalizedMessage()));
                    return;
                }
                finishRequest(true);
                // decodeByteArray yields null for bytes it cannot decode. The holder is passed on
                // with the file path either way, with fromCache false.
                callback.onSuccess(new BitmapHolder(BitmapFactory.decodeByteArray(data, 0, data.length), file.getPath()), false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                finishRequest(false);
                callback.onError(ApiError.from(error));
            }
        });

        sendOrQueue(new Runnable() {
            @Override
            public void run() {
                enqueue(request);
            }
        }, callback);
    }

    /**
     * Asks the server to delete the threads named by the uuids of the given messages, sent as the
     * uuids array.
     */
    public void deleteThreadsOnServer(List<ChatMessage> threads, final RequestCallback<JSONObject> callback) {
        if (!active) {
            notifyDisabled(callback, "delete_threads");
            return;
        }

        JSONArray uuids = new JSONArray();
        for (ChatMessage thread : threads) {
            uuids.put(thread.uuid);
        }
        JSONObject params = new JSONObject();
        try {
            params.put("uuids", uuids);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, buildUrl("/delete_threads"), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        finishRequest(true);
                        callback.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        finishRequest(false);
                        callback.onError(ApiError.from(error));
                    }
                });
        sendRequest(request, callback);
    }

    /**
     * Defers a network request. The callback hears onQueued, and the request is wrapped so that
     * running it later goes through enqueue, which sets the tag, retry policy and a signature
     * current at dispatch time.
     */
    private void queue(final NetworkRequest<?> request, RequestCallback<?> callback) {
        if (callback != null)
            callback.onQueued();

        Runnable run = new Runnable() {
            @Override
            public void run() {
                enqueue(request);
            }
        };

        pendingRequests.add(run);
    }

    /**
     * Image-task counterpart of sendRequest. The task runs directly only when the client can send
     * and nothing waits ahead of it, which keeps FIFO order. Otherwise it joins the tail and
     * nothing is released.
     */
    private void sendOrQueue(Runnable request, ImageCallback<BitmapHolder> callback) {
        if (canSend() && pendingRequests.isEmpty()) {
            request.run();
        } else {
            if (callback != null)
                callback.onQueued();
            pendingRequests.add(request);
        }
    }

    /**
     * There are three outcomes. If the client can send and the queue is empty, the request goes
     * out now. If it can send but items are waiting, the request joins the tail and the head is
     * released, so order is kept. If it cannot send, the request waits. onSending fires in every
     * case, before any onQueued.
     */
    private void sendRequest(NetworkRequest<?> request, RequestCallback<?> callback) {
        if (callback != null)
            callback.onSending();

        if (canSend()) {
            if (pendingRequests.isEmpty()) {
                enqueue(request);
            } else {
                queue(request, callback);
                processPending();
            }
        } else {
            queue(request, callback);
        }
    }

    /**
     * Polls connectivity on every call rather than relying on the stored flag.
     */
    private boolean canSend() {
        updateConnectivity();
        return state == STATE_REGISTERED && connected;
    }

    /**
     * All requests except image loads leave through here. Caching is turned off, the tag lets
     * cancelAll find the request, and the signature is taken at this moment, so deferred requests
     * carry a current one.
     */
    private void enqueue(NetworkRequest<?> request) {
        request.setShouldCache(false);
        request.setTag(this);
        // 30-second initial timeout, up to 3 retries, backoff multiplier 1.
        request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 3, 1));
        addAuthHeader(request);
        requestQueue.add(request);
    }

    /**
     * No header is added when the session returns no signature.
     */
    private void addAuthHeader(NetworkRequest<?> request) {
        String signature = session.computeSignature();
        if (signature != null)
            request.addHeader("X-DML-JWT", signature);
    }

    /**
     * Headers for image loads. The language is the default locale's language code, such as en, and
     * the signature header is added only when one is available.
     */
    private void addDefaultHeaders(HashMap<String, String> headers) {
        String currentLanguage = Locale.getDefault().getLanguage().replace("_", "-");

        headers.put("Accept-Language", currentLanguage);
        headers.put("Accept", "application/json");
        headers.put("Accept-Charset", "utf-8");
        headers.put("Content-Type", "application/json");
        headers.put("X-Mitanix-Platform", "android");
        headers.put("X-Mitanix-Version", "2.1.0");

        String token = session.computeSignature();

        if (token != null)
            headers.put("X-DML-JWT", token);
    }

    /**
     * Appends one multipart section to stream. The section header holds the optional leading CRLF,
     * the boundary line, and Content-Disposition with the name (file when name is null) plus a
     * filename attribute when fileName is non-empty. Content-Type and binary transfer encoding
     * follow. fileName must be non-null. For name message and an empty fileName, the disposition
     * reads form-data; name="message".
     */
    private void writeMultipartPart(Object content, ByteArrayOutputStream stream, byte[] data, String name, String mimeType, String fileName, boolean notFirst) throws IOException {
        String partHeader =
                String.format(
                        "%s--%s\r\nContent-Disposition: form-data; name=\"%s\"%s\r\nContent-Type: %s\r\nContent-Transfer-Encoding: binary\r\n\r\n",
                        (notFirst ? "\r\n" : ""),
                        "DMXMultipart83c4lq15a4Snje4na2h5kqt8lqr97sp219",
                        name == null ? "file" : name,
                        fileName.length() > 0 ? String.format("; filename=\"%s\"", fileName) : "",
                        mimeType);
        // Without data, the string form of content follows the header, as JSON text or the thread
        // uuid. With data, content is ignored and the raw bytes follow instead.
        if (data == null)
            stream.write((partHeader + content).getBytes(Charset.forName("UTF-8")));
        else {
            stream.write(partHeader.getBytes(Charset.forName("UTF-8")));
            stream.write(data);
        }
    }

    /**
     * Uses the session's hostname when it is set, else the domain name under a fixed suffix, with
     * the API version 1.0 in the path. With no hostname and domain demo, buildUrl("/threads")
     * addresses host demo.<suffix> over https with path /api/1.0/threads.
     */
    private String buildUrl(String route) {
        String hostname = session.getHostName() != null ? session.getHostName() : session.getDomainName() + ".messaging.service.example";
        return String.format("https://%s/api/%s%s", hostname, "1.0", route);
    }

    /**
     * true registers the client and releases one waiting item. false only lowers the state,
     * without cancelling or clearing anything.
     */
    void setReady(boolean ready) {
        if (ready)
            markReady();
        else
            state = STATE_UNREGISTERED;
    }

    /**
     * Sets the state directly, with none of the queue handling that setReady does.
     */
    public void setState(int state){
        this.state = state;
    }

    /**
     * canSend polls connectivity again, so the value given here lasts only until the next check.
     * Becoming connected releases one waiting item.
     */
    void setConnected(boolean connected) {
        this.connected = connected;
        if (connected)
            processPending();
    }
}

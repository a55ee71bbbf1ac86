/*
 * Keeps one chat SDK session. setup builds it with an ApiClient and a ChatManager, and the setters
 * save domain, host, keys, user and context data through the manager's profile store. Most setters
 * raise needsRefresh and queue a deferred refresh. That refresh signs a user payload with the
 * secret key through JwtUtils and asks the ApiClient to register. The signature is cached until
 * user data changes. The session also tracks open chat and ticket fragments, the listener told
 * about readiness and failures, and the client token used for ticket lists and debug sends. setup
 * must run before getInstance, and a secret must be set before a refresh can sign anything.
 */
package com.mitanix.dimelosdk.main;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import util.Logger;
import utils.JwtUtils;

public class SdkSession {

    /**
     * Static, so it is shared by every caller; sendMessage reads it to choose the token-based
     * send.
     */
    private static Boolean debugEnabled = false;

    private String apiKey;
    private String domainName;
    private String hostName;
    private String language;
    private String installationId;

    private String userId;
    private String userName;
    /**
     * Token for the server: built lazily by computeSignature or taken as given by setUserDetails.
     * setAuthenticationInfo, setUserId and setUserName clear it so the next refresh signs again.
     */
    private String cachedSignature;
    /**
     * Bytes decoded from the hex apiSecret. While null, computeSignature cannot build a new token.
     */
    private byte[] secretKey;

    private JSONObject authenticationInfo;
    private JSONObject messageContextInfo;

    private String clientToken;
    /**
     * Raised by each change the server must learn about. refresh clears it, so refreshes queued
     * after the first one do nothing.
     */
    private boolean needsRefresh;
    private boolean receiverEnabled;
    /**
     * Counts refreshes that got as far as register.
     */
    private int refreshCount;
    private boolean ready;
    private boolean autoUpload;
    private boolean active = true;

    private StatusCallback statusCallback = null;
    /**
     * Cleared by pause and set again by resume.
     */
    boolean foreground = true;
    /**
     * Shared by the callbacks from createNotificationCallback, which read this field when they
     * run.
     */
    private utils.PeriodicTask notificationTask;
    private ResultCallback themeCallback = null;
    private SessionListener listener;
    
    /**
     * The whole string must be lowercase letters, digits and inner hyphens: "team-1" passes, while
     * "Team" and "team-" fail.
     */
    private final Pattern domainPattern = Pattern.compile("\\A[a-z\\d]([a-z\\d\\-]*[a-z\\d])?\\z");
    /**
     * Dot-separated labels of letters, digits and inner hyphens: "chat.example.org" passes, while
     * "chat..org" and "-chat.org" fail.
     */
    private final Pattern hostPattern = Pattern.compile("^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$");

    private ArrayList<ChatFragment> conversations;
    private ArrayList<ThreadListFragment> tickets;

    /**
     * Static main-thread handler, created on the first scheduleRefresh.
     */
    private static Handler delayHandler;

    /**
     * Filled in by initialize before the ApiClient and ChatManager are built from it.
     */
    AppInfo config;

    private static SdkSession instance;
    private static String staticKey;

    public interface StatusCallback {
        void onStatus(int statusCode);
    }

    public interface ProgressListener {
        void onStateChanged(int state, boolean stateInTicket);
    }

    public interface ResultCallback {
        void onResult(ThemeFragment.ThemeConfig themeConfig);
    }

    public static abstract class SessionListener {
        public void onCreated() {}
        public void onSessionAttached(SdkSession session) {}
        public abstract void onReady();
        @Deprecated
        public abstract void onFailure(ApiClient.ApiError syncError);
        public void onSessionResumed(SdkSession session) {}
        public void onSessionPaused(SdkSession session) {}
        public void onSessionDetached(SdkSession session) {}
        public void onRequestFinished(SdkSession session) {}
        public void onRequestResponse(SdkSession session) {}
    }

    public interface ItemClickListener {
        void onItemClicked(int position, boolean fromUser);
    }

    /**
     * appVersion and packageName come from the host app's package entry; manager and apiClient are
     * the session's long-lived workers.
     */
    static class AppInfo {
        public String appVersion;
        public String packageName;
        public ChatManager manager;
        public ApiClient apiClient;

        private AppInfo() {
        }
    }

    private SdkSession() { }

    /**
     * Order matters here. ChatManager is built after config holds the ApiClient, and attach hands
     * both to the ApiClient last. needsRefresh starts true so the first refresh registers.
     */
    private SdkSession initialize(Context context) {
        this.conversations =  new ArrayList<>();
        this.tickets = new ArrayList<>();
        config = new AppInfo();
        config.packageName = context.getPackageName();
        permission.PermissionChecker.init(context);
        permission.PermissionChecker.check(context);
        // If the package lookup fails, appVersion stays null and setup goes on.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(config.packageName, 0);
            config.appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Loaded up front so each payload built later has an installation id.
        loadInstallationId(context);
        config.apiClient = new ApiClient(context);
        config.manager = new ChatManager(context, config);
        needsRefresh = true;
        attach();

        return this;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Only logs keys that are blank or contain '.' or '$'. The object is kept as given, so
     * {"a.b":1} is logged yet still stored and sent.
     */
    private void validateKeys(String label, JSONObject params) {
        if (params != null) {
            Iterator<String> keyIt = params.keys();
            while (keyIt.hasNext()) {
                String key = keyIt.next();
                if (key.trim().isEmpty() || key.contains(".") || key.contains("$")) {
                    Logger.error("invalid " + label + " key: " + key);
                }
            }
        }
    }

    private void attach() {
        config.apiClient.init(this, config);
    }

    // Refreshes are deferred so that several setter calls in a row trigger a single sync.
    private void scheduleRefresh() {
        // Each call posts its own runnable. The first one to run clears needsRefresh, so the later
        // ones return without registering.
        if (delayHandler == null) {
            delayHandler = new Handler(Looper.getMainLooper());
        }
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refresh(null);
            }
        }, 500);
    }

    /**
     * The callback gets true when nothing changed. It gets false with an Error when no signature
     * can be produced. After a register it is not called here, because register runs with no
     * callback.
     */
    private void refresh(common.CompletionHandler<Void, Boolean, Error> callback) {
        if (!needsRefresh) {
            if (callback != null) {
                callback.onComplete(true, null);
            }
            return;
        }
        if (computeSignature() == null) {
            if (callback != null) {
                callback.onComplete(false, new Error());
            }
            return;
        }
        // The flag is cleared before registering so refreshes queued meanwhile skip.
        needsRefresh = false;
        refreshCount++;
        config.apiClient.register(null);
    }

    /**
     * Throws IllegalArgumentException for null or a name that does not match. The same name again
     * is a no-op, while a new one calls resetAll and is saved. Unlike setHostName it queues no
     * refresh.
     */
    private void setDomainName(String domainName) {
        if (domainName == null) {
            throw new IllegalArgumentException("Mitanix: Invalid domainName");
        }
        Matcher match = domainPattern.matcher(domainName);
        if (!match.find()) {
            throw new IllegalArgumentException("Mitanix: Invalid domainName");
        }
        if (this.domainName != null && this.domainName.equals(domainName)) {
            return;
        }
        this.domainName = domainName;
        needsRefresh = true;
        config.manager.resetAll();
        config.manager.getProfileStore().saveDomainName(this);
    }

    /**
     * Same checks as setDomainName but against hostPattern, followed by a deferred refresh.
     */
    private void setHostName(String hostName) {
        if (hostName == null) {
            throw new IllegalArgumentException("Mitanix: Invalid hostName");
        }
        Matcher match = hostPattern.matcher(hostName);

        if (!match.find()) {
            throw new IllegalArgumentException("Mitanix: Invalid hostName");
        }
        if (this.hostName != null && this.hostName.equals(hostName)) {
            return;
        }
        this.hostName = hostName;
        needsRefresh = true;
        config.manager.resetAll();
        config.manager.getProfileStore().saveHostName(this);

        scheduleRefresh();
    }

    /**
     * Not validated; the key goes into the next signed payload.
     */
    private void setApiKey(String apiKey) {
        this.apiKey = apiKey;
        needsRefresh = true;
        config.manager.getProfileStore().saveApiKey(this);

        scheduleRefresh();
    }

    /**
     * Reads the id from a private preferences file. On first run it makes a random UUID and saves
     * it with apply, which writes in the background, so later launches get the same id.
     * Synchronized together with getInstallationId.
     */
    private synchronized String loadInstallationId(Context context) {
        if (installationId == null) {
            final String installationIdentifier = "Mitanix_installationIdentifier";
            SharedPreferences sharedPrefs = context.getSharedPreferences(installationIdentifier, Context.MODE_PRIVATE);

            installationId = sharedPrefs.getString(installationIdentifier, null);
            if (installationId == null) {
                installationId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(installationIdentifier, installationId);
                editor.apply();
            }
        }
        return installationId;
    }

    /**
     * Initializes the helper with false only when it is not yet initialized, so repeated calls
     * keep the first setup.
     */
    static void initPreferences() {
        if (!preferences.PreferencesHelper.isInitialized()) {
            preferences.PreferencesHelper.initialize(false);
        }
    }

    /**
     * Later calls return the existing session and ignore their context.
     */
    public static SdkSession setup(Context context) {
        if (instance != null) return getInstance();

        instance = new SdkSession();
        instance.initialize(context);

        return getInstance();
    }

    public static SdkSession getInstance() {
        if (instance == null) {
            throw new IllegalStateException("\"Mitanix.getInstance()\" cannot be called before \"Mitanix.setup()\" (Mitanix must be initialized)");
        }
        return instance;
    }

    /**
     * Like setup, for internal callers that may run before the app has called it.
     */
    static SdkSession getOrCreate(Context context) {
        if (instance == null) {
            setup(context);
        }
        return instance;
    }

    public static String getStaticKey() {
        return staticKey;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Null is turned into "" and kept, so this never returns null.
     */
    public String getUserName() {
        if (userName == null) {
            userName = "";
        }
        return userName;
    }

    /**
     * The domain is checked first, so an invalid domain throws before the listener or the secret
     * changes. The secret then derives the apiKey, which queues the refresh.
     */
    public SdkSession configure(String apiSecret, String domainName, SessionListener listener) {
        setDomainName(domainName);
        this.listener = listener;
        setApiSecret(apiSecret);

        return this;
    }

    boolean isReady() {
        return ready;
    }

    public Boolean getDebugEnabled() {
        return debugEnabled;
    }

    ChatFragment newConversation() {
        return new ChatFragment();
    }

    ThreadListFragment newTicket() {
        ThreadListFragment fragment = new ThreadListFragment();
        fragment.setClientToken(this.clientToken);
        return fragment;
    }

    public void applyToConversations(boolean active) {
        for (ChatFragment conversation : this.conversations) {
            conversation.setActive(active);
        }
    }

    void pause() {
        this.foreground = false;
    }

    /**
     * Each fragment is kept once, compared with equals.
     */
    void addConversation(ChatFragment conversation, String threadId) {
        if(!conversations.contains(conversation)) {
            conversations.add(conversation);
        }
    }

    void addTicket(ThreadListFragment fragment) {
        if(!tickets.contains(fragment)) {
            this.tickets.add(fragment);
        }
    }

    /**
     * Empty or whitespace-only text is dropped without calling the callback. Line breaks and edge
     * spaces are removed only for this check; the text sent keeps them.
     */
    public void sendMessage(String content, ChatManager.MessageCallback<Void> callback) {
        String strippedContent = content.replaceAll("\\r|\\n","");
        strippedContent = strippedContent.trim();
        if (!strippedContent.equals("")) {
            // The check uses the stripped length but cuts the original text: 1200 characters with
            // no line breaks become the first 1000.
            if (strippedContent.length() > 1000) {
                content = content.substring(0, 1000);
            }
            // The client is marked registered before the send.
            instance.config.apiClient.setState(ApiClient.STATE_REGISTERED);
            try {
                // Encodes with the platform default charset and decodes as UTF-8. If that throws,
                // content becomes null and is still passed on.
                content = new String(content.getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                content = null;
                e.printStackTrace();
            }
            // Debug mode sends with the stored client token; otherwise the extra arguments are
            // null.
            if (debugEnabled) {
                instance.config.manager.sendMessageWithToken(content, false, clientToken, callback);
            } else {
                instance.config.manager.sendMessage(content, null, null, null, callback);
            }
        }
    }

    public void sendReply(String content, ChatManager.MessageCallback<Void> callback) {
        sendMessage(content, callback);
    }

    /**
     * Clearing cachedSignature makes the next refresh sign the new info.
     */
    public void setAuthenticationInfo(JSONObject authenticationInfo) {
        this.authenticationInfo = authenticationInfo;
        validateKeys("authenticationInfo", authenticationInfo);
        cachedSignature = null;
        needsRefresh = true;
        config.manager.getProfileStore().saveAuthenticationInfo(this);

        scheduleRefresh();
    }

    /**
     * Stored and saved only; no refresh is queued.
     */
    public void setAutoUpload(boolean autoUpload) {
        this.autoUpload = autoUpload;
        config.manager.getProfileStore().saveAutoUpload(this);
    }

    /**
     * An unchanged non-null language is a no-op. Anything else is saved and queues a refresh.
     */
    public void setLanguage(String language) {
        if (this.language != null && this.language.equals(language)) {
            return;
        }
        this.language = language;
        needsRefresh = true;
        config.manager.getProfileStore().saveLanguage(this);

        scheduleRefresh();
    }

    public void setListener(SessionListener listener) {
        this.listener = listener;
    }

    /**
     * Needs a non-empty hex string of even length: "0a1b" becomes two bytes, while "abc" throws.
     * The apiKey is then the hex of the hash of those bytes, so it follows the secret.
     */
    public void setApiSecret(String apiSecret) {
        if (apiSecret == null || apiSecret.isEmpty() || apiSecret.length() % 2 == 1) {
            throw new IllegalArgumentException("Mitanix: Invalid apiSecret");
        }
        secretKey = utils.ByteUtils.fromHex(apiSecret);
        config.manager.getProfileStore().saveApiSecret(this);
        setApiKey(utils.ByteUtils.toHex(utils.ByteUtils.hash(secretKey)));
    }

    /**
     * The ApiClient is told on every call, but the listener hears onReady only when ready is true.
     */
    void setReady(boolean ready) {
        this.ready = ready;
        config.apiClient.setReady(isReady());
        if (ready && listener != null) {
            listener.onReady();
        }
    }

    /**
     * The given signature becomes the cached one as is. Its decoded userId, userName and extra
     * entries replace the local user fields, and the casts throw if they have other types. Passing
     * the current signature again returns early.
     */
    public void setUserDetails(String newSignature) {
        if (cachedSignature != null && cachedSignature.equals(newSignature)) {
            return;
        }
        cachedSignature = newSignature;
        needsRefresh = true;
        HashMap<String, Object> result = JwtUtils.decode(newSignature);
        userId = (String) result.get("userId");
        userName = (String) result.get("userName");
        authenticationInfo = (JSONObject) result.get("extra");
        config.manager.getProfileStore().saveUserId(this);
        config.manager.getProfileStore().saveUserName(this);
        config.manager.getProfileStore().saveAuthenticationInfo(this);
        config.manager.resetAll();

        scheduleRefresh();
    }

    /**
     * Builds a send callback around a periodic task. onStart starts the task, whose runnable
     * reschedules it. Success or failure stops the task and cancels notification 5347, and a
     * failure is also passed to the session listener. onComplete only cancels the notification.
     * Because the callbacks read the notificationTask field, a later call replaces the task that
     * earlier callbacks start and stop.
     */
    public ChatManager.MessageCallback<Void> createNotificationCallback(final NotificationManager notificationManager) {
        notificationTask = new utils.PeriodicTask(new Runnable() {
            @Override
            public void run() {
                if (notificationTask != null) {
                    notificationTask.reschedule();
                }
            }
        });
        return new ChatManager.MessageCallback<Void>() {
            @Override
            public void onStart() {
                notificationTask.start();
            }

            @Override
            public void onComplete() {
                if(notificationManager!=null)
                    notificationManager.cancel(5347);
            }

            @Override
            public void onFailure(model.ChatMessage item, ApiClient.ApiError syncError) {
                if (notificationTask != null) {
                    notificationTask.stop();
                }
                // Goes through getInstance, so the singleton must already exist.
                SessionListener listener = SdkSession.getInstance().getListener();
                if (listener != null) {
                    listener.onFailure(syncError);
                }
                if(notificationManager!=null) {
                    notificationManager.cancel(5347);
                }
            }

            @Override
            public void onSuccess(Void result) {
                if (notificationTask != null) {
                    notificationTask.stop();
                }
                if(notificationManager!=null) {
                    notificationManager.cancel(5347);
                }
            }
        };
    }

    /**
     * Keys are only checked by logging. It is saved without queuing a refresh and without touching
     * the signature.
     */
    public void setMessageContextInfo(JSONObject messageContextInfo) {
        this.messageContextInfo = messageContextInfo;
        validateKeys("messageContextInfo", messageContextInfo);
        config.manager.getProfileStore().saveMessageContextInfo(this);
    }

    void resume() {
        this.foreground = true;

    }

    void setClientToken(String clientToken) {
        this.clientToken = clientToken;
    }

    /**
     * Writes the static flag, so every use of the session sees it.
     */
    public void setDebugEnabled(Boolean debugEnabled) {
        SdkSession.debugEnabled = debugEnabled;
    }

    /**
     * Null is accepted. The cached signature is cleared so the new id is signed on the next
     * refresh.
     */
    public void setUserId(String userId) {
        this.userId = userId;
        cachedSignature = null;
        needsRefresh = true;
        config.manager.resetAll();
        config.manager.getProfileStore().saveUserId(this);

        scheduleRefresh();
    }

    /**
     * Applies a whole stored configuration in a fixed order, with a non-empty hostName taking the
     * place of domainName. Each setter saves to the profile store. Their queued refreshes run
     * after this returns, so the first one does the work.
     */
    public void applyConfiguration(String language,String apiKey,boolean autoUpload,String apiSecret,String domainName,String hostName,String messageContextInfo,String authenticationInfo,String userId, String userName,String detailSignature,String clientToken,boolean debugEnabled) {

        if (hostName == null || hostName.isEmpty()) setDomainName(domainName);
        else setHostName(hostName);

        setLanguage(language);
        // This apiKey is replaced by the secret-derived key whenever a non-empty secret follows,
        // and an odd-length secret still throws.
        setApiKey(apiKey);
        if (apiSecret != null && apiSecret.length() > 0) setApiSecret(apiSecret);
        else Logger.log("Error", "Invalid apiSecret");

        try {
            // Malformed JSON is printed and skipped, leaving the earlier value in place.
            if (messageContextInfo != null && !messageContextInfo.equals("")) setMessageContextInfo(new JSONObject(messageContextInfo));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (authenticationInfo != null && !authenticationInfo.equals("")) setAuthenticationInfo(new JSONObject(authenticationInfo));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even for a null id. A signature given after it overrides userId, userName and
        // authenticationInfo from its decoded entries.
        setUserId(userId);
        setUserName(userName);
        setAutoUpload(autoUpload);
        if (detailSignature != null) setUserDetails(detailSignature);

        // A null token keeps the earlier one.
        if (clientToken != null) setClientToken(clientToken);
        setDebugEnabled(debugEnabled);

    }

    public void setUserName(String userName) {
        this.userName = userName;
        cachedSignature = null;
        needsRefresh = true;
        config.manager.getProfileStore().saveUserName(this);

        scheduleRefresh();
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * Returns the secret re-encoded as hex, or null before a secret is set.
     */
    public String getSecretKeyString() {
        if (secretKey == null) {
            return null;
        } else {
            return utils.ByteUtils.toHex(secretKey);
        }
    }

    void notifyThemeApplied(ThemeFragment.ThemeConfig themeConfig) {
        if (themeCallback != null) {
            themeCallback.onResult(themeConfig);
        }
    }

    public JSONObject getAuthenticationInfo() {
        return authenticationInfo;
    }

    /**
     * receiverEnabled skips repeated PackageManager calls, and DONT_KILL_APP keeps the app process
     * alive when the receiver is toggled. The flag lives only in memory, so a new process starts
     * from false.
     */
    void enableConnectionReceiver(Context context) {
        if (!receiverEnabled) {
            ComponentName receiver = new ComponentName(context, ConnectionChangeReceiver.class);
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            receiverEnabled = true;
        }
    }

    public boolean isAutoUpload() {
        return autoUpload;
    }

    /**
     * Mirrors enableConnectionReceiver and acts only when the receiver was enabled by this
     * session.
     */
    void disableConnectionReceiver(Context context) {
        if (receiverEnabled) {
            ComponentName receiver = new ComponentName(context, ConnectionChangeReceiver.class);
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            receiverEnabled = false;
        }
    }

    /**
     * A missing or empty language falls back to the manager's device id, which is then kept as the
     * language.
     */
    public String getLanguage() {
        if (language == null || language.equals("")) {
            language = config.manager.getDeviceId();
        }
        return language;
    }

    void removeConversation(ChatFragment conversation, String threadId) {
        if(conversations.contains(conversation)) {
            conversations.remove(conversation);
        }
    }

    SessionListener getListener() {
        return listener;
    }

    void removeTicket(ThreadListFragment fragment) {
        if(tickets.contains(fragment)) {
            tickets.remove(fragment);
        }
    }

    public String getDomainName() {
        return domainName;
    }

    public String getHostName() {
        return hostName;
    }

    public synchronized String getInstallationId() {
        return installationId;
    }

    /**
     * Signs a fresh payload only when nothing is cached and a secret exists. Otherwise it returns
     * the cached value, which may be null.
     */
    public String computeSignature() {
        if (cachedSignature == null && secretKey != null) {
            JwtUtils jwtUtils = new JwtUtils();
            cachedSignature = jwtUtils.withPayload(buildRequestJson()).sign(secretKey, null);
        }
        return cachedSignature;
    }

    /**
     * userId, userName and extra go in only when set, while apiKey and installationId are always
     * put. A JSON error is printed and whatever was added so far is returned.
     */
    public JSONObject buildRequestJson() {
        JSONObject payload = new JSONObject();
        try {
            if (authenticationInfo != null) {
                payload.put("extra", authenticationInfo);
            }
            if (userId != null) {
                payload.put("userId", userId);
            }
            if (userName != null) {
                payload.put("userName", userName);
            }
            payload.put("apiKey", apiKey);
            payload.put("installationId", getInstallationId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    public JSONObject getMessageContextInfo() {
        return messageContextInfo;
    }

    /**
     * Uses the host app's string of that name when one exists, else the default id.
     */
    String getLocalizedString(Context context, String stringKey, int defaultId) {
        return context.getString(getStringResourceId(context, stringKey, defaultId));
    }

    /**
     * A nonzero id means the host app defines a string named stringKey, which is used with a
     * deprecation warning; otherwise defaultId is returned.
     */
    int getStringResourceId(Context context, String stringKey, int defaultId) {
        if (context.getResources().getIdentifier(stringKey, "string", context.getPackageName()) != 0) {
            Logger.warn(stringKey + " key is deprecated, please use rc_" + stringKey);
            return context.getResources().getIdentifier(stringKey, "string", context.getPackageName());
        }
        return defaultId;
    }

    public String getClientToken() {
        return this.clientToken;
    }

    StatusCallback getStatusCallback() {
        return statusCallback;
    }

}

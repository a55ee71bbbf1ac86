/*
 * Keeps the chat client's local state in step with the server: it creates and stores outgoing
 * messages, sends them through the API client, loads pages of messages and the thread list,
 * deletes threads, and fetches images and attachments. Every server call runs through an ApiClient
 * callback. Send, delete and message-load responses are passed to the profile store before the
 * caller is notified. A message that fails to send is flagged for sync and saved;
 * processPendingThreads resends such messages one at a time, chaining each resend to a message
 * load and then to another round. The lastMessageId field is the paging cursor for older messages.
 */
package com.mitanix.dimelosdk.main;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.ParseError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import model.SettingsStore;

public class ChatManager {
    private final ApiClient api;
    private final persistence.Storage storage;
    private final model.ThreadStore threadStore;
    private final model.ProfileStore profileStore;
    private final SettingsStore settings;
    /**
     * Created here rather than read from storage, so none of the reset methods clear it.
     */
    private final model.SourceInfo sourceInfo = new model.SourceInfo();
    /**
     * Set to true by any successful message load and back to false by each reset method. It is
     * boxed, so getLoaded returns a Boolean.
     */
    private Boolean loaded = false;
    /**
     * Package-private so the retry callbacks can pass it as the beforeId of their loads. It stays
     * 0 until a load without afterId returns at least one message.
     */
    long lastMessageId;
    private boolean pending = false;


    /**
     * All three stores share one Storage instance, and the thread store also gets a reference back
     * to this manager.
     */
    ChatManager(Context context, SdkSession.AppInfo appInfo) {
        this.api = appInfo.apiClient;
        this.storage = new persistence.Storage(context);
        this.threadStore = new model.ThreadStore(this, this.storage);
        this.profileStore = new model.ProfileStore(this.storage);
        this.settings = new SettingsStore(this.storage);
    }

    /**
     * The message is saved before it is sent, so it survives a failed send; openThread then flags
     * it for sync. The identification flag is applied here; createThreadWithFields always passes
     * false.
     */
    private model.ChatMessage createThread(final String email, image.BitmapHolder bm, String textMessage, model.PlaceSelection place, final String externalId, boolean needsIdentification, final MessageCallback<Void> openThreadCallback) {
        model.ChatMessage thread = new model.ChatMessage(externalId, needsIdentification, email, bm, textMessage, place);
        getThreadStore().save(thread);
        openThread(thread, openThreadCallback);
        return thread;
    }

    /**
     * Subtitle and title are set after construction but before the save, so the stored copy
     * includes them.
     */
    private model.ChatMessage createThreadWithFields(final String email, final String subtitle, final String title, image.BitmapHolder bm, String textMessage, model.PlaceSelection place, final String externalId, final MessageCallback<Void> openThreadCallback) {
        model.ChatMessage thread = new model.ChatMessage(externalId, false, email, bm, textMessage, place);
        thread.subtitle = subtitle;
        thread.title = title;
        getThreadStore().save(thread);
        openThread(thread, openThreadCallback);
        return thread;
    }

    /**
     * Fire-and-forget deletion: an id that matches nothing sends no request, and a server failure
     * is silently dropped.
     */
    public void deleteThreads(final String threadId) {
        final ArrayList<model.ChatMessage> allThreads = threadStore.findThreads(threadId);
        if (allThreads.isEmpty()) {
            return;
        }

        api.deleteThreadsOnServer(allThreads, new ApiClient.JsonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // Local threads are removed only after the server confirms, so a failed request
                // leaves them in place.
                threadStore.removeThreads(allThreads);
                getProfileStore().saveProfile(result, SdkSession.getInstance().getStatusCallback());
            }

            @Override
            public void onFailure(ApiClient.ApiError result) {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    public interface ResultCallback<T> {
        void onSuccess(T result);

        void onFailure(ApiClient.ApiError result);

        void onStart();

        void onComplete();
    }

    /**
     * Unlike ResultCallback, a failure also receives the message involved, which openThread has
     * already flagged for sync and saved.
     */
    public interface MessageCallback<T> {
        void onSuccess(T result);

        void onFailure(model.ChatMessage thread, ApiClient.ApiError result);

        void onStart();

        void onComplete();
    }

    public interface BitmapCallback {
        void onImageLoaded(image.BitmapHolder result, boolean animate);

        void onFailure(ApiClient.ApiError result);

        void onStart();

        void onComplete();
    }

    public interface MessagesCallback {
        void onMessages(List<model.ChatMessage> result, long lastMessageId, long firstMessageId, boolean moreMessages, boolean debugThreadClosed);

        void onFailure(ApiClient.ApiError result);

        void onStart();

        void onComplete();
    }

    public interface ThreadsCallback {
        void onThreads(List<model.Conversation> result);

        void onFailure(ApiClient.ApiError result);

        void onStart();

        void onComplete();
    }

    /**
     * Reports false with no request when nothing matches, and true only after the server accepts
     * the deletion and the local copies are removed. Server errors are forwarded unchanged.
     */
    public void deleteThreadsWithResult(final String threadId, final ResultCallback<Boolean> callback) {
        final ArrayList<model.ChatMessage> allThreads = threadStore.findThreads(threadId);
        if (allThreads.isEmpty()) {
            callback.onSuccess(false);
            return;
        }

        api.deleteThreadsOnServer(allThreads, new ApiClient.JsonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                threadStore.removeThreads(allThreads);
                getProfileStore().saveProfile(result, SdkSession.getInstance().getStatusCallback());
                callback.onSuccess(true);
            }

            @Override
            public void onFailure(ApiClient.ApiError result) {
                callback.onFailure(result);
            }

            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }
        });
    }

    /**
     * Profile data in the response is saved first. Messages are then parsed from the same
     * response, the paging flags are read, and the cursor is updated before the callback runs. The
     * callback receives the beforeId and afterId that were requested, not ids taken from the
     * parsed messages.
     */
    public void loadMessages(int numberOfMessages, long beforeId, long afterId, String threadId, final MessagesCallback callback) {
        api.fetchMessages(numberOfMessages, afterId, beforeId, threadId, new ApiClient.JsonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                getProfileStore().saveProfile(result, SdkSession.getInstance().getStatusCallback());

                List<model.ChatMessage> threads = threadStore.parseMessages(result);

                boolean moreMessages = false;
                boolean debugThreadClosed = false;
                try {
                    // A missing key leaves moreMessages false. A non-boolean value throws, which
                    // is caught below and leaves the flag false.
                    if (result.has("moreMessages") && result.getBoolean("moreMessages")) {
                        moreMessages = true;
                    }
                    // The closed flag is read only in debug mode and only for a load tied to a
                    // thread. A load with a null threadId always reports false.
                    if (SdkSession.getInstance().getDebugEnabled() && threadId != null) {
                        debugThreadClosed = result.optBoolean("threadClosed");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Remember the id of the last received message for paging
                if (threads != null && threads.size() > 0) {
                    // Loads of newer messages (afterId non-zero) leave the cursor alone. For
                    // example, a latest load that returns ids 40, 41 and 42 in that order sets
                    // lastMessageId to 42.
                    if (afterId == 0){
                        lastMessageId = threads.get(threads.size() - 1).messageId;
                    }
                }

                // Set even when no messages came back.
                loaded = true;

                callback.onMessages(threads, beforeId, afterId, moreMessages, debugThreadClosed);
            }

            @Override
            public void onFailure(ApiClient.ApiError result) {
                callback.onFailure(result);
            }

            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }
        });
    }

    /**
     * Zero for both bounds requests the newest page.
     */
    public void loadLatestMessages(int numberOfMessages, String threadId, MessagesCallback callback) {
        loadMessages(numberOfMessages, 0, 0, threadId, callback);
    }

    /**
     * Falls back to the newest page while the store holds no messages.
     */
    public void loadMoreMessages(int numberOfMessages, String threadId, MessagesCallback callback) {
        if (threadStore.hasNoMessages()) {
            loadLatestMessages(numberOfMessages, threadId, callback);
        } else {
            // Otherwise the cursor left by the last load without afterId becomes beforeId.
            loadMessages(numberOfMessages, lastMessageId, 0, threadId, callback);
        }
    }

    /**
     * Asks for messages after the last stored thread's message id. Because afterId is non-zero
     * here, the load does not move lastMessageId.
     */
    public void loadNewerMessages(int numberOfMessages, String threadId, MessagesCallback callback) {
        if (threadStore.hasNoMessages()) {
            loadLatestMessages(numberOfMessages, threadId, callback);
        } else {
            loadMessages(numberOfMessages, 0, threadStore.getLastThread().messageId, threadId, callback);
        }
    }

    /**
     * Sends the message and sets its sync flag from the outcome. On success with an active
     * response the flag is cleared only on the in-memory object, and nothing is saved.
     */
    void openThread(final model.ChatMessage thread, final MessageCallback<Void> callback) {
        api.sendMessage(thread, new ApiClient.JsonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                thread.needsSync = false;
                // An inactive response marks the thread for a later retry
                if (!result.optBoolean("active", true)) {
                    // Clearing this shared flag makes processPendingThreads return at once until
                    // it is set again.
                    ApiClient.active = false;
                    thread.needsSync = true;
                    getThreadStore().save(thread);
                }
                getProfileStore().saveProfile(result, SdkSession.getInstance().getStatusCallback());

                // The callback gets success even for an inactive response, after the message has
                // been queued for a retry.
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(ApiClient.ApiError result) {
                // Saved with the flag set so getPendingThreads can pick it up for a later resend.
                thread.needsSync = true;
                getThreadStore().save(thread);

                callback.onFailure(thread, result);
            }

            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }
        });
    }

    /**
     * Registers first while the client is unregistered, then sends. A registration failure is
     * handled like a send failure: the message is flagged, saved and reported.
     */
    void ensureThreadOpened(final model.ChatMessage thread, final MessageCallback<Void> callback) {
        if (api.getState() == ApiClient.STATE_UNREGISTERED) {
            api.register(new ApiClient.JsonCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    openThread(thread, callback);
                }

                @Override
                public void onFailure(ApiClient.ApiError result) {
                    thread.needsSync = true;
                    getThreadStore().save(thread);
                    callback.onFailure(thread, result);
                }

                // Registration start and completion are not forwarded, so the caller sees those
                // events only for the send itself.
                @Override
                public void onStart() {

                }

                @Override
                public void onComplete() {

                }
            });
        } else {
            openThread(thread, callback);
        }
    }

    /**
     * Sends the message, then loads ten messages before the current cursor without a thread id.
     * Results and failures are discarded, so the only lasting effects are the stored cursor, the
     * loaded flag and the saved profile.
     */
    public void openThreadAndLoadMessages(final model.ChatMessage thread) {
        ensureThreadOpened(thread, new MessageCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                loadMessages(10, lastMessageId, 0, null, new MessagesCallback() {
                    @Override
                    public void onMessages(List<model.ChatMessage> result, long lastMessageId, long firstMessageId, boolean moreMessages, boolean debugThreadClosed) {

                    }

                    @Override
                    public void onFailure(ApiClient.ApiError result) {

                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }

            @Override
            public void onFailure(model.ChatMessage thread, ApiClient.ApiError result) {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Resends pending messages one per round. Each round opens the first pending message; on
     * success it loads messages and then starts the next round, and on most failures it starts the
     * next round directly. The chain stops once the client is inactive, nothing is pending, or no
     * session is available.
     */
    void processPendingThreads(final String threadId) {

        if (!ApiClient.active) {
            return;
        }

        final List<model.ChatMessage> pendingThreads = threadStore.getPendingThreads();
        if (pendingThreads.isEmpty()) {
            return;
        }

        // Requests are prepared before the session check, so hasSession reflects that preparation.
        api.prepareRequests();
        if (!api.hasSession()) {
            return;
        }

        // Only the first pending message is sent; the rest wait for the callbacks to start the
        // next round.
        openThread(pendingThreads.get(0), new PendingRetryCallback(this, threadId));
    }

    /**
     * Returns the id of the first entry in the new message's attachments, read from the stored
     * message rather than from the server reply.
     */
    public String sendFile(image.BitmapHolder bm, String caption, String threadId, final MessageCallback<Void> callback) {
        final model.ChatMessage thread = createThreadWithFields(null, null, null, bm, caption, null, threadId, callback);
        return thread.attachments.getAll().get(0).id;
    }

    /**
     * Returns the local id right away, before the server has answered.
     */
    public String createThreadAndGetId(final String email, final String subtitle, final String title, final String externalId, final MessageCallback<Void> createThreadCallback) {
        final model.ChatMessage thread = createThreadWithFields(email, subtitle, title, null, null, null, externalId, createThreadCallback);
        return thread.id;
    }

    /**
     * showForm is stored as the message's needs-identification flag.
     */
    public String createFlaggedThreadAndGetId(String email, boolean showForm, String externalId,
                                              MessageCallback<Void> createThreadCallback) {
        final model.ChatMessage thread = createThread(email, null, null, null, externalId, showForm, createThreadCallback);
        return thread.id;
    }

    public String createThreadForChannel(model.PlaceSelection selection, String textMessage, MessageCallback<Void> createThreadCallback) {
        final model.ChatMessage thread = createThreadWithFields(null, null, null, null, textMessage, selection, null, createThreadCallback);
        return thread.id;
    }

    /**
     * Same path as sendFile and the thread creators, but the new message's id is not returned.
     */
    public void sendMessage(String textMessage, image.BitmapHolder bm, model.PlaceSelection place, String externalId, MessageCallback<Void> callback) {
        createThreadWithFields(null, null, null, bm, textMessage, place, externalId, callback);
    }

    public void sendMessageWithToken(String textMessage, boolean needsIdentification, String threadUuid, MessageCallback<Void> callback) {
        createThread(null, null, textMessage, null, threadUuid, needsIdentification, callback);
    }

    /**
     * Saves the message again and sends it, registering first if needed. A success or ordinary
     * failure then drains the other pending messages for that message's thread.
     */
    public void resendMessage(model.ChatMessage message) {
        getThreadStore().save(message);
        ensureThreadOpened(message, new PendingRetryCallback(this, message.threadUuid));
    }

    /**
     * Sets the thread store's active flag, not the ApiClient flag checked by
     * processPendingThreads.
     */
    public void markActive() {
        getThreadStore().setActive(true);
    }

    public void loadImage(String path, final BitmapCallback callback) {
        api.fetchImage(path, new ApiClient.ValueCallback<image.BitmapHolder>() {
            @Override
            public void onResult(image.BitmapHolder result, boolean fromCache) {
                // The cache flag is forwarded as the animate argument.
                callback.onImageLoaded(result, fromCache);
            }

            @Override
            public void onFailure(ApiClient.ApiError result) {
                callback.onFailure(result);
            }

            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }
        });
    }

    /**
     * A bitmap already on the device is delivered at once with animate true. Without a context or
     * a local bitmap, the attachment is downloaded and delivered with animate false.
     */
    public void loadAttachmentBitmap(final model.ChatMessage thread, final model.Attachment attachment, Context context, final BitmapCallback callback) {
        boolean isLocal = false;
        if (context != null) {
            // Serve a locally available bitmap right away
            Bitmap bitmap = attachment.getBitmap(context);
            if (bitmap != null) {
                isLocal = true;
                // For auto-download messages, a background download records the server copy's path
                // and marks the attachment loaded. The caller is not notified of it, and its
                // failure is ignored.
                if (thread.autoDownload && !attachment.loaded) {
                    api.downloadAttachment(attachment, new ApiClient.ValueCallback<image.BitmapHolder>() {
                        @Override
                        public void onResult(image.BitmapHolder result, boolean fromCache) {
                            attachment.setPath(result.filePath);
                            attachment.loaded = true;
                        }

                        @Override
                        public void onFailure(ApiClient.ApiError result) {

                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
                }
                // On this path the callback gets no start or completion events.
                callback.onImageLoaded(new image.BitmapHolder(bitmap, null), true);
            }
        }
        // Reached when there is no context or no local bitmap.
        if (!isLocal) {
            api.downloadAttachment(attachment, new ApiClient.ValueCallback<image.BitmapHolder>() {
                @Override
                public void onResult(image.BitmapHolder result, boolean fromCache) {
                    attachment.setPath(result.filePath);
                    // The path is recorded before the callback runs, but the loaded flag is not
                    // set here.
                    callback.onImageLoaded(result, false);
                }

                @Override
                public void onFailure(ApiClient.ApiError result) {
                    callback.onFailure(result);
                }

                @Override
                public void onStart() {
                    callback.onStart();
                }

                @Override
                public void onComplete() {
                    callback.onComplete();
                }
            });
        }
    }

    public String getDeviceId() {
        return storage.getDeviceId();
    }

    public String getThreadTitle(String threadId) {
        return threadStore.getTitle(threadId);
    }

    public model.ThreadStore getThreadStore() {
        return threadStore;
    }

    public ArrayList<model.ChatMessage> getMessages() {
        return threadStore.getStoredThreads();
    }

    public model.SourceInfo getSourceInfo() {
        return sourceInfo;
    }

    public SettingsStore getSettings() {
        return settings;
    }

    /**
     * Linear scan that returns the first match, or null for an empty list or no match.
     */
    public model.Conversation findThread(String id, List<model.Conversation> threads) {
        for (model.Conversation thread : threads) {
            // Calls equals on each conversation's id, so a conversation with a null id throws,
            // while a null search id simply never matches.
            if (thread.id.equals(id)) {
                return thread;
            }
        }
        return null;
    }

    public ArrayList<model.Conversation> getThreadList() {
        return threadStore.getConversations();
    }

    public model.ProfileStore getProfileStore() {
        return profileStore;
    }

    public Boolean getLoaded() {
        return loaded;
    }

    /**
     * Also wipes storage and settings. resetSession keeps both.
     */
    public void resetAll() {
        this.storage.reset();
        this.api.clearSession();
        this.threadStore.clear();
        this.profileStore.clear();
        this.settings.clear();
        loaded = false;
    }

    public void resetSession() {
        this.api.clearSession();
        this.threadStore.clear();
        this.profileStore.clear();
        loaded = false;
    }

    /**
     * Unlike resetSession, it removes only the given user's threads and keeps everything else in
     * the thread store.
     */
    public void resetSessionForUser(final String identifier) {
        this.api.clearSession();
        this.threadStore.clearForUser(identifier);
        this.profileStore.clear();
        loaded = false;
    }

    /**
     * Builds one Conversation per element of the response's threads array.
     */
    public void loadThreads(final ThreadsCallback callback) {
        api.fetchThreads(new ApiClient.JsonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    ArrayList<model.Conversation> threads = new ArrayList<>();
                    // The array is looked up again on each pass; a missing key or a bad element
                    // throws and ends the loop.
                    for (int i = 0; i < result.getJSONArray("threads").length(); i++) {
                        threads.add(new model.Conversation(result.getJSONArray("threads").getJSONObject(i)));
                    }
                    callback.onThreads(threads);
                } catch (JSONException e) {
                    // Parse problems are reported as a failure, so a partial list is never
                    // delivered.
                    callback.onFailure(ApiClient.ApiError.from(new ParseError(e)));
                }
            }

            @Override
            public void onFailure(ApiClient.ApiError result) {
                callback.onFailure(result);
            }

            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }
        });
    }

    /**
     * Drives one round of the pending-resend chain. After a successful send it loads ten messages
     * for the thread and hands off to PendingLoadCallback. After a failure it goes straight to the
     * next round, unless the status code is -4, which ends the chain.
     */
    static class PendingRetryCallback implements ChatManager.MessageCallback<Void> {
        final ChatManager manager;
        final String threadId;

        PendingRetryCallback(ChatManager manager, String threadId) {
            this.manager = manager;
            this.threadId = threadId;
        }

        @Override
        public void onSuccess(Void result) {
            // The load uses the shared cursor as beforeId, so it also refreshes lastMessageId.
            manager.loadMessages(10, manager.lastMessageId, 0, threadId, new PendingLoadCallback(this));
        }

        @Override
        public void onFailure(model.ChatMessage thread, ApiClient.ApiError result) {
            if (result.statusCode != -4) {
                manager.processPendingThreads(threadId);
            }
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onComplete() {

        }
    }

    /**
     * Starts the next pending round whether the follow-up load succeeds or fails, so a failed load
     * does not stop the chain.
     */
    static class PendingLoadCallback implements ChatManager.MessagesCallback {
        final PendingRetryCallback retry;

        PendingLoadCallback(PendingRetryCallback retry) {
            this.retry = retry;
        }

        @Override
        public void onMessages(List<model.ChatMessage> result, long lastMessageId, long firstMessageId, boolean moreMessages, boolean debugThreadClosed) {
            retry.manager.processPendingThreads(retry.threadId);
        }

        @Override
        public void onFailure(ApiClient.ApiError result) {
            retry.manager.processPendingThreads(retry.threadId);
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onComplete() {

        }
    }
}

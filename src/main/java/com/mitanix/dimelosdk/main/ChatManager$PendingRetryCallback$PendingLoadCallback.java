package com.mitanix.dimelosdk.main;

import java.util.List;

class ChatManager$PendingRetryCallback$PendingLoadCallback implements ChatManager.MessagesCallback {
    final ChatManager$PendingRetryCallback retry;

    ChatManager$PendingRetryCallback$PendingLoadCallback(ChatManager$PendingRetryCallback retry) {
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

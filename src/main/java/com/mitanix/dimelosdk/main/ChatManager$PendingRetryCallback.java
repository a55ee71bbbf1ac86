package com.mitanix.dimelosdk.main;

class ChatManager$PendingRetryCallback implements ChatManager.MessageCallback<Void> {
    final ChatManager manager;
    final String threadId;

    ChatManager$PendingRetryCallback(ChatManager manager, String threadId) {
        this.manager = manager;
        this.threadId = threadId;
    }

    @Override
    public void onSuccess(Void result) {
        manager.loadMessages(10, manager.lastMessageId, 0, threadId, new ChatManager$PendingRetryCallback$PendingLoadCallback(this));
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

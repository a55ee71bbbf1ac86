package com.mitanix.dimelosdk.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import model.Conversation;
import util.Logger;

/**
 * The threads list: one row per conversation of the service; a tap opens its chat.
 */
public class ThreadListFragment extends ThemeFragment implements SdkSession.ItemClickListener {
    private final List<Conversation> conversations = new ArrayList<>();
    private ConversationAdapter adapter;
    private String clientToken;
    private String threadUuid;
    /**
     * Must not be set to null: the value is unboxed when the threads load.
     */
    private Boolean autoLoad = Boolean.FALSE;

    void setClientToken(String clientToken) {
        this.clientToken = clientToken;
    }

    void setAutoLoad(Boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    void setThreadUuid(String threadUuid) {
        this.threadUuid = threadUuid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView listView = new RecyclerView(inflater.getContext());
        listView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new ConversationAdapter(conversations, this, getConfig());
        listView.setAdapter(adapter);
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        SdkSession.getInstance().addTicket(this);
        SdkSession.getInstance().config.manager.loadThreads(new ChatManager.ThreadsCallback() {
            @Override
            public void onThreads(List<Conversation> result) {
                adapter.replaceItems(result);
                // a thread given by a notification, or the client token when auto loading, opens right away
                String openId = threadUuid != null ? threadUuid : autoLoad ? clientToken : null;
                // Cleared after first use, so later resumes do not reopen the same thread.
                threadUuid = null;
                autoLoad = Boolean.FALSE;
                // The callback can arrive after a pause; the chat then is not opened.
                if (openId != null && isResumed()) {
                    openConversation(openId);
                }
            }

            @Override
            public void onFailure(ApiClient.ApiError result) {
                Logger.log("Threads: failed: " + result.statusCode);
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
    public void onPause() {
        SdkSession.getInstance().removeTicket(this);
        super.onPause();
    }

    @Override
    public void onItemClicked(int position, boolean fromUser) {
        // The position indexes the list handed to the adapter in onCreateView.
        openConversation(conversations.get(position).id);
    }

    /**
     * In debug mode the thread id becomes the client token, so messages sent from the chat go to
     * that thread. The chat's attributes are loaded first, then this fragment's config is merged
     * over them. The list is replaced in its own container and kept on the back stack, so back
     * returns to it.
     */
    private void openConversation(String threadId) {
        if (SdkSession.getInstance().getDebugEnabled()) {
            SdkSession.getInstance().setClientToken(threadId);
        }
        ChatFragment chat = SdkSession.getInstance().newConversation();
        Bundle args = new Bundle();
        args.putString("threadUuid", threadId);
        chat.setArguments(args);
        chat.getConfig().loadAttributes(requireContext(), getResources());
        chat.getConfig().mergeFrom(getConfig());
        getParentFragmentManager().beginTransaction()
                .replace(getId(), chat, "mitanix_activity_chat_fragment")
                .addToBackStack(null)
                .commit();
    }
}

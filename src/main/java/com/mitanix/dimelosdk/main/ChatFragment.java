package com.mitanix.dimelosdk.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

import image.BitmapHolder;
import model.Attachment;
import model.ChatMessage;
import model.ChipOption;
import model.PlaceSelection;
import res.IdIds;
import res.LayoutIds;
import util.Logger;

/**
 * The chat screen of one thread: its messages, the input, and the attachment sheet.
 */
public class ChatFragment extends ThemeFragment {
    /**
     * Number of messages asked for by every load: the latest page, newer messages and older pages
     * alike.
     */
    private static final int PAGE_SIZE = 20;

    private final List<ChatMessage> items = new ArrayList<>();
    private MessageListAdapter adapter;
    private RecyclerView listView;
    private EditText inputView;
    private Button sendButton;
    private View sheetView;
    private String threadId;
    /**
     * Set only by paging loads; it tells whether the service still has older messages to fetch.
     */
    private boolean moreMessages;
    /**
     * Guards older-page loads so only one runs at a time; set before a load starts and cleared
     * when it ends.
     */
    private boolean loading;

    /**
     * On success the connection receiver is turned off and newer messages are fetched. On failure
     * the message is flagged and the receiver is turned on, so pending threads are processed again
     * when the connection returns.
     */
    private final ChatManager.MessageCallback<Void> sendCallback = new ChatManager.MessageCallback<Void>() {
        @Override
        public void onSuccess(Void result) {
            SdkSession.getInstance().disableConnectionReceiver(SdkSession.getInstance().config.apiClient.context);
            getManager().loadNewerMessages(PAGE_SIZE, threadId, new PageCallback(false));
        }

        @Override
        public void onFailure(ChatMessage message, ApiClient.ApiError result) {
            message.sendFailed = true;
            message.needsConfirmation = true;
            SdkSession.getInstance().enableConnectionReceiver(SdkSession.getInstance().config.apiClient.context);
            refresh();
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onComplete() {
        }
    };

    /**
     * Callback for one message load. Only paging loads (latest page or older page) update
     * moreMessages and clear loading. Newer-message loads pass false and leave both as they are.
     */
    private class PageCallback implements ChatManager.MessagesCallback {
        private final boolean paging;

        PageCallback(boolean paging) {
            this.paging = paging;
        }

        @Override
        public void onMessages(List<ChatMessage> result, long lastMessageId, long firstMessageId, boolean moreMessages, boolean debugThreadClosed) {
            if (paging) {
                ChatFragment.this.moreMessages = moreMessages;
                loading = false;
            }
            refresh();
            markRead(result);
        }

        @Override
        public void onFailure(ApiClient.ApiError result) {
            // Any failed load clears loading, so a later scroll can ask for the older page again.
            loading = false;
            Logger.log("Messages: failed: " + result.statusCode);
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onComplete() {
        }
    }

    private ChatManager getManager() {
        return SdkSession.getInstance().config.manager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragmentChat, container, false);
        threadId = getArguments() != null ? getArguments().getString("threadUuid") : null;

        listView = (RecyclerView) view.findViewById(IdIds.dmx_messages);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Run by the adapter to ask for the older page. It loads only if the service reported more
        // messages and no page load is under way.
        adapter = new MessageListAdapter(this, SdkSession.getInstance().config, getConfig(), items, new Runnable() {
            @Override
            public void run() {
                if (moreMessages && !loading) {
                    loading = true;
                    getManager().loadMoreMessages(PAGE_SIZE, threadId, new PageCallback(true));
                }
            }
        });
        listView.setAdapter(adapter);

        inputView = (EditText) view.findViewById(IdIds.dmx_input);
        sendButton = (Button) view.findViewById(IdIds.dmx_send);
        sendButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getConfig().getSendIcon(getContext()), null, null);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read before the input is cleared.
                SdkSession.getInstance().sendMessage(inputView.getText().toString(), sendCallback);
                inputView.setText("");
                refresh();
            }
        });

        sheetView = view.findViewById(IdIds.dmx_attach_sheet);
        Button attachButton = (Button) view.findViewById(IdIds.dmx_attach);
        attachButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getConfig().getAttachIcon(getContext()), null, null);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetView.setVisibility(isSheetOpen() ? View.GONE : View.VISIBLE);
            }
        });
        // The index in this array is both the "param" extra and the request code: 0 camera, 1
        // gallery, 2 place. onActivityResult relies on that order.
        int[] buttons = {IdIds.dmx_attach_camera, IdIds.dmx_attach_gallery, IdIds.dmx_attach_place};
        for (int i = 0; i < buttons.length; i++) {
            final int mode = i;
            view.findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), StartAndValidateAttachmentProvider.class);
                    startActivityForResult(intent.putExtra("param", mode), mode);
                }
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        SdkSession.getInstance().addConversation(this, threadId);
        // Set before the latest page loads, so the adapter cannot start an older-page load
        // alongside it. This runs on every resume.
        loading = true;
        getManager().loadLatestMessages(PAGE_SIZE, threadId, new PageCallback(true));
        refresh();
    }

    @Override
    public void onPause() {
        SdkSession.getInstance().removeConversation(this, threadId);
        super.onPause();
    }

    // Shows the stored messages of this thread, oldest first
    private void refresh() {
        if (adapter == null) {
            return;
        }
        items.clear();
        for (ChatMessage message : getManager().getMessages()) {
            // With debug off or no thread id, every stored message is shown. Otherwise only
            // messages of this thread are shown.
            if (!SdkSession.getInstance().getDebugEnabled() || threadId == null || threadId.equals(message.threadUuid)) {
                items.add(message);
            }
        }
        Collections.sort(items, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage a, ChatMessage b) {
                // Sorted by creation time, with ties broken by messageId. Two messages created in
                // the same millisecond with ids 5 and 7 show 5 first.
                return a.createdAt != b.createdAt ? Long.compare(a.createdAt, b.createdAt) : Long.compare(a.messageId, b.messageId);
            }
        });
        adapter.notifyDataSetChanged();
        // Keeps the newest message, now last in the list, in view.
        listView.scrollToPosition(items.size() - 1);
    }

    /**
     * Marks only incoming unread messages of a load result. Flags change only after the service
     * confirms, so after a failure they stay unread and a later result can mark them again.
     */
    private void markRead(List<ChatMessage> messages) {
        final List<ChatMessage> unread = new ArrayList<>();
        for (ChatMessage message : messages) {
            if (!message.read && !message.isOutgoing()) {
                unread.add(message);
            }
        }
        if (unread.isEmpty()) {
            return;
        }
        SdkSession.getInstance().config.apiClient.markMessagesRead(unread, new ApiClient.JsonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                for (ChatMessage message : unread) {
                    message.read = true;
                }
            }

            @Override
            public void onFailure(ApiClient.ApiError error) {
                Logger.log("Mark read: failed: " + error.statusCode);
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    // In thread mode messages go to the thread of the client token
    private String getSendThreadId() {
        // In thread mode this is the client token; otherwise null.
        return SdkSession.getInstance().getDebugEnabled() ? SdkSession.getInstance().getClientToken() : null;
    }

    /**
     * Does nothing before the view exists, since the adapter is created in onCreateView.
     */
    void setActive(boolean active) {
        if (active && adapter != null) {
            getManager().loadNewerMessages(PAGE_SIZE, threadId, new PageCallback(false));
        }
    }

    /**
     * Call only after onCreateView; the input and button are set there.
     */
    void setInputDisabled(boolean disabled) {
        inputView.setEnabled(!disabled);
        sendButton.setEnabled(!disabled);
    }

    /**
     * The chip reply is saved locally before the thread is opened, so the refresh below shows it
     * at once.
     */
    void sendAction(ChipOption option) {
        ChatMessage message = new ChatMessage(getSendThreadId(), false, null, null, option.title, null);
        message.structuredReplyUuid = option.payload;
        message.inReplyToUuid = option.messageId;
        getManager().getThreadStore().save(message);
        getManager().ensureThreadOpened(message, sendCallback);
        refresh();
    }

    /**
     * Remote files open with a signature computed for each open. Local files open through the file
     * provider whose authority is the package name plus ".mitanix.files".
     */
    void openFile(View view, Attachment attachment) {
        if (attachment.url == null && attachment.getPath() == null) {
            // a sent file still held in memory goes to the cache, where the file provider serves it
            File file = new File(view.getContext().getCacheDir(), attachment.fileName);
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(attachment.data);
            } catch (IOException e) {
                Logger.warn("Cannot keep " + attachment.fileName + ": " + e.getMessage());
                // If the file cannot be written, nothing opens.
                return;
            }
            // The path is kept, so later opens reuse the cached file instead of writing it again.
            attachment.setPath(file.getPath());
        }
        Uri uri = attachment.url != null
                ? Uri.parse(attachment.url + "?jwt=" + SdkSession.getInstance().computeSignature())
                : FileProvider.getUriForFile(view.getContext(), view.getContext().getPackageName() + ".mitanix.files", new File(attachment.getPath()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, attachment.mimeType);
        // Lets the viewing app read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn("No application can open " + attachment.fileName);
        }
    }

    /**
     * Back first closes the attachment sheet. False lets the host handle back.
     */
    boolean onBackPressed() {
        if (isSheetOpen()) {
            sheetView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    boolean isSheetOpen() {
        return sheetView != null && sheetView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The sheet closes whatever the result, including a cancel.
        sheetView.setVisibility(View.GONE);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Request code 2 is the place button. Every other code is treated as an image.
        if (requestCode == 2) {
            PlaceSelection place = StartAndValidateAttachmentProvider.takePendingPlace();
            if (place != null) {
                getManager().sendMessage(null, null, place, getSendThreadId(), sendCallback);
            }
        } else {
            BitmapHolder image = StartAndValidateAttachmentProvider.getPendingImage();
            if (image != null && image.isValid()) {
                getManager().sendFile(image, null, getSendThreadId(), sendCallback);
            }
        }
        refresh();
    }
}

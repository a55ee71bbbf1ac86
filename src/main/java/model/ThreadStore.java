/*
 * Keeps an in-memory list of ChatMessage objects, matched by uuid for updates. parseMessages turns
 * each message of a service page into a ChatMessage and saves it, replacing any entry with the
 * same uuid. Queries group messages by thread id or thread uuid, pick the newest by messageId,
 * list those with needsSync set, and build one Conversation per thread. Most methods lock on the
 * store. Nothing is written to Storage, so clear and clearForUser only empty the list.
 */
package model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.mitanix.dimelosdk.main.ChatManager;

import persistence.Storage;

/**
 * The messages known on this device: the pages loaded from the service and the ones being sent.
 */
public class ThreadStore {
    private final ArrayList<ChatMessage> threads = new ArrayList<>();
    private boolean active;

    public ThreadStore(ChatManager manager, Storage storage) {
    }

    public synchronized void save(ChatMessage thread) {
        // A known uuid is replaced in place, keeping its list position; a new uuid goes to the
        // end.
        int index = indexOf(thread.uuid);
        if (index < 0) {
            threads.add(thread);
        } else {
            threads.set(index, thread);
        }
    }

    /**
     * Linear scan. Callers must hold the store lock, as save does.
     */
    private int indexOf(String uuid) {
        for (int i = 0; i < threads.size(); i++) {
            if (threads.get(i).uuid.equals(uuid)) {
                return i;
            }
        }
        return -1;
    }

    // Merges a page of the service into the store: a message sent from here is replaced by the service's copy
    public List<ChatMessage> parseMessages(JSONObject page) {
        List<ChatMessage> result = new ArrayList<>();
        JSONArray messages = page.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            ChatMessage message = new ChatMessage(messages.optJSONObject(i));
            // Each save takes the lock separately, so another thread can see a page only partly
            // merged.
            save(message);
            result.add(message);
        }
        return result;
    }

    public synchronized ArrayList<ChatMessage> findThreads(String threadId) {
        ArrayList<ChatMessage> result = new ArrayList<>();
        for (ChatMessage thread : threads) {
            // A message belongs to the thread when its own id or its threadUuid equals threadId.
            // threadId must not be null.
            if (thread.id.equals(threadId) || threadId.equals(thread.threadUuid)) {
                result.add(thread);
            }
        }
        return result;
    }

    public synchronized void removeThreads(ArrayList<ChatMessage> removed) {
        threads.removeAll(removed);
    }

    public synchronized boolean hasNoMessages() {
        return threads.isEmpty();
    }

    // The newest message known to the service
    public synchronized ChatMessage getLastThread() {
        // Throws IndexOutOfBoundsException on an empty store, so check hasNoMessages first. Ties
        // keep the earlier entry: messageIds 5, 9, 9 return the first 9.
        ChatMessage last = threads.get(0);
        for (ChatMessage thread : threads) {
            if (thread.messageId > last.messageId) {
                last = thread;
            }
        }
        return last;
    }

    public synchronized List<ChatMessage> getPendingThreads() {
        List<ChatMessage> result = new ArrayList<>();
        // Builds a new list, so later saves do not change the result.
        for (ChatMessage thread : threads) {
            if (thread.needsSync) {
                result.add(thread);
            }
        }
        return result;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public synchronized String getTitle(String threadId) {
        // Returns the first non-null title in store order. The lock is reentrant, so calling the
        // synchronized findThreads here does not block.
        for (ChatMessage thread : findThreads(threadId)) {
            if (thread.title != null) {
                return thread.title;
            }
        }
        return null;
    }

    public synchronized ArrayList<ChatMessage> getStoredThreads() {
        // Returns a copy, so callers may iterate while the store changes.
        return new ArrayList<>(threads);
    }

    // One conversation per thread, its last known message as preview
    public synchronized ArrayList<Conversation> getConversations() {
        LinkedHashMap<String, Conversation> result = new LinkedHashMap<>();
        for (ChatMessage thread : threads) {
            try {
                JSONObject json = new JSONObject();
                // A message without threadUuid forms its own thread under its id. Later messages
                // with the same key overwrite the preview and timestamp but keep the first
                // position, because LinkedHashMap keeps insertion order on re-put.
                json.put("id", thread.threadUuid == null ? thread.id : thread.threadUuid);
                json.put("lastMessagePreview", thread.text);
                json.put("timestamp", thread.timestamp);
                result.put(json.getString("id"), new Conversation(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<>(result.values());
    }

    public synchronized void clear() {
        threads.clear();
    }

    // The store only holds the current user's messages
    public void clearForUser(String userId) {
        // Empties the whole store, whatever userId is given.
        clear();
    }
}

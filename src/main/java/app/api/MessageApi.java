package app.api;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velnevio.ringmd.datamodel.model.Message;
import com.velnevio.ringmd.datamodel.model.Result;
import com.velnevio.ringmd.datamodel.model.RingFile;
import com.velnevio.ringmd.datamodel.model.TestSessionInfo;
import com.velnevio.ringmd.datamodel.model.VideoCallInfo;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;

import app.cache.AppCache;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Static request helpers. Each public method does its work on an executor and then posts the
 * callback through mainHandler.
 */
public class MessageApi extends RequestManager
{
    /**
     * Blocking call. A null or empty query loads a plain page; anything else runs a search. A
     * parse error turns the result into a failure carrying parsingErrorMsg.
     */
    static Result<List<Message>> fetchMessagePage(String query, int offset, int limit)
    {
        boolean shouldSearch = !TextUtils.isEmpty(query);
        String url = shouldSearch
                ? ApiEndpoints.conversationsSearchUrl(query, offset, limit)
                : ApiEndpoints.messagesPageUrl(offset, limit);
        //noinspection ConstantConditions
        Result<List<Message>> result = ApiClient.request(url, "GET");
        if (result.success) {
            try {
                Type listType = new TypeToken<List<Message>>() {} .getType();
                List<Message> messages = gson.fromJson(result.content, listType);
                AppCache.getInstance(appContext).saveMessages(messages);
                result.data = messages;
                // Cleared so that a successful result carries only data, and a failed one only a
                // message.
                result.content = null;
            } catch (com.google.gson.JsonParseException e) {
                result.success = false;
                result.content = parsingErrorMsg;
            }
        }

        return result;
    }

    /**
     * Gets a page of messages, from the cache when possible.
     *
     * @param offset  the first record of the page
     * @param limit   the number of records per page
     * @param callback an object to monitor the completion of network task
     */
    static public void loadMessages(boolean skipCache, String searchTerm,
                                           int offset, int limit,
                                           final RequestCallback<List<Message>> callback)
    {
        // The cache lookup runs on backgroundExecutor. Any network fetch is then queued by the
        // task on requestExecutor.
        backgroundExecutor.execute(new MessageLoadTask(skipCache, searchTerm, offset, limit, callback));
    }

    /**
     * Gets a list of messages exchanged with a user.
     *
     * @param userId   the id of the other user
     * @param anchorId the record the requested list is related to
     * @param limit the maximum number of messages returned
     * @param callback an object to monitor the completion of network task
     */
    static public void loadMessagesForChat(long userId, long anchorId, int limit,
                                              final RequestCallback<List<Message>> callback)
    {
        // The id is passed as a string. MessageByUserTask parses it back and uses the cache only
        // when it is a positive number.
        loadMessagesForUserId(String.valueOf(userId), anchorId, limit, callback);
    }

    private static void loadMessagesForUserId(String userId, long anchorId, int limit,
                                              final RequestCallback<List<Message>> callback)
    {
        backgroundExecutor.execute(new MessageByUserTask(userId, anchorId, limit, callback));
    }

    /**
     * Sends a request to change user's attachment allowed state for upcoming messages.
     *
     * @param allowed  true to allow user to attach file in their messages
     * @param callback for monitoring the request status and getting notified when user attachment
     *                 permission is changed
     */
    static public void setAttachmentAllowed(long userId, boolean allowed,
                                                  final RequestCallback<Boolean> callback)
    {
        updateUserFlag(userId, "send_attachment", allowed, callback);
    }

    /**
     * Asks the server whether the user is allowed to send attachments.
     */
    static public void checkAttachmentAllowed(long userId, final RequestCallback<Boolean> callback)
    {
        requestExecutor.execute(new Runnable()
        {
            @Override
            public void run() {
                //noinspection ConstantConditions
                Result<String> result = ApiClient
                        .request(ApiEndpoints.messagesWithOffsetUrl(String.valueOf(userId), 0, 0),
                                "GET");
                if (result.success) {
                    try {
                        JsonElement r = new JsonParser()
                                .parse(result.content);
                        boolean sendAttachment = r.getAsJsonObject()
                                .get("user_allowed_to_send_attachment")
                                .getAsBoolean();
                        callback.setRequestResult(true, sendAttachment, null, true);
                    } catch (JsonParseException exp) {
                        callback.setRequestResult(false, null, parsingErrorMsg, true);
                    }
                } else {
                    callback.setRequestResult(false, null, result.content, true);
                }
                mainHandler.post(callback);
            }
        });
    }

    /**
     * Sends a request to the server for getting information about a test session.
     *
     * @param callback for monitoring the request status and getting notified when data is ready
     */
    public static void fetchTestSession(final long testSessionId,
                                        final RequestCallback<TestSessionInfo> callback)
    {
        requestExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                Result<String> result = ApiClient.request(
                        ApiEndpoints.testVideoSessionUrl(testSessionId), "GET");
                if (result.success) {
                    try {
                        TestSessionInfo session = gson.fromJson(result.content, TestSessionInfo.class);
                        // The OpenTok key comes from cached API information, not from the server
                        // response.
                        String openTokKey = AppCache.getInstance(appContext)
                                .getApiInformation().opentok_key;
                        session.setOpenTokKey(openTokKey);
                        callback.setRequestResult(true, session, null, true);
                    } catch (JsonParseException exp) {
                        callback.setRequestResult(false, null, parsingErrorMsg, true);
                    }
                } else {
                    callback.setRequestResult(false, null, result.content, true);
                }

                mainHandler.post(callback);
            }
        });
    }

    /**
     * Sends a request to the server for getting information about a video call.
     *
     * @param callback for monitoring the request status and getting notified when data is ready
     */
    public static void fetchVideoCallInfo(final long chatroomId,
                                          final RequestCallback<VideoCallInfo> callback)
    {
        requestExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                String url = ApiEndpoints.chatroomUrl(chatroomId);
                Result<String> result = ApiClient.request(url, "GET");
                if (result.success) {
                    try {
                        // The OpenTok key is filled in the same way as in fetchTestSession.
                        VideoCallInfo session = gson.fromJson(result.content, VideoCallInfo.class);
                        String openTokKey = AppCache.getInstance(appContext)
                                .getApiInformation().opentok_key;
                        session.setOpenTokKey(openTokKey);
                        callback.setRequestResult(true, session, null, true);
                    } catch (JsonParseException exp) {
                        callback.setRequestResult(false, null, parsingErrorMsg, true);
                    }
                } else {
                    callback.setRequestResult(false, null, result.content, true);
                }

                mainHandler.post(callback);
            }
        });
    }

    /**
     * Posts the user token to the server for the given chatroom.
     *
     * @param callback for monitoring the request status and getting notified when data is ready
     */
    public static void updateUserToken(long chatroomId, final RequestCallback<Boolean> callback)
    {
        requestExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The auth token is sent in the JSON body as user_token.
                String token = AppCache.getInstance(appContext).getAuthToken();
                JsonObject json = new JsonObject();
                json.addProperty("user_token", token);
                String url = ApiEndpoints.startSessionUrl(chatroomId);
                String putData = json.toString();
                Result<String> result = ApiClient.request(url, "POST", putData);
                if (result.success) {
                    // Data is always true on success. On failure it is null and the server content
                    // is the message.
                    callback.setRequestResult(true, true, null, true);
                } else {
                    callback.setRequestResult(false, null, result.content, true);
                }

                mainHandler.post(callback);
            }
        });
    }

    /**
     * Tells the server that this video call is finished.
     *
     * @param callback for monitoring the request status and getting notified when data is ready
     */
    public static void closeSession(long chatroomId, final RequestCallback<Boolean> callback)
    {
        requestExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                JsonObject json = new JsonObject();
                String token = AppCache.getInstance(appContext).getAuthToken();
                json.addProperty("user_token", token);
                String url = ApiEndpoints.completeVideoCallUrl(chatroomId);
                Result<String> result = ApiClient.request(url, "POST", json.toString());
                if (result.success) {
                    callback.setRequestResult(true, true, null, true);
                } else {
                    callback.setRequestResult(false, null, result.content, true);
                }

                mainHandler.post(callback);
            }
        });
    }

    /**
     * Loads a page of attached files.
     *
     * @param callback for monitoring the request status and getting notified when data is ready
     */
    public static void loadAttachments(final long messageId, final int offset, final int limit,
                                       final RequestCallback<List<Message.AttachedFile>> callback)
    {
        requestExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                Result<List<Message.AttachedFile>> result =
                        fetchAttachments(messageId, offset, limit);
                // fetchAttachments already maps parse failures into the result, so its fields are
                // passed through unchanged.
                callback.setRequestResult(result.success, result.data, result.content, true);

                mainHandler.post(callback);
            }
        });
    }

    /**
     * PUT request. On success the callback receives the file record parsed from the server
     * response.
     */
    public static void updateAttachment(final int fileId, final String filePath,
                                        final RequestCallback<Message.AttachedFile> callback)
    {
        requestExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                Result<String> result = ApiClient.request(
                        ApiEndpoints.markAttachmentSavedUrl(fileId, filePath), "PUT");
                if (result.success) {
                    try {
                        Message.AttachedFile messageFile = gson
                                .fromJson(result.content, Message.AttachedFile.class);
                        callback.setRequestResult(true, messageFile, null, true);
                    } catch (JsonParseException exp) {
                        callback.setRequestResult(false, null, parsingErrorMsg, true);
                    }
                } else {
                    callback.setRequestResult(false, null, result.content, true);
                }

                mainHandler.post(callback);
            }
        });
    }

    /**
     * Fetches a page of attached files directly from the server.
     */
    private static Result<List<Message.AttachedFile>> fetchAttachments(long messageId,
                                                               int page, int limit)
    {
        String url = ApiEndpoints.attachFilesUrl(messageId, page, limit);
        Result<List<Message.AttachedFile>> result = ApiClient.request(url, "GET");
        if (result.success) {
            try {
                // The type token is ArrayList, so data is always an ArrayList on success.
                Type listType = new TypeToken<ArrayList<Message.AttachedFile>>() {} .getType();
                result.data = gson.fromJson(result.content, listType);
                result.content = null;
            } catch (com.google.gson.JsonParseException e) {
                result.success = false;
                result.content = parsingErrorMsg;
            }
        }

        return result;
    }

    /**
     * Fetches the messages exchanged with a user directly from the server and caches them.
     */
    static Result<List<Message>> fetchMessagesForUser(String userId, long anchorId, int limit)
    {
        String url = ApiEndpoints.messagesWithOffsetUrl(userId, anchorId, limit);
        Result<List<Message>> result = ApiClient.request(url, "GET");
        if (result.success) {
            try {
                JsonObject response = new JsonParser().parse(result.content).getAsJsonObject();
                JsonObject userJson = response.get("user").getAsJsonObject();
                String role = userJson.get("role").getAsString();
                User user;
                // Any role other than doctor or practitioner, including an unknown one, is parsed
                // as Patient.
                if (!"doctor".equals(role) && !"practitioner".equals(role)) {
                    user = gson.fromJson(userJson, Patient.class);
                } else {
                    user = gson.fromJson(userJson, Provider.class);
                }
                AppCache cache = AppCache.getInstance(appContext);
                // The user is cached before the messages are parsed, so it stays cached even if a
                // later message fails to parse.
                cache.saveUser(user);
                long otherUserId = user.getId();
                User currentUser = cache.getCurrentUser();
                JsonArray messagesJson = response.getAsJsonArray("messages");
                List<Message> messages = new ArrayList<>(messagesJson.size());
                for (JsonElement element : messagesJson) {
                    Message message = gson.fromJson(element, Message.class);
                    // Whichever side matches the other user gets that User object, and the
                    // opposite side gets the current user. Messages matching neither id keep the
                    // sender and receiver from the JSON.
                    if (message.getSenderId() == otherUserId) {
                        message.setReceiver(currentUser);
                        message.setSender(user);
                    } else if (message.getReceiverId() == otherUserId) {
                        message.setSender(currentUser);
                        message.setReceiver(user);
                    }
                    messages.add(message);
                }
                // The conversation is cached under anchorId, not under the user id.
                cache.replaceMessages(anchorId, messages);
                result.data = messages;
                result.content = null;
            } catch (com.google.gson.JsonParseException e) {
                result.success = false;
                result.content = parsingErrorMsg;
            }
        }

        return result;
    }

    /**
     * Constructs and sends a message to server that will deliver it to a receiver.
     *
     * @param message  an object containing the content of message to be sent along with sender
     *                 and receiver of the message, all packed in a single message instance.
     * @param callback for monitoring the request status. It is first notified with the message
     *                 marked as being sent, then again with the result returned by the server.
     */
    static public void sendMessage(final Message message, final RequestCallback<Message> callback)
    {
        // The callback is posted twice: first with the pending message and last argument false,
        // then with the final result.
        requestExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                AppCache cache = AppCache.getInstance(appContext);
                JsonObject json = new JsonObject();
                JsonObject msg = new JsonObject();
                msg.addProperty("content", message.getContent());
                msg.addProperty("receiver_id", message.getReceiverId());
                msg.addProperty("client_message_id", message.getClientMessageId());
                json.add("message", msg);

                if (message.getAttachFile() != null) {
                    RingFile ringFile = message.getAttachFile();
                    JsonObject file = new JsonObject();
                    file.addProperty("remote_path_tmp_url", ringFile.getPath());
                    file.addProperty("content_type", ringFile.getContentType());
                    file.addProperty("file_size", ringFile.getFileSize());
                    file.addProperty("file_name", ringFile.getFileName());

                    json.add("attach_file", file);
                }
                json.addProperty("user_token", cache.getAuthToken());
                // sending
                message.setSendStatus(1);
                // Set before the request so the caller gets the pending message before the server
                // answers.
                callback.setRequestResult(true, message, null, false);
                final CountDownLatch pendingDelivered = new CountDownLatch(1);
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try {
                            callback.run();
                        } finally {
                            pendingDelivered.countDown();
                        }
                    }
                });

                Result<String> result = ApiClient.request(ApiEndpoints.messagesUrl(),
                        "POST", json.toString());
                // The pending notification must be delivered before the callback is reused.
                try {
                    pendingDelivered.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                if (result.success) {
                    try {
                        Message responseMessage = gson.fromJson(result.content, Message.class);
                        // sent
                        responseMessage.setSendStatus(0);
                        // Fill in sender and receiver when the response lacks them
                        if (responseMessage.getSender() == null) {
                            responseMessage.setSender(message.getSender());
                        }
                        if (responseMessage.getReceiver() == null) {
                            responseMessage.setReceiver(message.getReceiver());
                        }
                        // Only the server's copy is cached; the pending message is not.
                        cache.cacheMessage(responseMessage);
                        callback.setRequestResult(true, responseMessage, null, true);
                    } catch (com.google.gson.JsonParseException e) {
                        // failed
                        message.setSendStatus(2);
                        // Still reported as success with the original message, so the caller sees
                        // a failed message rather than an error text.
                        callback.setRequestResult(true, message, null, true);
                    }
                } else {
                    // The message object is marked failed, but the callback gets null data and the
                    // server content.
                    message.setSendStatus(2);
                    callback.setRequestResult(false, null, result.content, true);
                }
                mainHandler.post(callback);
            }
        });
    }


    /**
     * Sends a request to change a user's permission.
     *
     * @param userId the id of the user
     * @param flag the key that indicates which type of permission should be handled
     * @param allowed new permission state
     * @param callback for monitoring the completion of request operation and getting a status
     *        update once a response is received back from server
     */
    private static void updateUserFlag(final long userId, final String flag, final boolean allowed,
                                       final RequestCallback<Boolean> callback)
    {
        requestExecutor.execute(new Runnable()
        {
            @Override
            public void run() {
                //noinspection ConstantConditions
                Result<String> result = ApiClient
                        .request(ApiEndpoints.userPermissionUrl(String.valueOf(userId),
                                flag, allowed),
                                "POST");
                if (result.success) {
                    callback.setRequestResult(true, true, null, true);
                } else {
                    // Failure data is false here, where the other methods pass null.
                    callback.setRequestResult(false, false, result.content, true);
                }
                mainHandler.post(callback);
            }
        });
    }

    /**
     * Asks the server to archive the conversation of the given chatroom.
     *
     * @param chatroomId the id of chatroom
     * @param callback for monitoring the request status and getting notified when data is ready
     */
    public static void archiveConversation(long chatroomId, final RequestCallback<Boolean> callback)
    {
        // The token goes in the body, as in closeSession, but the request is sent to
        // finishSessionUrl.
        requestExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                JsonObject json = new JsonObject();
                String token = AppCache.getInstance(appContext).getAuthToken();
                json.addProperty("user_token", token);

                String auditJson = json.toString();
                Result<String> result = ApiClient.request(ApiEndpoints.finishSessionUrl(chatroomId),
                        "POST", auditJson);
                if (result.success) {
                    callback.setRequestResult(true, true, null, true);
                } else {
                    callback.setRequestResult(false, null, result.content, true);
                }

                mainHandler.post(callback);
            }
        });
    }
}

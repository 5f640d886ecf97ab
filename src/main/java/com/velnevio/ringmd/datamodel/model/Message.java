package com.velnevio.ringmd.datamodel.model;

import app.util.DateTimeUtils;

import com.google.gson.Gson;
import com.velnevio.ringmd.datamodel.model.doctor.Document;
import com.velnevio.ringmd.datamodel.model.user.User;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * Message model
 */
public class Message implements Comparable<Message> {

    /**
     * Db server-assigned ID
     */
    private long id = -1; //-1 until assigned

    /**
     * Client assigned ID which is the send start time
     */
    private long client_message_id;

    /**
     * Stays -1 until set. getSenderId fills it from sender on the first call.
     */
    private long sender_id = -1;

    private User sender;

    private long receiver_id = -1;

    private User receiver;

    private String content;

    private AttachedFile attach_file;

    /**
     * Date time stamp
     */
    private String created_at;

    /**
     * Status of this message from the sender's side
     */
    private int sendStatus;

    /**
     * Flag when message is sent
     */
    public static final int STATUS_SENT = 0;

    /**
     * Flag when message is sending
     */
    public static final int STATUS_SENDING = 1;

    /**
     * Flag when message is sent failed
     */
    public static final int STATUS_FAILED = 2;

    public static class AttachedFile extends RingFile {
        /**
         * Flag to know if the file is saved (by download/playing) yet
         */
        private boolean saved;

        /**
         * Clone a Document model to a new AttachedFile model
         *
         * @return the new cloned object, all data remain except the saved flag
         */
        public static AttachedFile cloneFrom(Document source) {
            // Copies by JSON field name, so only fields named the same in Document and
            // AttachedFile carry over. This uses a plain Gson, not the one from RequestFacade.
            Gson gson = new Gson();
            return gson.fromJson(gson.toJson(source), AttachedFile.class);
        }

        public boolean isSaved() {
            return saved;
        }

        public void setSaved(boolean saved) {
            this.saved = saved;
        }
    }

    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Message)) {
            return false;
        }
        Message o = (Message) obj;
        // Server ids decide when both messages have one. Otherwise client ids decide, and they are
        // positive once set by createTempMessage. A message with neither id equals no message.
        if (id >= 0 && o.id >= 0) {
            return id == o.id;
        } else if (client_message_id > 0 && o.client_message_id > 0) {
            return client_message_id == o.client_message_id;
        }

        return false;
    }

    /**
     * @return Attached file to the message
     */
    public AttachedFile getAttachFile() {
        return attach_file;
    }

    /**
     * @return Message ID given by the sender's device
     */
    public long getClientMessageId() {
        return client_message_id;
    }

    /**
     * @return The message content
     */
    public String getContent() {
        return content;
    }

    /**
     * @return Date in String which represents when this was created
     */
    public String getDateCreated() {
        return created_at;
    }

    /**
     * @return Message ID given by the server (if not null or -1)
     */
    public long getId() {
        return id;
    }

    /**
     * @return the receiver of this message
     */
    public User getReceiver() {
        return receiver;
    }

    /**
     * @return the receiver's ID of this message
     */
    public long getReceiverId() {
        // Derived from receiver on first use and cached. Stays -1 when neither is set.
        if (receiver_id < 0 && receiver != null) {
            receiver_id = receiver.getId();
        }
        return receiver_id;
    }

    /**
     * @return Status of this message from the sender's side
     */
    public int getSendStatus() {
        return sendStatus;
    }

    /**
     * @return the sender of this message
     */
    public User getSender() {
        return sender;
    }

    /**
     * @return the sender's ID of this message
     */
    public long getSenderId() {
        if (sender_id < 0 && sender != null) {
            sender_id = sender.getId();
        }
        return sender_id;
    }

    /**
     * Compare 2 messages, if one is in the thread of other
     *
     * @return TRUE if both message are in the same thread
     */
    public boolean isSameThread(Message another) {
        long anotherSenderId = another.getSenderId();
        long anotherReceiverId = another.getReceiverId();
        long thisSenderId = getSenderId();
        long thisReceiverId = getReceiverId();

        // Matches both directions, so A to B and B to A belong to the same thread.
        return thisSenderId == anotherSenderId && thisReceiverId == anotherReceiverId
                || (thisSenderId == anotherReceiverId && thisReceiverId == anotherSenderId);
    }

    public void setAttachFile(AttachedFile attach_file) {
        this.attach_file = attach_file;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setReceiver(User receiver) {
        this.receiver = receiver;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    public int compareTo(Message o) {
        // Arguments are swapped so sorting puts higher server ids first; unsent messages with id
        // -1 sort last.
        return Long.compare(o.id, id); //reverse order
    }

    /**
     * Build a message ready to send with the given information
     *
     * @return the new message ready to send
     */
    public static Message createTempMessage(User exceptSender, User receiver, String content, AttachedFile attachFile, Message previousMessage) {
        Message tempMessage = new Message();
        tempMessage.sender_id = exceptSender.getId();
        tempMessage.sender = exceptSender;
        tempMessage.receiver_id = receiver.getId();
        tempMessage.receiver = receiver;
        tempMessage.content = content;
        tempMessage.attach_file = attachFile;
        tempMessage.sendStatus = STATUS_SENDING;

        // The send start time in milliseconds serves as the client id. It is always positive,
        // which equals relies on.
        tempMessage.client_message_id = System.currentTimeMillis();
        DateFormat format = DateTimeUtils.getIsoDateTimeFormat();
        if (previousMessage != null) {
            try {
                // Stamped one second after the previous message instead of using the device clock,
                // e.g. 10:00:05 becomes 10:00:06.
                Date prevDate = format.parse(previousMessage.getDateCreated());
                prevDate.setTime(prevDate.getTime() + 1000);
                tempMessage.created_at = format.format(prevDate);
            } catch (ParseException e) {
                // If the previous date cannot be parsed, its string is reused unchanged.
                tempMessage.created_at = previousMessage.created_at;
            }
        } else {
            tempMessage.created_at = format.format(new Date());
        }

        return tempMessage;
    }

    public static Message createTempMessage(User exceptSender, User receiver, String content, Document docFile, Message previousMessage) {
        return createTempMessage(exceptSender, receiver, content, AttachedFile.cloneFrom(docFile), previousMessage);
    }
}

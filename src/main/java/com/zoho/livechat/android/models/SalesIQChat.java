/*
 * A mutable record of one chat, with a getter and usually a setter per field, and no checks on the
 * values set. The copy constructor gives a second record that later setter calls on either side do
 * not reach. canShowQueue combines the status and the queue position.
 */
package com.zoho.livechat.android.models;

/**
 * A visitor's chat as the library keeps it. Status: 1 new (not yet requested), 2 waiting,
 * 3 missed, 4 closed, 5 triggered, 6 open, 7 ended offline.
 */
public class SalesIQChat {
    private String chid;
    private String convID;
    private String visitorid;
    private String rchatid;
    /**
     * setStatus takes any int without a range check.
     */
    private int status;
    private boolean triggeredChat;
    private long waitingTimerStartTime;
    /**
     * canShowQueue needs this to be positive with status 2; for example, status 2 with position 3
     * allows the queue, while position 0 does not.
     */
    private int queuePosition;
    /**
     * Starts as empty text rather than null, unlike the other strings.
     */
    private String draft = "";
    private String departmentName;
    private String attenderName;
    private String title;
    /**
     * ZohoLiveChat.d_2.e adds this up across all chats from ConversationProvider.
     */
    private int unreadCount;
    private boolean feedbackExpired;

    /**
     * The remaining fields start at false, 0 or null, and the draft at empty text.
     */
    public SalesIQChat(String chid, String convID, String visitorid, String rchatid, int status) {
        this.chid = chid;
        this.convID = convID;
        this.visitorid = visitorid;
        this.rchatid = rchatid;
        this.status = status;
    }

    /** A new record with the same data as {@code chat}. */
    public SalesIQChat(SalesIQChat chat) {
        // Every field is a primitive or an immutable string, so plain assignment is enough to make
        // the copy independent.
        this(chat.chid, chat.convID, chat.visitorid, chat.rchatid, chat.status);
        triggeredChat = chat.triggeredChat;
        waitingTimerStartTime = chat.waitingTimerStartTime;
        queuePosition = chat.queuePosition;
        draft = chat.draft;
        departmentName = chat.departmentName;
        attenderName = chat.attenderName;
        title = chat.title;
        unreadCount = chat.unreadCount;
        feedbackExpired = chat.feedbackExpired;
    }

    public String getChid() { return chid; }
    public String getConvID() { return convID; }
    public void setConvID(String convID) { this.convID = convID; }
    public String getVisitorid() { return visitorid; }
    public String getRchatid() { return rchatid; }
    public void setRchatid(String rchatid) { this.rchatid = rchatid; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public boolean isTriggeredChat() { return triggeredChat; }
    public void setTriggeredChat(boolean triggeredChat) { this.triggeredChat = triggeredChat; }
    public long getWaitingTimerStartTime() { return waitingTimerStartTime; }
    public void setWaitingTimerStartTime(long time) { this.waitingTimerStartTime = time; }
    public int getQueuePosition() { return queuePosition; }
    public void setQueuePosition(int queuePosition) { this.queuePosition = queuePosition; }

    /** The queue shows while the chat waits for an operator and has a place in the queue. */
    public boolean canShowQueue() { return status == 2 && queuePosition > 0; }

    public String getDraft() { return draft; }
    public void setDraft(String draft) { this.draft = draft; }
    public String getDepartmentName() { return departmentName; }
    public void setDepartmentName(String departmentName) { this.departmentName = departmentName; }
    public String getAttenderName() { return attenderName; }
    public void setAttenderName(String attenderName) { this.attenderName = attenderName; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public int getUnreadCount() { return unreadCount; }
    public void setUnreadCount(int unreadCount) { this.unreadCount = unreadCount; }
    public boolean isFeedbackExpired() { return feedbackExpired; }
    public void setFeedbackExpired(boolean feedbackExpired) { this.feedbackExpired = feedbackExpired; }
}

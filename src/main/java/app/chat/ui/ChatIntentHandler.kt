/*
 * Applies one local broadcast Intent to the ChatFragment it was built with by reading the Intent's
 * "message" extra and running a single matching branch. The "refreshchat" branch reloads the chat
 * record by chat id or conversation id, hands the result to the view model and adapter, and then
 * applies end-of-chat, transcript-mail, waiting-timer, connected-banner and translation-consent
 * effects. Other messages clear input, refresh the message list or queue, load triggered chats,
 * run end-chat timers, show typing and resync the transcript after reconnection. Storage reads
 * mostly run on Dispatchers.IO via withContext, while view and Toast calls run in the caller's
 * context, which Android requires to be the main thread. When the open chat's status is 4, every
 * message checked after that point is ignored.
 */
package app.chat.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.modules.conversations.data.local.WaitingChatDetails
import com.zoho.livechat.android.provider.ConversationProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.M_2
import consent.CheckConsent
import dialogs.AlertDialogHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.ConnectionStatus
import sync.MessagesSync
import helpers.ToolbarHelper
import utils.ValueUtils
import waiting.WaitingChatStore

/**
 * Each instance holds one received Intent and the fragment it updates, so every invoke call reacts
 * to that same Intent's extras.
 */
class ChatIntentHandler(private val intent: Intent, private val chatFragment: ChatFragment) {

    /**
     * Sends an accepted consent only when the consent config equals 2; for any other config value,
     * pressing allow sends nothing.
     */
    private fun onAcceptTranslate(
        fragment: ChatFragment,
        accountId: String?,
        dialog: DialogInterface,
        which: Int
    ) {
        if (LiveChatUtil.getGoogleTranslateConsentConfig() == 2) {
            CheckConsent(fragment.getChatData()?.visitorid, accountId, true).execute()
        }
    }

    /**
     * Sends a declined consent with no config check; the visitor id is null when the fragment has
     * no chat data.
     */
    private fun onDeclineTranslate(
        fragment: ChatFragment,
        accountId: String?,
        dialog: DialogInterface,
        which: Int
    ) {
        CheckConsent(fragment.getChatData()?.visitorid, accountId, false).execute()
    }

    /**
     * Compares most message values case-insensitively; "triggered_chat" is the exception and must
     * match exactly. Every branch ends in a return, and no value is produced.
     */
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        val message = intent.getStringExtra("message")
        if (message != null && message.equals("refreshchat", true)) {
            val chid = intent.getStringExtra("chid")
            val convID = intent.getStringExtra("conversation_id")
            // The status is read before any reload so that the later check can tell whether
            // reloading changed it.
            val chatStatus = chatFragment.getChatData()?.status
            // With neither a chat id nor a conversation id, a refreshchat broadcast has no effect.
            if (!ValueUtils.isNotEmpty(chid) && !ValueUtils.isNotEmpty(convID)) {
                return
            }
            // Reload by chat id when it is the open chat, or a temporary/triggered chat not yet bound to an id
            if (((ValueUtils.isNotEmpty(chatFragment.getChatId()) && chatFragment.getChatId() == chid) || (chatFragment.getChatId() == null && (chatFragment.getChatData()?.chid?.equals("temp_chid", true) == true || chatFragment.getChatData()?.isTriggeredChat == true) && !LiveChatUtil.isFormContextStarted())) && !intent.hasExtra("sentmail")) {
                // For example, a fragment chat id "c1" and an intent chid "c1" reload here, and so
                // does a fragment with no id whose data chid is "temp_chid" unless a form context
                // has started. Intents that carry "sentmail" always skip this step. A null read
                // leaves the current data in place, because let only runs on a result.
                withContext(Dispatchers.IO) {
                    LiveChatUtil.getChat(chid)
                }?.let { chatFragment.setChat(it) }
                // The intent's chid becomes the current chat id even when the read above returned
                // nothing.
                LiveChatUtil.setCurrentChatID(chid)
                // The fragment's id is then taken from the loaded record, so later comparisons use
                // the stored chid.
                if (ValueUtils.isNotEmpty(chatFragment.getChatData()) && ValueUtils.isNotEmpty(chatFragment.getChatData()?.chid)) {
                    chatFragment.setChatId(chatFragment.getChatData()?.chid)
                }
            }
            // This second match uses the conversation id, compared with the chat title exactly or
            // with the data's convID ignoring case. For example, a title equal to "x9" and an
            // intent convID "x9" reload through getChatFromConvID.
            if (!convID.isNullOrEmpty() && ((ValueUtils.isNotEmpty(chatFragment.getChatTitle()) && chatFragment.getChatTitle() == convID) || (ValueUtils.isNotEmpty(chatFragment.getChatData()) && chatFragment.getChatData()?.convID.equals(convID, true)))) {
                withContext(Dispatchers.IO) {
                    LiveChatUtil.getChatFromConvID(convID)
                }?.let { chatFragment.setChat(it) }
                if (ValueUtils.isNotEmpty(chatFragment.getChatData()) && ValueUtils.isNotEmpty(chatFragment.getChatData()?.chid)) {
                    chatFragment.setChatId(chatFragment.getChatData()?.chid)
                }
            }
            // The comparison uses whatever data the earlier steps loaded, so the chat can be read
            // again here before the options menu refreshes.
            if (ValueUtils.isNotEmpty(chatFragment.getChatData()) && chid.equals(chatFragment.getChatData()?.chid, true)) {
                withContext(Dispatchers.IO) {
                    LiveChatUtil.getChat(chid)
                }?.let { chatFragment.setChat(it) }
                chatFragment.updateOptionsMenu()
            }
            if (ValueUtils.isNotEmpty(chatFragment.getChatData())) {
                // The non-null assertions depend on the emptiness check above, and getChatData is
                // read again at each call.
                chatFragment.getChatViewModel().setAndRefreshCurrentConversationData(
                    chatFragment.getChatData()!!.convID,
                    chatFragment.getChatData()!!.chid
                )
                chatFragment.getChatAdapter()?.updateChat(chatFragment.getChatData())
                // If the status was 2 before the reload and 4 after it, the whole list is redrawn;
                // when the status is unchanged, only updateChat runs.
                if (chatStatus != chatFragment.getChatData()?.status) {
                    chatFragment.getChatAdapter()?.notifyDataSetChanged()
                }
            }
            // Event-specific handling runs only for the chat the intent names. Because it ends in
            // a return, "offlinecase" is never handled for a matching chat.
            if (ValueUtils.isNotEmpty(chatFragment.getChatData()) && chid.equals(chatFragment.getChatData()?.chid, true)) {
                if (intent.hasExtra("endchat")) {
                    // Ending a chat clears message actions, hides the end timer and cancels all
                    // three timers before the layout refresh, and onChatEnded runs last.
                    chatFragment.getChatViewModel().resetMessageActionState()
                    chatFragment.getChatViewHolder().getEndTimerView().visibility = View.GONE
                    chatFragment.getWaitingTimer()?.cancel()
                    chatFragment.getEndChatTimer()?.cancel()
                    chatFragment.getQueueTimer()?.cancel()
                    LiveChatUtil.hideKeyboard(chatFragment.getChatViewHolder().getMessageEditText())
                    chatFragment.updateChatLayout()
                    chatFragment.getChatAdapter()?.notifyDataSetChanged()
                    chatFragment.onChatEnded()
                } else if (intent.hasExtra("sentmail")) {
                    // A missing boolean defaults to false and shows the failure text, but this
                    // branch is reached only when the extra exists.
                    if (intent.getBooleanExtra("sentmail", false)) {
                        Toast.makeText(chatFragment.context, R.string.transcript_mail_sent, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(chatFragment.context, R.string.transcript_mail_failed, Toast.LENGTH_SHORT).show()
                    }
                    chatFragment.clearInputField()
                } else if (intent.hasExtra("StartWaitingTimer")) {
                    chatFragment.getChatData()?.let {
                        // For example, a start time of 1000 and a waiting time of 60 start the
                        // timer. If either value is 0 and the queue cannot be shown, the queue
                        // layout is hidden and its timer is cancelled. Otherwise the queue is left
                        // as it is.
                        if (it.waitingTimerStartTime > 0L && LiveChatUtil.getChatWaitingTime() > 0L) {
                            chatFragment.startWaitingTimer(it.waitingTimerStartTime, LiveChatUtil.getChatWaitingTime())
                        } else if (!it.canShowQueue()) {
                            chatFragment.getChatViewHolder().getQueueLayout().visibility = View.GONE
                            chatFragment.getQueueTimer()?.cancel()
                        }
                    }
                    chatFragment.updateChatLayout()
                } else if (!intent.hasExtra("EndWaitingTimer") && !intent.hasExtra("show_connected_to_banner")) {
                    chatFragment.updateChatLayout()
                } else {
                    // Here at least one of the two extras is present. Only "EndWaitingTimer"
                    // cancels the waiting timer, and the banner also needs a non-empty attender
                    // name.
                    if (intent.hasExtra("EndWaitingTimer")) {
                        chatFragment.getWaitingTimer()?.cancel()
                    }
                    chatFragment.updateChatLayout()
                    if (intent.hasExtra("show_connected_to_banner") && ValueUtils.isNotEmpty(intent.getStringExtra("attender_name"))) {
                        chatFragment.showConnectedToBanner(true, intent.getStringExtra("attender_name"))
                    }
                }
                // The consent dialog can follow any of the branches above whenever "istranslated"
                // is true. The "lang" extra is passed on as the account id for CheckConsent.
                if (intent.getBooleanExtra("istranslated", false)) {
                    val accountId = intent.getStringExtra("lang")
                    val translationMessage = SpannableString(chatFragment.getString(R.string.translation_consent_message))
                    val policyText = chatFragment.getString(R.string.translation_consent_policy)
                    val googleTranslateConsentPolicyUrl = LiveChatUtil.getGoogleTranslateConsentPolicyUrl()
                    val dialogMessage: SpannableString
                    // The policy link is appended only when a policy URL is configured; otherwise
                    // the dialog shows the bare message with no clickable part.
                    if (!TextUtils.isEmpty(googleTranslateConsentPolicyUrl)) {
                        dialogMessage = SpannableString("$translationMessage $policyText")
                        // The span starts after the joined space and ends at the end; e.g. a
                        // 40-char message and a 6-char policy span 41 to 47.
                        dialogMessage.setSpan(
                            object : ClickableSpan() {
                                override fun onClick(widget: View) {
                                    // Opens the policy URL in whatever activity handles
                                    // ACTION_VIEW for it.
                                    chatFragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(googleTranslateConsentPolicyUrl)))
                                }
                            },
                            translationMessage.length + 1,
                            dialogMessage.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        // The colour covers the same range as the click span.
                        dialogMessage.setSpan(
                            ForegroundColorSpan(M_2.a(chatFragment.activity)),
                            translationMessage.length + 1,
                            dialogMessage.length,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    } else {
                        dialogMessage = translationMessage
                    }
                    val buttonColor = M_2.e(chatFragment.activity, R.attr.translation_consent_button_color)
                    // Because the dialog cannot be cancelled, it closes only through allow or
                    // deny, and each button calls its own consent handler.
                    AlertDialogHelper.showAlertDialog(
                        chatFragment.activity,
                        chatFragment.getString(R.string.translation_consent_title),
                        dialogMessage,
                        chatFragment.getString(R.string.translation_consent_allow),
                        DialogInterface.OnClickListener { dialog, which -> onAcceptTranslate(chatFragment, accountId, dialog, which) },
                        negativeButtonText = chatFragment.getString(R.string.translation_consent_deny),
                        negativeButtonListener = DialogInterface.OnClickListener { dialog, which -> onDeclineTranslate(chatFragment, accountId, dialog, which) },
                        positiveButtonColor = buttonColor,
                        cancelable = false
                    )
                }
                return
            }
            // This is reached only when the intent's chid does not match the loaded chat. The
            // fragment's chat is replaced by whatever getChat returns for that chid, and then the
            // layout is refreshed.
            if (intent.hasExtra("offlinecase")) {
                chatFragment.setChat(LiveChatUtil.getChat(chid))
                chatFragment.updateChatLayout()
            }
            return
        } else if (ValueUtils.isNotEmpty(message) && message.equals(
                "refreshchatlist",
                true
            )
        ) {
            // The input is cleared before the message list is reloaded.
            chatFragment.clearInputField()
            chatFragment.refreshMessages()
            return
        } else if (message != null && message.equals("appstatus", true)) {
            chatFragment.refreshQueueLayout()
            return
        } else if (message != null && message == "triggered_chat") {
            // The "is_intelligent_trigger" extra defaults to false and lets a load go ahead even
            // when the bot ids do not match.
            val botId = intent.getStringExtra("bot_id")
            val botName = intent.getStringExtra("bot_name")
            val isStandardTrigger = intent.getBooleanExtra("is_intelligent_trigger", false)
            LiveChatUtil.log("AnnonId 1 ChatFragment received " + botId + " " + WaitingChatStore.get(chatFragment.getChatTitle()) + " " + intent.getBooleanExtra("has_to_wait", false))
            // Stores the bot details under the chat title so that a later broadcast without
            // "has_to_wait" can find them, then puts the fragment into waiting.
            if (intent.getBooleanExtra("has_to_wait", false)) {
                WaitingChatStore.put(
                    chatFragment.getChatTitle(),
                    WaitingChatDetails(
                        botId,
                        botName,
                        isStandardTrigger
                    )
                )
                chatFragment.waitForTriggeredChat()
                return
            } else if (!intent.getBooleanExtra("must_force_load_triggered_chat", false)) {
                // Without a forced load or an acknowledgement key, the stored bot id must equal
                // the incoming one, or the trigger flag must be set. For example, stored "b1" and
                // incoming "b1" loads the chat, clears the entry, cancels the triggered job and
                // re-enables input; incoming "b2" without the flag is ignored. With nothing stored
                // and no incoming bot id, null equals null, so the chat loads.
                val acknowledgementKey = intent.getStringExtra("acknowledgement_key")
                if (acknowledgementKey.isNullOrEmpty()) {
                    val waitingChatDetails = WaitingChatStore.get(chatFragment.getChatTitle())
                    if (waitingChatDetails?.botId == botId || isStandardTrigger) {
                        WaitingChatStore.remove(chatFragment.getChatTitle())
                        chatFragment.loadTriggeredChat(chatFragment.getChatTitle())
                        chatFragment.getTriggeredChatJob()?.cancel()
                        chatFragment.getChatViewHolder().getMessageEditText()?.isEnabled = true
                        chatFragment.getChatViewHolder().getSendButton().alpha = 1.0f
                        return
                    } else {
                        return
                    }
                }
            }
            // This is reached for forced loads or when an acknowledgement key is present, and
            // loads by that key.
            chatFragment.loadTriggeredChat(intent.getStringExtra("acknowledgement_key"))
            return
        } else if (message != null && message.equals(
                "validate_conversation_for_deletion",
                true
            )
        ) {
            // The validation is launched in the fragment's lifecycleScope, so invoke returns
            // without waiting and the work is bound to the fragment's lifecycle.
            chatFragment.lifecycleScope.launch {
                chatFragment.validateConversationForDeletion()
            }
            return
        } else if (chatFragment.getChatData() != null && chatFragment.getChatData()?.status == 4) {
            return
        } else {
            if (message != null && message.equals("closeui", true)) {
                // Any error from finishing the activity is logged and not rethrown.
                try {
                    chatFragment.activity?.finish()
                    return
                } catch (th: Throwable) {
                    LiveChatUtil.log(th)
                    return
                }
            } else if (message != null && message.equals(
                    "checkandshareScreenshot",
                    true
                )
            ) {
                chatFragment.sendPendingImage()
                return
            } else if (message != null && message.equals("setTitle", true)) {
                chatFragment.updateOptionsMenu()
                return
            } else if (message != null && message.equals("chattimerstart", true)) {
                // Both timer values arrive as strings and are converted by ValueUtils before the
                // end-chat timer starts.
                val endTimerStart = ValueUtils.toLong(intent.getStringExtra("endtimerstart"))
                val endTimerTime = ValueUtils.toInt(intent.getStringExtra("endtimertime"))
                val chid = intent.getStringExtra("chid")
                chatFragment.startEndChatTimer(endTimerStart, endTimerTime)
                // Re-broadcasts a refreshchat for the same chid so that the refreshchat branch
                // reloads the chat. Nothing is sent when no application instance is available.
                val refreshIntent = Intent("receivelivechat")
                refreshIntent.putExtra("message", "refreshchat")
                refreshIntent.putExtra("chid", chid)
                ZohoLiveChat.getApplicationManager()?.getApplication()?.let {
                    LocalBroadcastManager.getInstance(it).sendBroadcast(refreshIntent)
                }
                return
            } else if (message != null && message.equals("endchattimer", true)) {
                // The open chat matches either by chat id or by its title equalling the
                // "acknowledgement_key" extra.
                if ((chatFragment.getChatId() != null && chatFragment.getChatId() == intent.getStringExtra("chat_id")) || (chatFragment.getChatTitle() != null && chatFragment.getChatTitle() == intent.getStringExtra("acknowledgement_key"))) {
                    chatFragment.getChatViewHolder().getEndTimerView().visibility = View.GONE
                    chatFragment.getEndChatTimer()?.cancel()
                    // A non-empty matching chat id reloads by id. Otherwise the acknowledgement
                    // key is used as a conversation id.
                    if (!chatFragment.getChatId().isNullOrEmpty() && chatFragment.getChatId() == intent.getStringExtra(
                            "chat_id"
                        )
                    ) {
                        chatFragment.setChat(
                            withContext(Dispatchers.IO) {
                                LiveChatUtil.getChat(chatFragment.getChatId())
                            })
                    } else {
                        chatFragment.setChat(LiveChatUtil.getChatFromConvID(intent.getStringExtra("acknowledgement_key")))
                    }
                    // This second read goes by the loaded record's chid, so a chat found by
                    // conversation id is reloaded by chat id.
                    chatFragment.setChat(
                        withContext(Dispatchers.IO) {
                            LiveChatUtil.getChat(chatFragment.getChatData()?.chid)
                        })
                    chatFragment.getChatData()?.let {
                        ConversationProvider.endChatTimerAsync(it.chid)
                    }
                    chatFragment.clearInputField()
                    return
                }
                return
            } else if (message != null && message.equals("ontyping", true)) {
                val chatID = intent.getStringExtra("chid")
                val isTyping = intent.getBooleanExtra("typing", false)
                // Typing shows only for the chat whose rchatid matches ignoring case, only while
                // "typing" is true, and only when the status is neither 3 nor 4. Any other case,
                // including another chat's event, clears the subtitle.
                if (ValueUtils.isNotEmpty(chatFragment.getChatData()) && chatID != null && chatID.equals(chatFragment.getChatData()?.rchatid, true) && isTyping && chatFragment.getChatData()?.status != 4 && chatFragment.getChatData()?.status != 3) {
                    chatFragment.getToolbar()?.let {
                        ToolbarHelper.setSubtitle(
                            it,
                            R.string.chat_typing_status
                        )
                    }
                    return
                }
                chatFragment.getToolbar()?.subtitle = null
                return
            } else if (message != null && message.equals("wmsconnect", true)) {
                // Reply layout, button state, subtitle and input are reset whether or not the
                // connection is up.
                chatFragment.setReplyLayoutVisible(false)
                chatFragment.updateChatButtonState()
                chatFragment.getActionBar()?.subtitle = null
                chatFragment.clearInputField()
                if (ConnectionStatus.isConnected()) {
                    chatFragment.getChatViewHolder().getNetworkStatusView().visibility = View.GONE
                    // A chat with a visitor id, or with status 7, is resynced as a reconnection.
                    // Status 7 marks the sync as a closed chat, and this is never treated as an
                    // initial sync.
                    if (ValueUtils.isNotEmpty(chatFragment.getChatData()?.visitorid) || chatFragment.getChatData()?.status == 7) {
                        chatFragment.getChatViewModel().syncMessagesTranscript(
                            chatFragment.getChatData()!!.convID,
                            chatFragment.getChatData()!!.visitorid,
                            chatFragment.getChatData()!!.chid,
                            chatFragment.getChatData()!!.rchatid,
                            isClosedChat = chatFragment.getChatData()?.status == 7,
                            isInitialSync = false,
                            syncType = MessagesSync.SyncType.Reconnection
                        )
                    }
                    // Redraws from the current state flow value. If that value is null, nothing is
                    // redrawn.
                    chatFragment.getChatViewModel().getMessagesStateFlow().value?.let { chatFragment.showMessages(it) }
                    return
                }
                // When there is no connection, the network status view stays visible until a later
                // broadcast hides it.
                chatFragment.getChatViewHolder().getNetworkStatusView().visibility = View.VISIBLE
                return
            } else if (message != null && message.equals("networkstatus", true)) {
                // Unlike wmsconnect, this reloads messages first and marks the sync as initial
                // until the view model reports the first transcript call completed.
                chatFragment.refreshMessages()
                if (ConnectionStatus.isConnected()) {
                    chatFragment.getChatViewHolder().getNetworkStatusView().visibility = View.GONE
                    if (ValueUtils.isNotEmpty(chatFragment.getChatData()?.visitorid) || chatFragment.getChatData()?.status == 7) {
                        chatFragment.getChatViewModel().syncMessagesTranscript(
                            chatFragment.getChatData()?.convID,
                            chatFragment.getChatData()?.visitorid,
                            chatFragment.getChatData()!!.chid,
                            chatFragment.getChatData()?.rchatid,
                            isClosedChat = chatFragment.getChatData()?.status == 7,
                            isInitialSync = !chatFragment.getChatViewModel().isInitialTranscriptCallCompleted(),
                            syncType = MessagesSync.SyncType.Reconnection
                        )
                    }
                    chatFragment.getChatViewModel().getMessagesStateFlow().value?.let { chatFragment.showMessages(it) }
                    return
                }
                chatFragment.getChatViewHolder().getNetworkStatusView().visibility = View.VISIBLE
                return
            } else {
                // Message values that match no branch are ignored.
                return
            }
        }
    }
}

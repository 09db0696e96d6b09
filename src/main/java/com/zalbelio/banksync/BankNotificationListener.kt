package com.zalbelio.banksync

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import com.zalbelio.banksync.network.NetworkHelper
import com.zalbelio.banksync.parser.MutationParser
import com.zalbelio.banksync.util.AppPreferences

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Reads bank notifications of other apps and sends their mutations to the webhook while sync is on. */
class BankNotificationListener : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName == packageName || !AppPreferences.isSyncEnabled(this)) return
        if (AppPreferences.getWebhookUrl(this).isBlank()) return
        val extras = sbn.notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""
        val mutation = MutationParser.parse(sbn.packageName, title, text) ?: return
        CoroutineScope(Dispatchers.IO).launch {
            NetworkHelper.sendMutation(applicationContext, mutation)
        }
    }
}

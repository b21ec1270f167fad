/*
 * Creates and deletes Android notification channels through the NotificationManager fetched once
 * at construction. Every call here goes through that stored manager. deleteAll removes only two
 * fixed channel IDs, one delete call each.
 */
package com.lanrilor.sdk

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context

class AWNotificationChannelPostOManager(private val appContext: Context) {

    var manager: NotificationManager

    init {
        manager = appContext.getSystemService (Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    fun createNotificationChannel(id: String, name: String, description: String, importance: Int) {
        val channel = NotificationChannel(id, name, importance)
        channel.description = description
        // Registering an ID that already exists does not add a second channel; the platform
        // updates the existing channel's name and description instead.
        manager.createNotificationChannel(channel)
    }

    private fun createNotificationGroup(id: String, name: String) {
        val group = NotificationChannelGroup(id , name)
        manager.createNotificationChannelGroup(group)
    }

    fun delete(channelID: String) {
        manager.deleteNotificationChannel(channelID)
    }

    /**
     * Channels with any other ID are left in place.
     */
    fun deleteAll() {
        delete("sdk_framework_sso")
        delete("sdk_framework_admin")
    }
}

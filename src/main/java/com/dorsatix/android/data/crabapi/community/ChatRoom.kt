package com.dorsatix.android.data.crabapi.community

import com.google.gson.annotations.SerializedName

/** entityType/entityId name what the room belongs to ("object_community" or "object_user"). */
data class ChatRoom(
    val id: String,
    @SerializedName("title") val title: String?,
    @SerializedName("first_message") val firstMessage: String?,
    @SerializedName("entity_type") val entityType: String?,
    @SerializedName("entity_id") val entityId: String,
    @SerializedName("creator_id") val creatorId: String
)

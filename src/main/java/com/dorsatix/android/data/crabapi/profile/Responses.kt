/*
 * Gson shapes for the profile endpoints: typed replies for one profile, a page of profiles, a page
 * of flagged members and a chat room, plus the bodies for saving a profile and opening a chat.
 */
package com.dorsatix.android.data.crabapi.profile

import com.dorsatix.android.data.crabapi.community.ChatRoom
import com.dorsatix.android.data.crabapi.pagination.PaginationResult
import com.dorsatix.android.data.crabapi.response.DataResponse
import com.dorsatix.android.data.model.profile.Profile
import com.google.gson.annotations.SerializedName

class ProfileResponse : DataResponse<Profile>()

class ProfileListResponse : DataResponse<PaginationResult<Profile>>()

/** flag marks a birthday today. */
class ParticipantsResponse : DataResponse<PaginationResult<ParticipantsResponse.Member>>() {
    class Member(@SerializedName("user") val user: Profile, @SerializedName("flag") val flag: Boolean)
}

class ChatRoomResponse : DataResponse<ChatRoom>()

/**
 * Every field is nullable and pushToken defaults to null, so one request can carry only some of
 * the fields; Gson's default settings leave the nulls out of the JSON.
 */
class SaveProfileRequest(
    @SerializedName("full_name") val fullName: String?,
    @SerializedName("avatar_id") val avatarId: String?,
    @SerializedName("gender") val gender: Profile.Gender.Code?,
    @SerializedName("birth_date") val birthDate: String?,
    @SerializedName("push_token") val pushToken: String? = null
)

class FirstChatMessageRequest(@SerializedName("message") val message: String)

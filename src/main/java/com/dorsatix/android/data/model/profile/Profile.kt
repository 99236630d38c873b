/*
 * Gson shape of a user profile with a nested gender. Code matches "MALE" or "FEMALE" by name, and
 * any other value becomes null.
 */
package com.dorsatix.android.data.model.profile

import com.google.gson.annotations.SerializedName

/** birthDate is yyyy-MM-dd. */
data class Profile(
    @SerializedName("id") val id: String,
    @SerializedName("full_name") val fullName: String,
    @SerializedName("avatar_id") val avatarId: String?,
    @SerializedName("gender") val gender: Gender?,
    @SerializedName("birth_date") val birthDate: String?
) {

    data class Gender(@SerializedName("code") val code: Code?) {
        enum class Code { MALE, FEMALE }
    }
}

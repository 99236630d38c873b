/*
 * Error result carrying a Code whose user-facing text comes from a string resource, or, for
 * SERVER_ERROR, from a message assigned elsewhere.
 */
package com.dorsatix.android.data.crabapi.response

import com.dorsatix.android.App
import com.dorsatix.android.district.R

open class ErrorResponse(code: Code? = Code.SERVER_ERROR) : BaseResponse() {
    private var errorCode: Code? = code
    var message: String? = null
        protected set

    /**
     * A null code, including one passed to the constructor, is replaced by SERVER_ERROR on first
     * read and stored, so error never returns null.
     */
    val error: Code
        get() {
            if (errorCode == null) {
                errorCode = Code.SERVER_ERROR
            }
            return errorCode!!
        }

    enum class Code(private val stringRes: Int?) {
        EMPTY_PLACES_LIST(R.string.error_no_data_in_places_list),
        EMPTY_MY_PLACES_LIST(R.string.error_no_data_in_my_places_list),
        EMPTY_PROFILE_PLACES_LIST(R.string.error_no_data_in_profile_places_list),
        EMPTY_ORDERS_LIST(R.string.error_no_data_in_orders_list),

        UNSUPPORTED_IMAGE_CONTENT_TYPE(R.string.api_errors_unsupport_image),

        USER_ID_IS_NULL(R.string.api_errors_userid_not_exist_error),
        NO_CONNECTION(R.string.api_errors_internet_error),
        UNKNOWN_ERROR(R.string.api_errors_unknown_error),
        AUTH_ERROR(R.string.api_errors_auth_error),

        GEO_TURNED_OFF(R.string.turn_on_geo_setting),
        GEO_DETERMINE_PROBLEM(R.string.determine_geo_error),

        GOOGLE_PAY_IS_NOT_SUPPORTED(R.string.google_pay_not_supported),

        //для того, чтобы другое сообщение для разных экранов отбражать - не задаем строку, а берем из бека
        SERVER_ERROR(null);

        /**
         * When stringRes is set, this reads the resource string through the application context
         * and ignores any assigned value. Otherwise it returns the stored field, which starts
         * empty. Enum entries are single shared instances, so a message set on SERVER_ERROR stays
         * until it is replaced.
         */
        var message: String = ""
            get() = if (stringRes != null) App.mContext.getString(stringRes) else field
    }
}

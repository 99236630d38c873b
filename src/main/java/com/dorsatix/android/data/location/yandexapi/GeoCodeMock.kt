/*
 * Address suggestion item for lists. The companion saves it to JSON and reads it back, while Gson
 * serializes only the coordinates, title and place id. addLocalMeta extends the displayed text
 * with labelled extra fields, always rebuilding from the constructor text and then refreshing the
 * title.
 */
package com.dorsatix.android.data.location.yandexapi

import adapter.ListItem
import form.SectionModel
import org.json.JSONObject
import com.google.gson.annotations.SerializedName

class GeoCodeMock(
        @Transient
        var text: String,
        @SerializedName("latitude")
        val latitude: Double,
        @SerializedName("longitude")
        val longitude: Double,
        @Transient
        val isHistory: Boolean,
        @Transient
        private val description: String?,
        @Transient
        val house: String?
) : ListItem {
        companion object {
                /**
                 * Throws JSONException if text, coordinates or isHistory are missing; description
                 * and house are optional and read as null when absent.
                 */
                fun fromJson(json: String): GeoCodeMock {
                        val result = JSONObject(json)
                        val text = result.getString("text")
                        val latitude = result.getDouble("latitude")
                        val longitude = result.getDouble("longitude")
                        val isHistory = result.getBoolean("isHistory")
                        val description = if(result.has("description")) result.getString("description") else null
                        val house = if(result.has("house")) result.getString("house") else null
                        return GeoCodeMock(
                                text,
                                latitude,
                                longitude,
                                isHistory,
                                description,
                                house
                        )
                }

                /**
                 * JSONObject.put drops a null description or house from the output, and the has
                 * checks in fromJson then read them back as null.
                 */
                fun toJson(geo: GeoCodeMock): String {
                        return JSONObject().also {
                                it.put("text", geo.text)
                                it.put("latitude", geo.latitude)
                                it.put("longitude", geo.longitude)
                                it.put("isHistory", geo.isHistory)
                                it.put("description", geo.description)
                                it.put("house", geo.house)

                        }.toString()

                }

                const val IS_HISTORY_ITEM = 1
                const val IS_NOT_HISTORY_ITEM = 0
        }

        /**
         * Initialised from the constructor's text and description joined by a comma and space, so
         * "Main St 5" and "City" give "Main St 5, City".
         */
        @SerializedName("title")
        private var title:String? = listOfNotNull(text, description).joinToString(", ")
        @SerializedName("place_id")
        internal var localPlaceId: String? = null
        /**
         * Kept so addLocalMeta can restart from the base text instead of stacking suffixes on
         * every call.
         */
        @Transient
        private val originalText: String = text

        @Transient
        private val localFieldsMeta= HashMap<SectionModel.Field.Type, String>()

        private fun updateTitle() {
                title = listOfNotNull(text, description).joinToString(", ")
        }

        /**
         * A null value removes that field. Stored fields are appended in enum declaration order,
         * not insertion order, each as ", label value", so setting one field to "12" turns "Main
         * St 5" into "Main St 5, <label> 12".
         */
        fun addLocalMeta(type: SectionModel.Field.Type, value: String?) {
                if(value == null) {
                        localFieldsMeta.remove(type)
                } else {
                        localFieldsMeta[type] = value
                }
                text = originalText

                SectionModel.Field.Type.values().forEach { type ->
                        localFieldsMeta[type]?.also { value ->
                                this.text = "$text, ${type.label()} $value"
                        }
                }

                updateTitle()
        }

        /**
         * A blank description is reported as null.
         */
        fun description(): String? = description?.let { if(it.isBlank()) null else description }

        /**
         * Maps isHistory to the companion's view-type constants for the list adapter.
         */
        override fun getItemType(): Int {
                return if (isHistory) {
                        IS_HISTORY_ITEM
                } else {
                        IS_NOT_HISTORY_ITEM
                }
        }
}

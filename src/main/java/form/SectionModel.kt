/*
 * A filter accepts a section id only if its set holds it, so an empty set rejects every id; field
 * types carry label resources.
 */
package form

import com.dorsatix.android.App
import com.dorsatix.android.district.R

class SectionModel {
    class SectionFilter(private val sectionIds: Set<String>) {
        fun accepts(sectionId: String) = sectionId in sectionIds
    }

    class Field {
        enum class Type(private val labelRes: Int) {
            ENTRANCE(R.string.field_entrance),
            FLOOR(R.string.field_floor),
            APARTMENT(R.string.field_apartment);

            /**
             * Resolved through App.mContext on every call.
             */
            fun label(): String = App.mContext.getString(labelRes)
        }
    }
}

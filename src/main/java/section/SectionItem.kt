package section

/** A row of a sectioned list: a section header with its title, or an item [t]. */
open class SectionItem<T> private constructor(val isHeader: Boolean, val header: String?, item: T?) {

    @Suppress("UNCHECKED_CAST")
    val t: T = item as T

    /** The item of an item row, or null for a header. */
    val data: T? get() = if (isHeader) null else t

    constructor(isHeader: Boolean, header: String) : this(isHeader, header, null)

    constructor(t: T) : this(false, null, t)
}

package threeds

/**
 * Receives the outcome of a 3-D Secure check.
 */
interface ThreeDsCallback {
    fun onThreeDsResult(md: String?, paRes: String?)

    fun onThreeDsError(errorMessage: String?)
}

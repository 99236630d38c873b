/*
 * Reports one outcome: either the md and paRes strings or an error message, each possibly null.
 */
package threeds

interface ThreeDsCallback {
    fun onThreeDsResult(md: String?, paRes: String?)

    fun onThreeDsError(errorMessage: String?)
}

/*
 * A marker interface: it declares no members.
 */
package geo

interface LocationAware

package geo

/**
 * A screen that works with the user's location.
 */
interface LocationAware

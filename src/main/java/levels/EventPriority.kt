/*
 * Event priorities; EventStore stores the ordinal, so the order matters.
 */
package levels

enum class EventPriority { DEFAULT, VERY_LOW, HIGHEST }

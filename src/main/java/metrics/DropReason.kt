/*
 * Reasons events were dropped; recordDropped stores the name as the reason text.
 */
package metrics

enum class DropReason { MAX_RETRIES_REACHED, INVALID_PAYLOD }

/*
 * Names any listenable future whose result type is not fixed.
 */
package concurrent

import com.google.common.util.concurrent.ListenableFuture

typealias PendingResult = ListenableFuture<*>

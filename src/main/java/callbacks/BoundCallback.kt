/*
 * Kind 1 sets the value on a ForwardingLiveData target; any other kind ignores it.
 */
package callbacks

import live.ForwardingLiveData

class BoundCallback(val target: Any?, val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            1 -> (target as ForwardingLiveData).value = value
        }
    }
}

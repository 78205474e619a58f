/*
 * Wraps a function as a LiveData observer, passing each value on.
 */
package observers

import androidx.lifecycle.Observer

class ObserverAdapter(val adapted: (Any?) -> Unit, val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) = adapted(value)
}

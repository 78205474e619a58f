// Stand-in for the mediator's source entry, which the served lifecycle package does not make public.
package androidx.lifecycle

class MediatorSource(val source: LiveData<Any?>, val observer: Observer<Any?>) : Observer<Any?> {
    override fun onChanged(value: Any?) = observer.onChanged(value)
}

// Stand-in for the mediator's source entry, which the served lifecycle package does not make public.
package androidx.lifecycle

class C_2(val a: LiveData<Any?>, val b: Observer<Any?>) : Observer<Any?> {
    override fun onChanged(value: Any?) = b.onChanged(value)
}

/*
 * Takes one value of any type and returns nothing.
 */
package function

fun interface ResultConsumer {
    fun accept(value: Any?)
}

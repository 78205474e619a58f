/*
 * Marks the context a camera runtime is initialised with.
 */
package startup

class InitContext

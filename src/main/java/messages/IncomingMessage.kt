/*
 * A message type with no state of its own.
 */
package messages

class IncomingMessage

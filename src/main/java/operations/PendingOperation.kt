package operations

interface PendingOperation {
    fun finish()
}

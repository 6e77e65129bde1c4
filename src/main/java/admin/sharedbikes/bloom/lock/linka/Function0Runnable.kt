package admin.sharedbikes.bloom.lock.linka

// Adapts a Kotlin function to a Runnable
internal class Function0Runnable(private val function: () -> Any): Runnable {
    override fun run() {
        // The function's result is dropped because Runnable.run returns nothing.
        function()
    }
}

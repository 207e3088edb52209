/*
 * Wraps Kitchen.synchronize as a no-argument callback value.
 */
package studio.beldavan.nutraide

private class SynchronizeAction(
    private val receiver: Kitchen
) : () -> Unit {
    override fun invoke() = receiver.synchronize()
}

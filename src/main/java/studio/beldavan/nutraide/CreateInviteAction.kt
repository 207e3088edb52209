/*
 * Wraps Kitchen.createInvite as a no-argument callback value.
 */
package studio.beldavan.nutraide

private class CreateInviteAction(
    private val receiver: Kitchen
) : () -> Unit {
    override fun invoke() = receiver.createInvite()
}

/*
 * Switches to page 1 when shared text or an import is waiting, handing the text on.
 */
package studio.beldavan.nutraide

suspend fun applyPendingState(vm: Kitchen, setPage: (Int) -> Unit, setShared: (String) -> Unit) {
    if (vm.pendingText.isNotEmpty()) {
        setPage(1)
        setShared(vm.pendingText)
        // Emptied so the same text isn't handed over again on the next call.
        vm.pendingText = ""
    }
    if (vm.imported != null) setPage(1)
}

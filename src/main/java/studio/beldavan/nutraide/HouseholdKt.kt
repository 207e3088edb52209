/*
 * Builds list items for connecting to a sync server: a switch choosing invite-code redemption, a
 * code input labelled by that switch, a connect button, and a helper that resolves a conflict by
 * sending one edit. The caller passes in the shared MutableState holders, so the switch and input
 * write the same state that the connect button reads. The extension properties only read and write
 * value, so each write triggers recomposition.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONTokener

/** Reads a field, writing fires recomposition. */
private var MutableState<String>.edit: String
    get() = value
    set(value) { this.value = value }

/** The server field. */
private var MutableState<String>.server: String
    get() = value
    set(value) { this.value = value }

/** The code field. */
private var MutableState<String>.code: String
    get() = value
    set(value) { this.value = value }

/** Whether an invite code is being redeemed. */
private var MutableState<Boolean>.redeem: Boolean
    get() = value
    set(value) { this.value = value }

/** The renew flag. */
private var MutableState<Boolean>.renew: Boolean
    get() = value
    set(value) { this.value = value }

/** The redeem switch, and the code input whose label follows it. */
private fun LazyListScope.redeemItem(code: MutableState<String>, redeem: MutableState<Boolean>) = item {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(redeem.redeem, { redeem.redeem = it })
        Spacer(Modifier.width(10.dp))
        Text(t(R.string.redeem_invite))
    }
    // Reading redeem.redeem here relabels this same input when the switch flips, and the typed
    // code stays.
    Input(
        code.code,
        { code.code = it },
        t(if (redeem.redeem) R.string.invite_code else R.string.personal_code),
    )
}

/** Connects; enabled only while server and code are filled in and no sync is running. */
private fun LazyListScope.connectItem(
    vm: Kitchen,
    server: MutableState<String>,
    code: MutableState<String>,
    redeem: MutableState<Boolean>,
) = item {
    // Whitespace-only text counts as blank, so the button stays disabled until both fields have
    // real text and also while a sync runs.
    val fillIn = server.server.isNotBlank() &&
        code.code.isNotBlank() &&
        vm.state != SyncState.Syncing
    Button({ vm.connect(server.server, code.code, redeem.redeem) }, enabled = fillIn) {
    }
}

/** Applies the chosen value to the conflicting field. */
private fun applyConflict(vm: Kitchen, conflict: Dispute, value: String) {
    // The chosen text is parsed as a JSON value, so "3" is sent as a number and "true" as a
    // Boolean, not as the quoted text.
    vm.edit(
        listOf(Item(conflict.id, conflict.kind, json(conflict.field to JSONTokener(value).nextValue()))),
        true,
    )
}

/*
 * Renders the household settings screen as one lazy list. It covers language choice, a summary row
 * per adult profile, adding a profile, server sharing controls, the pairing code, sync conflict
 * choices, the app version and source links. Local UI state is kept with rememberSaveable, so it
 * survives recreation. A profile is edited by storing its JSON text in `edit`, which makes
 * ProfileEditor appear after the list until its dismiss callback clears that text.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import java.util.UUID
import mobile.Mobile
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HouseholdScreen(vm: Kitchen, changeLanguage: (String) -> Unit, checkForUpdates: () -> Unit) {
    val links = LocalUriHandler.current
    // Holds the profile being edited as JSON text, and an empty string means no editor is open. A
    // String rather than a JSONObject is kept so that rememberSaveable can save it; the text is
    // parsed again where the editor is shown.
    var edit by rememberSaveable { mutableStateOf("") }
    // The initial value is taken from vm.origin only once, so this is an editable draft. Later
    // changes to vm.origin do not overwrite what the user typed.
    val server = rememberSaveable { mutableStateOf(vm.origin) }
    val code = rememberSaveable { mutableStateOf("") }
    val redeem = rememberSaveable { mutableStateOf(false) }
    // Toggled from the connected section to show the server fields again while still connected.
    var renew by rememberSaveable { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Heading(t(R.string.settings))
            Choose(
                t(R.string.language), vm.lang,
                listOf("" to t(R.string.system), "en" to "English", "fr" to "Français"),
                changeLanguage
            )
        }
        item {
            Intro(t(R.string.diners))
        }
        for (x in vm.adults) {
            // Each element of vm.adults is cast to JSONObject, and any other element type throws
            // ClassCastException here.
            val p = x as JSONObject
            item {
                ListItem(headlineContent = { Text(name(p)) }, supportingContent = {
                    val target = p.optDouble("energy", 0.0)
                    Text(
                        when {
                            // Branch order matters. A manual target wins only when autoEnergy is
                            // false or absent (optBoolean gives false) and energy is positive. For
                            // example, autoEnergy false with energy 2000 shows the manual kcal
                            // text, while energy 0 falls through to the height check.
                            !p.optBoolean("autoEnergy") && target > 0 -> t(R.string.manual_kcal, format(target, vm.locale))
                            p.optDouble("height", 0.0) > 0 -> t(R.string.automatic_target)
                            else -> t(R.string.height_needed)
                        }
                    )
                }, trailingContent = {
                    IconButton({ edit = p.toString() }) { Icon(Icons.Default.Edit, t(R.string.edit)) }
                })
            }
        }
        item {
            // Opens the editor on a fresh adult with a new id and an empty name.
            OutlinedButton({
                edit = defaultAdult().put("id", UUID.randomUUID().toString()).put("name", "").toString()
            }) { Text(t(R.string.add_adult)) }
            HorizontalDivider(Modifier.padding(vertical = 12.dp))
            Subheading(t(R.string.sharing))
        }
        if (vm.connected) item {
            Text(vm.origin)
            Status(vm)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TextButton(SynchronizeAction(vm)) { Text(t(R.string.sync_now)) }
                TextButton(CreateInviteAction(vm)) { Text(t(R.string.invite_member)) }
            }
            TextButton({ renew = !renew }) { Text(t(R.string.reauthenticate)) }
            if (vm.invite.isNotEmpty()) {
                Text(t(R.string.invite_code))
                SelectionContainer { Text(vm.invite) }
            }
        }
        // Both conditions can hold at once, so when connected with renew on, the connected block
        // and these server fields are listed together.
        if (!vm.connected || renew) {
            item { Input(server.server, { server.server = it }, t(R.string.server)) }
            redeemItem(code, redeem)
            connectItem(vm, server, code, redeem)
        }
        if (vm.pairingCode.isNotEmpty()) item {
            Text(t(R.string.keep_pairing))
            SelectionContainer { Text(vm.pairingCode) }
        }
        // The conflicts heading and its rows are only added when there is at least one conflict.
        if (vm.records.conflicts.isNotEmpty()) {
            item { Subheading(t(R.string.conflicts)) }
            for (dispute in vm.records.conflicts) item {
                Text("${dispute.field} · ${dispute.id}", style = MaterialTheme.typography.labelLarge)
                // Each distinct value is offered once.
                dispute.values.distinctBy { it.optString("value") }.forEach { value ->
                    val text = value.getString("value")
                    // The full value text is passed on, even though the label below shows at most
                    // its first 200 characters.
                    OutlinedButton({ applyConflict(vm, dispute, text) }) {
                        Text(t(R.string.keep_value, text.take(200)))
                    }
                }
            }
        }
        item {
            HorizontalDivider()
            Subheading(t(R.string.app_version, "1.1.1"))
            OutlinedButton(checkForUpdates) { Text(t(R.string.check_for_updates)) }
        }
        item {
            Subheading(t(R.string.sources))
            TextButton({ links.openUri("https://ciqual.anses.fr/cms/fr/node/19") }) { Text(t(R.string.source)) }
            TextButton({ links.openUri("https://agirpourlatransition.ademe.fr/acteurs-education/enseigner/catalogue/calendrier-fruits-legumes-saison") }) { Text(t(R.string.seasons_source)) }
            TextButton({ links.openUri("https://www.anses.fr/fr/dossier/alimentation-quels-besoins-et-apports-nutritionnels") }) { Text(t(R.string.intake_source)) }
        }
    }
    // The editor is composed outside the LazyColumn and receives a JSONObject freshly parsed from
    // the saved text on each recomposition. Clearing `edit` in its callback is what removes it.
    if (edit.isNotEmpty()) ProfileEditor(vm, JSONObject(edit), { edit = "" })
}

/*
 * Builds list items for connecting to a sync server: a switch choosing invite-code redemption, a
 * code input labelled by that switch, a connect button, and a helper that resolves a conflict by
 * sending one edit. The caller passes in the shared MutableState holders, so the switch and input
 * write the same state that the connect button reads. The extension properties only read and write
 * value, so each write triggers recomposition.
 */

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
        Text(t(R.string.connect))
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

/*
 * Wraps Kitchen.synchronize as a no-argument callback value.
 */
private class SynchronizeAction(
    private val receiver: Kitchen
) : () -> Unit {
    override fun invoke() = receiver.synchronize()
}

/*
 * Wraps Kitchen.createInvite as a no-argument callback value.
 */
private class CreateInviteAction(
    private val receiver: Kitchen
) : () -> Unit {
    override fun invoke() = receiver.createInvite()
}


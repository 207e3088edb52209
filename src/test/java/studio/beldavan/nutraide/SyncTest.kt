/*
 * Sharing through the household server: reconnecting with the kept personal code, the sync state
 * in the header, edits, conflicts and recipe photos passed between two devices, a recipe imported
 * from a link, and the failures. The second device is a second Kitchen on its own database and
 * files; the stand-in household server runs on localhost.
 */
package studio.beldavan.nutraide

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.HouseholdServer

// Another install of the app: the same Android context, with its own database and files.
private class Device(base: Context, private val dir: File) : Application() {
    /**
     * attachBaseContext makes this Application delegate every call it does not override to the
     * activity's real context, so the second device shares resources and services and differs only
     * in where it keeps its database and files.
     */
    init { attachBaseContext(base) }
    /**
     * Any database the Kitchen opens by name resolves inside dir, keeping it apart from the
     * activity's own database.
     */
    override fun getDatabasePath(name: String) = File(dir, name)
    override fun getFilesDir() = dir
}

/**
 * Most tests pair the activity's Kitchen first, then drive it through the UI or call it directly,
 * waiting on its state with until.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class SyncTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val folder = TemporaryFolder()

    private val vm get() = compose.activity.vm
    /**
     * JUnit makes a new instance for each test, so each test gets its own household server on a
     * free port (0 asks for any), stopped in stop.
     */
    private val server = HouseholdServer.start(0)

    // Reading vm drains the main looper, where the Kitchens' coroutines resume.
    private fun until(check: () -> Boolean) {
        // Each poll first waits for Compose to go idle and then touches vm, so work the Kitchens
        // posted to the main looper has run before check reads their state; after 20 seconds
        // waitUntil fails the test.
        compose.waitUntil(20_000) {
            compose.waitForIdle()
            vm
            check()
        }
        // A last idle lets the UI catch up with the state just seen before the caller asserts on
        // it.
        compose.waitForIdle()
    }

    /**
     * Tabs are found by content description in the unmerged tree, then clicked.
     */
    private fun tab(label: String) = compose.onNodeWithContentDescription(label, useUnmergedTree = true).performClick()

    /**
     * Expects exactly one scrollable list on screen and scrolls it until a node whose text
     * contains text is composed.
     */
    private fun scrollTo(text: String) =
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))

    /**
     * Waits only for the text to exist in the tree, not for it to be visible.
     */
    private fun shown(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun paired() {
        until { vm.ready }
        // Joins with the server's first invite.
        vm.connect(server.url(), server.firstInvite(), true)
        until { vm.state == SyncState.Confirmed }
    }

    // A second device that joined with an invite this one created.
    private fun other(): Kitchen {
        vm.createInvite()
        // The invite arrives asynchronously; an empty string means it is not there yet.
        until { vm.invite.isNotEmpty() }
        // A fresh temporary folder, so the second device starts with an empty database.
        val other = Kitchen(Device(compose.activity.application, folder.newFolder()))
        until { other.ready }
        other.connect(server.url(), vm.invite, true)
        until { other.state == SyncState.Confirmed }
        return other
    }

    // Once done holds, syncs the device until all it holds is confirmed; a running sync is waited for.
    private fun synced(kitchen: Kitchen, done: () -> Boolean) =
        until { done() && kitchen.state == SyncState.Confirmed || run { kitchen.synchronize(); false } }

    /**
     * The same id on both devices, so renames on either one change the same record.
     */
    private fun named(name: String) = Item("adult-default-0001", "adult", defaultAdult().put("name", name))

    // Renames the default adult on a device and syncs it.
    private fun rename(kitchen: Kitchen, name: String) {
        // saveNotebookItems suspends; runBlocking holds the test thread until it has saved.
        runBlocking { kitchen.saveNotebookItems(listOf(named(name))) }
        // With done always true this only syncs until the device is Confirmed.
        synced(kitchen) { true }
    }

    @After
    fun stop() {
        // runCatching, since a test may already have stopped the server.
        runCatching { server.stop() }
    }

    @Test
    fun settingsKeepThePersonalCodeAndConnectAgainWithIt() {
        paired()
        tab("Settings")
        // The code kept from pairing, shown again under Settings.
        val code = vm.pairingCode
        scrollTo("Keep this personal code")
        compose.onNodeWithText(code).assertIsDisplayed()
        // Reconnecting offers the server kept at pairing, and the switch off asks for the personal code.
        compose.onNodeWithText("Reconnect").performClick()
        scrollTo("Connect")
        compose.onNode(hasText("Server address") and hasText(server.url())).assertExists()
        compose.onNode(isToggleable()).assertIsOff()
        compose.onNodeWithText("Personal code").performTextInput(code)
        // The server is held busy so the new connection shows as it runs.
        synchronized(server) {
            compose.onNodeWithText("Connect").performClick()
            // Syncing has to be seen while the server is held; once it is released the sync can
            // finish.
            until { vm.state == SyncState.Syncing }
        }
        until { vm.state == SyncState.Confirmed }
        assertTrue(vm.connected)
        assertEquals("", vm.error)
    }

    @Test
    fun headerShowsAnEditPendingThenSyncingThenSyncedOnItsOwn() {
        paired()
        // Holding the server lets both Pending and Syncing be seen; the sync starts without a
        // click.
        synchronized(server) {
            vm.edit(listOf(named("Ann")))
            until { vm.state == SyncState.Pending }
            compose.onNodeWithText("Changes to sync").assertIsDisplayed()
            until { vm.state == SyncState.Syncing }
            compose.onNodeWithText("Syncing…").assertIsDisplayed()
        }
        until { vm.state == SyncState.Confirmed }
        compose.onNodeWithText("Synced").assertIsDisplayed()
    }

    @Test
    fun anEditOnOneDeviceReachesTheOther() {
        paired()
        val other = other()
        // The rename reaches the server only; this device picks it up on Sync now.
        rename(other, "Bea")
        tab("Settings")
        compose.onNodeWithText("Sync now").performClick()
        shown("Bea")
        // single also checks the sync left exactly one adult.
        assertEquals("Bea", vm.adults.single().getString("name"))
    }

    @Test
    fun theSameFieldChangedOnBothShowsAsAConflictAndKeepingOneResolvesItEverywhere() {
        paired()
        val other = other()
        rename(vm, "Ann")
        // This device syncs second, so it meets Ann already on the server and records the conflict
        // itself.
        rename(other, "Bea")
        assertEquals("name", other.records.conflicts.single().field)
        tab("Settings")
        compose.onNodeWithText("Sync now").performClick()
        // The activity's device learns of the conflict only on its next sync.
        until { vm.records.conflicts.isNotEmpty() && vm.state == SyncState.Confirmed }
        scrollTo("Sync conflicts")
        scrollTo("name · adult-default-0001")
        // The button quotes the field's JSON value, so the string Bea carries its own quotes
        // inside the curly ones.
        compose.onNodeWithText("Keep “\"Bea\"”").performClick()
        synced(vm) { vm.records.conflicts.isEmpty() }
        compose.onNodeWithText("Sync conflicts").assertDoesNotExist()
        // The second device has to sync until the resolution clears its own copy of the conflict.
        until { other.records.conflicts.isEmpty() || run { other.synchronize(); false } }
        assertEquals("Bea", other.adults.single().getString("name"))
        assertEquals("Bea", vm.adults.single().getString("name"))
    }

    @Test
    fun aRecipePhotoUploadedOnOneDeviceIsShownOnTheOther() {
        paired()
        val other = other()
        // Eleven arbitrary bytes, compared byte for byte once read back on the other device.
        val photo = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 1, 2, 3)
        val file = folder.newFile("cover.png").apply { writeBytes(photo) }
        runBlocking { other.saveRecipeWithPhoto(blankRecipe().put("title", "Shared soup"), Uri.fromFile(file)) }
        synced(other) { true }
        tab("Settings")
        compose.onNodeWithText("Sync now").performClick()
        until { vm.recipes.any { it.optString("title") == "Shared soup" } }
        tab("Recipes")
        shown("Shared soup")
        // The recipe's photo field holds the id under which the photo is read.
        val id = vm.recipes.first { it.optString("title") == "Shared soup" }.getString("photo")
        assertArrayEquals(photo, runBlocking { vm.readRecipePhoto(id) })
    }

    @Test
    fun recipesImportADraftFromALinkIntoTheEditor() {
        val html = """<html><script type="application/ld+json">{"@type":"Recipe","name":"Lentil soup",
            "recipeYield":"4 servings","recipeIngredient":["200 g red lentils"],"recipeInstructions":"Simmer."}</script></html>"""
        // Loopback only, on a free port, with the default backlog.
        val page = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Each request gets the page with a JSON-LD Recipe block; the length sent is the byte
        // count.
        page.createContext("/soup") { exchange ->
            val bytes = html.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        page.start()
        try {
            paired()
            tab("Recipes")
            compose.onNodeWithText("Import recipe").performClick()
            compose.onNodeWithText("Recipe link").performTextInput("http://localhost:${page.address.port}/soup")
            compose.onNodeWithText("Fetch").performClick()
            // The editor's Title field holding the imported name shows that the draft is open.
            until { compose.onAllNodes(hasText("Title") and hasText("Lentil soup")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasSetTextAction() and hasText("200 g red lentils")).assertExists()
            compose.onNode(hasSetTextAction() and hasText("Simmer.")).assertExists()
        } finally {
            // The page server stops even when an assertion fails.
            page.stop(0)
        }
    }

    @Test
    fun settingsAWrongInviteFailsToPairAndAServerDownLeavesTheStateOffline() {
        until { vm.ready }
        tab("Settings")
        scrollTo("Server address")
        compose.onNodeWithText("Server address").performTextReplacement(server.url())
        // Switching it on asks for an invite code instead of the personal code.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Invite code").performTextInput("WRON-GXXX")
        compose.onNodeWithText("Connect").performClick()
        shown("Couldn't connect to the household server.")
        // A failed invite leaves the device unconnected.
        assertFalse(vm.connected)

        // The address as a browser shows it, with a trailing slash, pairs alike.
        compose.onNodeWithText("Server address").performTextReplacement(server.url() + "/")
        compose.onNodeWithText("Invite code").performTextReplacement(server.firstInvite())
        compose.onNodeWithText("Connect").performClick()
        until { vm.state == SyncState.Confirmed }
        // Stopping the server makes the next sync fail.
        server.stop()
        compose.onNodeWithText("Sync now").performClick()
        until { vm.state == SyncState.Offline }
        // With the server down, the Offline text appears in two places on the screen.
        compose.onAllNodesWithText("Offline").assertCountEquals(2)
    }
}

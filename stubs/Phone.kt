/*
 * Stand-in (stubs/): the phone. Robolectric hosts the app; this launches MainActivity as Android's launcher
 * does, on a device with NFC and a TTS engine that starts, and does the host's part for a user, one action
 * of the script file (-Dscript=FILE) a line:
 *   tap UID KIND   hold the stand-in card with that hex UID to the phone (KIND: see StandInCard)
 *   click TEXT     click the control that shows TEXT
 *   type TEXT      replace what the text field on screen holds
 *   screen         print every text on screen, dialogs included
 *   shot FILE      write a PNG of the screen
 *   wait           let background work and animations finish
 * After each action it prints the activities the app asked the system to start.
 * Run: mvn -q test -Dtest=Phone -Dscript=FILE
 */
package com.seltemex

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.nfc.NfcAdapter
import android.speech.tts.TextToSpeech
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Phone {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val script = System.getProperty("script") ?: return
        val host = PhoneHost(compose).start()
        File(script).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            try {
                host.act(line)
            } catch (e: Throwable) {
                println("! ${e.message?.lines()?.first()}")
            }
            host.startedActivities().forEach { println("启动: ${it.action} ${it.data} ${it.type}") }
        }
    }
}

/** The phone's side of a run: the app launched on it, the cards held to it, the user's fingers. */
class PhoneHost(private val compose: ComposeTestRule) {
    val app = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<MainActivity>
    val viewModel get() = ViewModelProvider(controller.get())[BankViewModel::class.java]
    val cards = mutableMapOf<String, StandInCard>()

    fun start(): PhoneHost {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        // A phone's TTS service reports that it started; Robolectric's engine never does by itself.
        (shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()) as ShadowTextToSpeech).onInitListener.onInit(TextToSpeech.SUCCESS)
        waitIdle()
        return this
    }

    fun act(line: String) {
        val words = line.split(Regex("\\s+"), limit = 2)
        val arg = words.getOrElse(1) { "" }
        when (words[0]) {
            "tap" -> arg.split(" ").let { tap(it[0], it.getOrElse(1) { "ndef" }) }
            "click" -> click(arg)
            "type" -> compose.onNode(hasSetTextAction()).performTextReplacement(arg)
            "screen" -> screen().forEach { println("  $it") }
            "shot" -> shot(File(arg))
            "wait" -> waitIdle()
            else -> println("? $line")
        }
        compose.waitForIdle()
    }

    /** The card with this UID, kept for the run, now presenting [kind]. */
    fun card(uid: String, kind: String) = cards.getOrPut(uid.uppercase()) { StandInCard(uid) }.also { it.kind = kind }

    fun tap(uid: String, kind: String) {
        controller.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card(uid, kind).tag()))
        compose.waitForIdle()
    }

    fun click(text: String) {
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** Every text on screen, the dialogs' too, in drawing order. */
    fun screen(): List<String> {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return texts
    }

    fun shot(file: File) {
        val decor = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().map { (it.root as ViewRootForTest).view.rootView }.distinct().forEach { view ->
            canvas.save()
            canvas.translate((decor.width - view.width) / 2f, (decor.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Lets the update check or download on its thread end, then the screen settle. */
    fun waitIdle() {
        val end = System.currentTimeMillis() + 15000
        while ((viewModel.checkingUpdate || viewModel.downloading) && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(100) // the check's thread sets its result just after checkingUpdate
        compose.mainClock.advanceTimeBy(2000) // animations and the dice roll
        compose.waitForIdle()
    }

    fun startedActivities(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()
}

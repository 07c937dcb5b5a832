package com.seltemex

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Tests through MainActivity on the stand-in phone. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val phone by lazy { PhoneHost(compose).start() }
    val vm get() = phone.viewModel

    /** Android keeps one AndroidViewModelFactory for its one Application; each test has a new Application. */
    @Before
    fun forgetEarlierApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        System.setProperty("nfcbank.update.url", "http://127.0.0.1:1/version.json") // no update server
    }

    /** A stand-in card of [kind] that holds [data] before it is tapped. */
    fun card(uid: String, kind: String, data: CardData? = null): StandInCard {
        val card = phone.card(uid, kind)
        data?.let { NfcHelper.writeCardData(card.tag(), it).getOrThrow() }
        return card
    }

    fun read(card: StandInCard) = NfcHelper.readCardData(card.tag()).getOrThrow()

    fun shows(text: String) = text in phone.screen()
}

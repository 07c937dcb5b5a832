/*
 * Stand-in helper (stubs/): an empty shadow that replaces Robolectric's own BasicTagTechnology shadow, which
 * fakes connect()/close(). With it the real tech classes reach the stand-in card through INfcTag.
 */
package com.seltemex

import org.robolectric.annotation.Implements

@Implements(className = "android.nfc.tech.BasicTagTechnology")
class RealBasicTagTechnology

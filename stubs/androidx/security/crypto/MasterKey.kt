// Stand-in for androidx.security.crypto's MasterKey (not served by Maven Central). The real key lives
// in the Android keystore, a device part that Robolectric lacks; this one only records its scheme.
package androidx.security.crypto

import android.content.Context

class MasterKey private constructor(val keyScheme: KeyScheme) {
    enum class KeyScheme { AES256_GCM }

    @Suppress("UNUSED_PARAMETER")
    class Builder(context: Context) {
        private var keyScheme = KeyScheme.AES256_GCM

        fun setKeyScheme(keyScheme: KeyScheme) = apply { this.keyScheme = keyScheme }

        fun build() = MasterKey(keyScheme)
    }
}

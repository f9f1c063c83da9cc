// Stand-in for androidx.core's SharedPreferences.edit extension (androidx is not served by Maven
// Central): runs the block on a new editor and applies it.
package androidx.core.content

import android.content.SharedPreferences

fun SharedPreferences.edit(action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    editor.apply()
}

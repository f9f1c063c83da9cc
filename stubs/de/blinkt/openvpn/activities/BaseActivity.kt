// Stand-in for the VPN client library's BaseActivity (not served by Maven Central), which builds on
// AppCompat (not served either): a plain Activity whose supportActionBar is the platform's action bar.
package de.blinkt.openvpn.activities

import android.app.ActionBar
import android.app.Activity

open class BaseActivity : Activity() {
    val supportActionBar: ActionBar? get() = actionBar
}

/*
 * An activity that only runs the base AppCompatActivity startup and sets no layout.
 */
package com.quadarix.app.mono

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SettingActivityTesting : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }
}

package com.example.uwisviewer.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a re-creation the fragment manager restores the dialog itself.
        if (savedInstanceState == null) {
            SyncDialogFragment().show(supportFragmentManager, "sync")
        }
    }
}

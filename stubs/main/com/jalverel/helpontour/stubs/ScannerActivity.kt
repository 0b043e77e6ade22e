// Stand-in for the AR scanner: a plain screen.
package com.jalverel.helpontour.stubs

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class ScannerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "AR scanner" })
    }
}

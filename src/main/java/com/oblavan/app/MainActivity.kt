package com.oblavan.app

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.oblavan.app.ui.OblaVanApp
import com.oblavan.app.ui.OblaVanTheme

/**
 * The Activity the Android host starts. It is a FragmentActivity because the fingerprint prompt
 * needs one; the screens also take it for Google Play purchases and register their image pickers
 * and the Drive consent with its result registry.
 */
class MainActivity : FragmentActivity() {
    // The factory is built with this Activity's Application: the shared default instance keeps the
    // first Application it was given, which a host that builds a new Application per run would reuse.
    private val vm: MainViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    /** Permission requests the screens make (notifications at start, location for deliveries). */
    val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionRequest.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
        }
        setContent {
            val dark by vm.darkMode.collectAsState()
            OblaVanTheme(darkTheme = dark) {
                OblaVanApp(vm)
            }
        }
    }
}

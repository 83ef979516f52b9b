package com.dalvilia.n5goal

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.dalvilia.n5goal.ui.screens.LoginScreen
import com.dalvilia.n5goal.ui.screens.MainTabs
import com.dalvilia.n5goal.ui.screens.SplashScreen
import com.dalvilia.n5goal.ui.theme.N5GoalTheme
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    private val vm: M5ViewModel by viewModels()

    /**
     * Registered as a property so it exists before the Activity starts. The callback ignores which
     * permissions were granted and always re-applies the stick scanning state.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { vm.applyStickScanningState() }

    private fun requestBlePermissions() {
        val perms = mutableListOf<String>()
        // On API 31+ BLE needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Older versions need fine
        // location to scan instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            perms.add(Manifest.permission.BLUETOOTH_SCAN)
            perms.add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            perms.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        permissionLauncher.launch(perms.toTypedArray())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Edge-to-edge: dibuje detrás de status bar y nav bar
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Barras transparentes
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        // Mantener pantalla encendida (no se apaga ni entra al sleep/lockscreen)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Runs on every onCreate, including when the Activity is recreated.
        requestBlePermissions()

        setContent {
            N5GoalTheme {
                // Splash se muestra siempre al abrir la app, sin importar si hay
                // sesión previa. Al terminar: si sesión válida, va a Inicio;
                // si no, a LoginScreen.
                var showSplash by remember { mutableStateOf(true) }
                // Primero se verifica la sesión y luego se mantiene el splash
                // 3500 ms más antes de ocultarlo.
                LaunchedEffect(Unit) {
                    // The session check finishes before the delay starts, so the splash lasts 3500
                    // ms plus the check time.
                    vm.checkAuthSession()
                    delay(3500)
                    showSplash = false
                    // Comprobación de actualización tras el splash.
                    vm.checkForAppUpdate()
                }

                // Pantalla completa solo durante el splash. Al terminar se restaura
                // la status bar.
                LaunchedEffect(showSplash) {
                    // FLAG_FULLSCREEN stays set only while the splash shows. Clearing it
                    // afterwards brings the status bar back.
                    if (showSplash) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }

                val darkTheme = isSystemInDarkTheme()

                // Iconos de las barras:
                //   - Status bar: iconos oscuros (LightStatusBars=true) solo tras
                //     login, fuera del splash y en modo claro; si no, iconos claros.
                //   - Nav bar: en oscuro iconos blancos (LightNavBars=false);
                //     en claro iconos oscuros (LightNavBars=true).
                val view = LocalView.current
                // vm.userSignedIn is read at composition, so a login or logout restarts this
                // effect only when it triggers a recomposition.
                LaunchedEffect(showSplash, vm.userSignedIn, darkTheme) {
                    val ctrl = WindowInsetsControllerCompat(window, view)
                    // Dark status bar icons only when all three hold: not splashing, signed in and
                    // light theme. Otherwise icons stay light.
                    ctrl.isAppearanceLightStatusBars = !(showSplash || !vm.userSignedIn || darkTheme)
                    ctrl.isAppearanceLightNavigationBars = !darkTheme
                }

                Crossfade(
                    targetState = showSplash,
                    animationSpec = tween(400),
                    label = "root",
                ) { splashing ->
                    when {
                        splashing -> SplashScreen()
                        // Re-evaluated on each recomposition, so signing in or out switches
                        // between LoginScreen and MainTabs without touching the splash.
                        !vm.userSignedIn -> LoginScreen(vm)
                        else -> MainTabs(vm)
                    }
                }
            }
        }
    }

    /**
     * Re-aplica la configuración de foreground cada vez que la Activity
     * vuelve al frente.
     */
    override fun onResume() {
        super.onResume()
        // Also runs on the first resume right after onCreate.
        vm.performForegroundWarmup()
    }

    /**
     * Botones de volumen físicos como control remoto del panel.
     * Devolvemos true cuando el VM consume el gesto para que NO cambie el
     * volumen del sistema. Si no lo consume, dejamos pasar el evento normal.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val consumed = when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> vm.onVolumeKey(true)
            KeyEvent.KEYCODE_VOLUME_DOWN -> vm.onVolumeKey(false)
            else -> false
        }
        // Returning true keeps the system volume unchanged. Unhandled keys go to the default
        // handling.
        return if (consumed) true else super.onKeyDown(keyCode, event)
    }
}

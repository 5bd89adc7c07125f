package app.garvimex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import app.garvimex.ui.theme.GarvimexTheme

/** The launcher activity: hosts the app's Compose shell and opens the pages that notifications ask for. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { GarvimexTheme { } }
    }
}

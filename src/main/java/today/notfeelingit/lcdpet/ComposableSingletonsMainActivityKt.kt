package today.notfeelingit.lcdpet

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import today.notfeelingit.lcdpet.ui.theme.LCDPetTheme

internal object ComposableSingletonsMainActivityKt {
    /**
     * Reads lambda1301340188 only when run, so declaring it further down is fine.
     */
    internal val lambda1619283405: @Composable () -> Unit = @Composable {
        Scaffold(modifier = Modifier.fillMaxSize(),
            content = lambda1301340188)
    }
    /**
     * Outermost layer: the theme wraps a full-screen Scaffold, whose inner padding reaches
     * Greeting.
     */
    internal val lambda826101511: @Composable () -> Unit = @Composable { LCDPetTheme(content = lambda1619283405) }
    internal val lambda1003810004: @Composable () -> Unit = @Composable { Greeting(name = "LCDPet") }
    internal val lambda1301340188: @Composable (PaddingValues) -> Unit =
        @Composable { innerPadding: PaddingValues ->
            Greeting("LCDPet"
                , modifier = Modifier.padding(innerPadding))
        }
}

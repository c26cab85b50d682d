/*
 * Holds shared composable lambdas that nest into one tree. themedApp applies LCDPetTheme around
 * fullScreenScaffold, which fills the screen with a Scaffold whose content is paddedGreeting.
 * greeting is a separate variant without padding.
 */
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
     * Reads paddedGreeting only when run, so declaring it further down is fine.
     */
    internal val fullScreenScaffold: @Composable () -> Unit = @Composable {
        Scaffold(modifier = Modifier.fillMaxSize(),
            content = paddedGreeting)
    }
    internal val themedApp: @Composable () -> Unit = @Composable { LCDPetTheme(content = fullScreenScaffold) }
    internal val greeting: @Composable () -> Unit = @Composable { Greeting(name = "LCDPet") }
    /**
     * Receives the Scaffold's inner padding and applies it to Greeting, so the text is inset from
     * the Scaffold's bars.
     */
    internal val paddedGreeting: @Composable (PaddingValues) -> Unit =
        @Composable { innerPadding: PaddingValues ->
            Greeting("LCDPet"
                , modifier = Modifier.padding(innerPadding))
        }
}

package today.notfeelingit.lcdpet

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        createLCDPetNotificationChannel()

        setContent {
            App()
        }
    }

    private fun createLCDPetNotificationChannel() {
        // Notifications reach this channel only when they are posted with this same ID.
        val channel = NotificationChannel(
            "lcdpet_alerts",
            "LCDPet Alerts",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Pet care reminders and LCDPet status alerts."
        }

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists only updates its name and description, so running
        // this on every onCreate still leaves one channel.
        manager.createNotificationChannel(channel)
    }
}

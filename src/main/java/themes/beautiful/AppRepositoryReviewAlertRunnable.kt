package themes.beautiful

import android.app.AlertDialog

class AppRepositoryReviewAlertRunnable(private val dialog: AlertDialog) : Runnable {
    override fun run() = dialog.show()
}

/*
 * Android activity that forwards lifecycle, back-button and context-menu events to an
 * AppRepository constructed with this activity. Back presses and context-item selections reach the
 * default Activity handling only when the repository reports it did not consume them.
 */
package themes.beautiful.neon.fountain.light

import android.app.Activity
import android.os.Bundle
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import themes.beautiful.AppRepository

class MainActivity : Activity() {
    private lateinit var appRepository: AppRepository;

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before anything else so that the lateinit field is set before any later
        // callback reads it.
        appRepository = AppRepository(this)
        super.onCreate(savedInstanceState)
        appRepository.onCreate(savedInstanceState)
    }

    override fun onBackPressed() {
        if (appRepository.onBackPressed()) {
            return
        }

        super.onBackPressed()
    }

    override fun onDestroy() {
        appRepository.onDestroy()
        super.onDestroy()
    }

    override fun onCreateContextMenu(
        menu: ContextMenu?,
        v: View?,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        super.onCreateContextMenu(menu, v, menuInfo)
        appRepository.onCreateContextMenu(menu)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        if (appRepository.onContextItemSelected(item)) {
            return true
        }
        return super.onContextItemSelected(item)
    }
}

package `in`.bravebex.launcher

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ProgressBar

import `in`.bravebex.common.utils.HLog

import java.util.Stack

/**
 * Runs the launch steps from the top of the stack, each handing on to the next, then opens the
 * main activity with the launch intent's extras.
 */
abstract class LauncherActivityBase : Activity() {

    abstract val launchSteps: Stack<LaunchStep>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        nextStep()
    }

    fun nextStep() {
        if (launchSteps.isEmpty()) {
            startMainActivity()
        } else {
            launchSteps.pop().run(this)
        }
    }

    open fun startMainActivity() {
        val main = Intent(this, MainActivity::class.java)
        intent?.extras?.let { main.putExtras(it) }
        startActivity(main)
        finish()
    }

    fun isSetupRequired(): Boolean = !getPreferences(MODE_PRIVATE).getBoolean(SETUP_DONE, false)

    /** True when the permissions that the scenes need are granted. */
    fun isReady(): Boolean = PERMISSIONS.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    fun createInitialStep() = LaunchStep { activity ->
        HLog.log(TAG, "launch")
        activity.nextStep()
    }

    /** Records that the first-run setup was done. */
    fun createSetupStep() = LaunchStep { activity ->
        activity.getPreferences(MODE_PRIVATE).edit().putBoolean(SETUP_DONE, true).apply()
        activity.nextStep()
    }

    /** Shows a progress indicator while the launch goes on, when asked to. */
    fun createLoadingStep(showProgress: Boolean) = LaunchStep { activity ->
        if (showProgress) {
            activity.setContentView(ProgressBar(activity))
        }
        activity.nextStep()
    }

    /** Asks for the permissions; the launch goes on once they are answered. */
    fun createPreparationStep() = LaunchStep { activity ->
        activity.requestPermissions(PERMISSIONS, PERMISSIONS_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST) {
            nextStep()
        }
    }

    companion object {
        private const val TAG = "LauncherActivityBase"
        private const val SETUP_DONE = "setup_done"
        private const val PERMISSIONS_REQUEST = 1
        val PERMISSIONS = arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO)
    }
}

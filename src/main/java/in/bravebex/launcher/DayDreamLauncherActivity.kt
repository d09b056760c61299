/*
 * Points the activity's own launch intent at DayDreamMainActivity in the same package, starts it
 * and finishes this activity. Any exception is logged and printed, not rethrown.
 */
package `in`.bravebex.launcher

import `in`.bravebex.common.utils.HLog

class DayDreamLauncherActivity : VideoLauncherActivity() {

    // Forwards the launch intent to the Daydream main activity.
    override fun startMainActivity() {
        try {
            with(this.intent!!) {
                setClassName(packageName, "in.bravebex.launcher.DayDreamMainActivity")
                startActivity(this)
                finish()
            }
        } catch (e: Exception) {
            HLog.error("DayDreamLauncherActivity", e.toString())
            e.printStackTrace()
        }
    }
}

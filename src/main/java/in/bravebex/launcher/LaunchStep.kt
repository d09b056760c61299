package `in`.bravebex.launcher

/**
 * One step of the launch: it does its work, then hands on to the next step.
 */
fun interface LaunchStep {
    fun run(activity: LauncherActivityBase)
}

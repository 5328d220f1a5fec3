// Stand-in for the device's part under Robolectric: WorkManager's start-up, the user's grant of
// the notification permission, and running the queued work once the network is there.
package net.calladex.mobile

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Device {
  fun start(): MainApplication {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    return app
  }

  /** Runs queued one-time work, and the work it queues, while the network is connected. */
  fun runWork(context: Context) {
    val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
    repeat(20) {
      val queued = WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
        .filter { it.periodicityInfo == null }
      if (queued.isEmpty()) return
      queued.forEach { driver.setAllConstraintsMet(it.id); driver.setInitialDelayMet(it.id) }
    }
  }

  /** Runs the periodic background check once. */
  fun runCheck(context: Context) {
    val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
    WorkManager.getInstance(context).getWorkInfosForUniqueWork("calladex-chat-database-check").get()
      .filter { it.state == WorkInfo.State.ENQUEUED }
      .forEach { driver.setAllConstraintsMet(it.id); driver.setPeriodDelayMet(it.id) }
  }

  fun notifications(context: Context): List<Notification> =
    shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
}

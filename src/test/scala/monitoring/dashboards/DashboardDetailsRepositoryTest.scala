/*
 * Runs dashboardDetailsRepository against the database its calls reach and checks each result as a
 * Right or Left after unsafeRunSync. Each test builds its dashboard with fresh random ids, so rows
 * that other tests or earlier runs left behind never match its lookups.
 */
package monitoring.dashboards

import java.util.UUID

import cats.effect.unsafe.implicits.global
import org.junit.Assert._
import org.junit.Test

class DashboardDetailsRepositoryTest {
  import dashboardDetailsRepository._

  private def newDashboard(userId: String = s"user-${UUID.randomUUID}") =
    DashboardDetails(userId, s"dashboard-${UUID.randomUUID}", "CPU", "CPU of all VMs")

  @Test def createGetListUpdateDelete(): Unit = {
    val dashboard = newDashboard()
    assertEquals(Right(dashboard.dashboardId), createDashboard(dashboard).unsafeRunSync())
    assertEquals(Right(List(dashboard)), getDashboardDetails(dashboard.dashboardId).unsafeRunSync())
    // Because the userId is fresh, this user's list holds only this one dashboard.
    assertEquals(Right(List(dashboard)), listDashboards(dashboard.userId).unsafeRunSync())

    val renamed = dashboard.copy(dashboardName = "Memory", dashboardDescription = "RAM")
    assertEquals(Right(()), updateDashboard(renamed).unsafeRunSync())
    assertEquals(Right(List(renamed)), getDashboardDetails(dashboard.dashboardId).unsafeRunSync())

    // Delete takes the owner's id as well as the dashboard's. After it, the lookup yields an empty
    // list rather than a Left.
    assertEquals(Right(()), deleteDashboard(dashboard.dashboardId, dashboard.userId).unsafeRunSync())
    assertEquals(Right(Nil), getDashboardDetails(dashboard.dashboardId).unsafeRunSync())
  }

  @Test def anotherUserChangesNothing(): Unit = {
    val dashboard = newDashboard()
    createDashboard(dashboard).unsafeRunSync()
    // The results of these two calls with a foreign userId are not checked. Only the unchanged row
    // afterwards is checked, so either a Right that changes nothing or a Left passes.
    updateDashboard(dashboard.copy(userId = "intruder", dashboardName = "taken")).unsafeRunSync()
    deleteDashboard(dashboard.dashboardId, "intruder").unsafeRunSync()
    assertEquals(Right(List(dashboard)), getDashboardDetails(dashboard.dashboardId).unsafeRunSync())
  }

  @Test def secondCreateWithSameIdIsLeft(): Unit = {
    val dashboard = newDashboard()
    createDashboard(dashboard).unsafeRunSync()
    // Reusing the dashboardId under a different user still fails, so the id must be unique whoever
    // owns it.
    assertTrue(createDashboard(dashboard.copy(userId = "other")).unsafeRunSync().isLeft)
  }
}

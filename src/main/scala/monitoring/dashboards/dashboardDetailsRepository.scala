/*
 * Stores and reads dashboard records in the dashboards table through doobie SQL fragments, with
 * values bound as parameters. Each method builds a query or update and passes it, with a label, to
 * runQuery or runUpdateQuery, whose failures arrive as Left inside IO. Reads return lists; writes
 * return the id or Unit.
 */
package monitoring.dashboards

import cats.effect.IO
import main.SqlDB.runQuery
import doobie.implicits._
import main.SqlDB.runUpdateQuery

/**
 * Field order matches the SELECT column order, which doobie uses to build each row into this
 * class.
 */
case class DashboardDetails(
  userId: String,
  dashboardId: String,
  dashboardName: String,
  dashboardDescription: String)

object dashboardDetailsRepository {

  /**
   * Filters on dashboard id alone, so the list is empty when no row matches.
   */
  def getDashboardDetails(dashboardId: String): IO[Either[Throwable, List[DashboardDetails]]] = {
    val query =
      sql"""
      SELECT user_id,dashboard_id, dashboard_name, dashboard_description
      FROM dashboards
      WHERE dashboard_id = $dashboardId
    """.query[DashboardDetails].to[List]

    runQuery(query, "Get Dashboard Details")
  }

  def createDashboard(dashboardDetails: DashboardDetails): IO[Either[Throwable, String]] = {
    val query =
      sql"""
      INSERT INTO dashboards (user_id, dashboard_id, dashboard_name, dashboard_description)
      VALUES (${dashboardDetails.userId}, ${dashboardDetails.dashboardId}, ${dashboardDetails.dashboardName}, ${dashboardDetails.dashboardDescription})
    """.update.run

    runUpdateQuery(query, "Create Dashboard").map {
      // The update's own result is discarded, so input id d1 yields Right(d1).
      case Right(_) => Right(dashboardDetails.dashboardId)
      case Left(error) => Left(error)
    }
  }


  /**
   * Because user_id is also required, another user's call matches no rows.
   */
  def updateDashboard(dashboardDetails: DashboardDetails): IO[Either[Throwable, Unit]] = {
    val query =
      sql"""
      UPDATE dashboards
      SET dashboard_name = ${dashboardDetails.dashboardName}, 
          dashboard_description = ${dashboardDetails.dashboardDescription}
      WHERE dashboard_id = ${dashboardDetails.dashboardId} AND user_id = ${dashboardDetails.userId}
    """.update.run

    runUpdateQuery(query, "Update Dashboard")
  }

  def deleteDashboard(dashboardId: String, userId: String): IO[Either[Throwable, Unit]] = {
    val query =
      sql"""
      DELETE FROM dashboards
      WHERE dashboard_id = $dashboardId AND user_id = $userId
    """.update.run

    runUpdateQuery(query, "Delete Dashboard")
  }

  def listDashboards(userId: String): IO[Either[Throwable, List[DashboardDetails]]] = {
    val query =
      sql"""
      SELECT user_id, dashboard_id, dashboard_name, dashboard_description
      FROM dashboards
      WHERE user_id = $userId
    """.query[DashboardDetails].to[List]

    runQuery(query, "List Dashboards")
  }

}

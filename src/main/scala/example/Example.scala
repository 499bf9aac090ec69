package example

import java.util.UUID

import cats.effect.IO
import cats.effect.unsafe.implicits.global
import io.circe.syntax._
import monitoring.dashboards._
import utils.TSDBUtils._

/**
 * Creates a dashboard, a graph on it and a series with fresh ids, prints the dashboard's graphs
 * with their series, then the JSON that TSDBUtils makes from a Prometheus matrix text.
 * Each call's result is printed as it comes back, a Left included.
 */
object Example {

  private def show[A](label: String, result: IO[Either[Throwable, A]]): IO[Unit] =
    result.flatMap(r => IO.println(s"$label: $r"))

  def main(args: Array[String]): Unit = {
    val userId = s"user-${UUID.randomUUID}"
    val dashboardId = s"dashboard-${UUID.randomUUID}"
    val graphId = s"graph-${UUID.randomUUID}"

    val program = for {
      _ <- show("createDashboard", dashboardDetailsRepository.createDashboard(
        DashboardDetails(userId, dashboardId, "VM health", "CPU of the web VMs")))
      _ <- show("createGraph", GraphsDetailsRepository.createGraph(
        GraphDetails(graphId, dashboardId, "CPU", "line", Some("1h"), Some(30), None)))
      _ <- show("createGraphSeries", GraphsDetailsRepository.createGraphSeries(
        GraphSeriesDetails(s"series-${UUID.randomUUID}", graphId, "cpu_usage", "vm", "CPU usage",
          Some("avg(cpu_usage)"), Some(Map("vm" -> "web-1")), Some(List("vm")), Some("avg"), "left")))
      _ <- show("getGraphsForDashboardWithSeries",
        GraphsDetailsRepository.getGraphsForDashboardWithSeries(dashboardId))
    } yield ()
    program.unsafeRunSync()

    val matrix = """MatrixMetric(Map(__name__ -> "cpu_usage", vm -> "web-1"),List((1700000000,0.5), (1700000015,0.75)))"""
    println(parsePrometheusResponse(matrix).asJson.noSpaces)
  }
}

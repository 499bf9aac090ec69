/*
 * Exercises GraphsDetailsRepository for graphs and their series against the database, with random
 * ids in each test so its rows stay apart from the others. It checks that an update leaves a
 * graph's dashboardId alone and that optional filters and groupBy read back exactly as stored. It
 * also checks that each of a dashboard's graphs comes back with only its own series.
 */
package monitoring.dashboards

import java.util.UUID

import cats.effect.unsafe.implicits.global
import org.junit.Assert._
import org.junit.Test

class GraphsDetailsRepositoryTest {
  import GraphsDetailsRepository._

  /**
   * The default dashboardId is fresh. graphsForDashboardWithTheirOwnSeries passes one in to put
   * two graphs on the same dashboard.
   */
  private def newGraph(dashboardId: String = s"dashboard-${UUID.randomUUID}") =
    GraphDetails(s"graph-${UUID.randomUUID}", dashboardId, "CPU", "line", Some("1h"), Some(30), None)

  private def newSeries(graphId: String, filters: Option[Map[String, String]], groupBy: Option[List[String]]) =
    GraphSeriesDetails(s"series-${UUID.randomUUID}", graphId, "cpu_usage", "vm", "CPU usage",
      Some("avg(cpu_usage)"), filters, groupBy, Some("avg"), "left")

  @Test def createGetUpdateDeleteGraph(): Unit = {
    val graph = newGraph()
    assertEquals(Right(graph.graphId), createGraph(graph).unsafeRunSync())
    assertEquals(Right(List(graph)), getGraphDetails(graph.graphId).unsafeRunSync())

    val changed = graph.copy(dashboardId = "elsewhere", graphName = "Load", defaultTimeRange = None,
      refreshIntervalSeconds = None, settings = Some("""{"stacked":true}"""))
    assertEquals(Right(()), updateGraph(changed).unsafeRunSync())
    // updateGraph writes the name, time range, refresh interval and settings, but the stored
    // dashboardId stays the original. So the expected row is the changed one with its dashboardId
    // put back.
    assertEquals(Right(List(changed.copy(dashboardId = graph.dashboardId))),
      getGraphDetails(graph.graphId).unsafeRunSync())

    assertEquals(Right(()), deleteGraph(graph.graphId).unsafeRunSync())
    assertEquals(Right(Nil), getGraphDetails(graph.graphId).unsafeRunSync())
  }

  @Test def createReadUpdateDeleteSeries(): Unit = {
    // This graphId belongs to no created graph, yet creating and reading the series still succeed.
    val series = newSeries(s"graph-${UUID.randomUUID}", Some(Map("vm" -> "web-1")), Some(List("vm")))
    assertEquals(Right(series.seriesId), createGraphSeries(series).unsafeRunSync())
    assertEquals(Right(List(series)), getGraphSeries(series.graphId).unsafeRunSync())

    val changed = series.copy(metricName = "CPU max", aggregation = Some("max"), yAxisPosition = "right")
    assertEquals(Right(()), updateGraphSeries(changed).unsafeRunSync())
    assertEquals(Right(List(changed)), getGraphSeries(series.graphId).unsafeRunSync())

    // Deleting by graphId removes every series of that graph, so getGraphSeries then gives
    // Right(Nil).
    assertEquals(Right(()), deleteGraphSeriesByGraphId(series.graphId).unsafeRunSync())
    assertEquals(Right(Nil), getGraphSeries(series.graphId).unsafeRunSync())
  }

  @Test def filtersAndGroupByRoundTripThroughText(): Unit = {
    val graphId = s"graph-${UUID.randomUUID}"
    val stored = List(
      newSeries(graphId, Some(Map("vm" -> "web-1", "zone" -> "a")), Some(List("vm", "zone"))),
      newSeries(graphId, None, None),
      newSeries(graphId, Some(Map.empty), Some(Nil)))
    stored.foreach(createGraphSeries(_).unsafeRunSync())
    // Both sides are sorted by seriesId because the order in which getGraphSeries returns rows is
    // not relied on.
    assertEquals(Right(stored.sortBy(_.seriesId)),
      getGraphSeries(graphId).unsafeRunSync().map(_.sortBy(_.seriesId)))
  }

  @Test def graphsForDashboardWithTheirOwnSeries(): Unit = {
    val first = newGraph()
    val second = newGraph(first.dashboardId)
    val firstSeries = newSeries(first.graphId, None, Some(List("vm")))
    val secondSeries = newSeries(second.graphId, Some(Map("vm" -> "db")), None)
    List(first, second).foreach(createGraph(_).unsafeRunSync())
    List(firstSeries, secondSeries).foreach(createGraphSeries(_).unsafeRunSync())

    val found = getGraphsForDashboardWithSeries(first.dashboardId).unsafeRunSync().map(_.sortBy(_.graphId))
    val expected = List(first -> firstSeries, second -> secondSeries).sortBy(_._1.graphId).map {
      case (g, s) => GraphDetailsWithSeries(g.graphId, g.dashboardId, g.graphName, g.graphType,
        g.defaultTimeRange, g.refreshIntervalSeconds, g.settings, List(s))
    }
    assertEquals(Right(expected), found)
    // A dashboard with no graphs gives Right(Nil), not a Left.
    assertEquals(Right(Nil), getGraphsForDashboardWithSeries(s"empty-${UUID.randomUUID}").unsafeRunSync())
  }
}

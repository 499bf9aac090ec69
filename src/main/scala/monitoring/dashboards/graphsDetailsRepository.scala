/*
 * Reads and writes dashboard graphs and their series in the `graphs` and `graph_series` tables
 * through doobie, and returns every outcome as an `IO` of `Either`, so database failures come back
 * as `Left` values. Reads go through `runQuery` and writes go through `SqlDB.runUpdateQuery`.
 * `GraphDetails` and `GraphSeriesDetails` mirror the table rows. `GraphDetailsWithSeries` joins
 * one graph with its series in memory. Series filters and group-by lists are stored as JSON text
 * via the two `Meta` instances.
 */
package monitoring.dashboards

import cats.effect.IO
import main.SqlDB
import main.SqlDB.runQuery

import cats.implicits._
import doobie.implicits._
import doobie.util.meta.Meta
import io.circe.parser._
import io.circe.syntax._

/**
 * Row of `graphs`, decoded by column position, so the field order must match the SELECT lists
 * below.
 */
case class GraphDetails(
    graphId: String,
    dashboardId: String,
    graphName: String,
    graphType: String,
    defaultTimeRange: Option[String],
    refreshIntervalSeconds: Option[Int],
    settings: Option[String]
)

/**
 * Row of `graph_series`, also decoded by position. `entityType` is read from and written to the
 * `metric_type` column.
 */
case class  GraphSeriesDetails(
    seriesId: String,
    graphId: String,
    metricId: String,
    entityType: String,
    metricName: String,
    queryExpression: Option[String],
    filters: Option[Map[String, String]],
    groupBy: Option[List[String]],
    aggregation: Option[String],
    yAxisPosition: String
)

/**
 * Same fields as `GraphDetails` plus the graph's series, built by
 * `getGraphsForDashboardWithSeries`.
 */
case class GraphDetailsWithSeries(
     graphId: String,
     dashboardId: String,
     graphName: String,
     graphType: String,
     defaultTimeRange: Option[String],
     refreshIntervalSeconds: Option[Int],
     settings: Option[String],
     series: List[GraphSeriesDetails]
 )

object GraphsDetailsRepository {

  // doobie Meta instance for the Map[String, String] type
  implicit val mapStringMeta: Meta[Option[Map[String, String]]] =
    // Reads JSON text and writes compact JSON. Text that fails to decode becomes `None` rather
    // than an error. `None` is written as an empty string, which does not decode, so it reads back
    // as `None`. For example, `Some(Map("host" -> "a"))` is stored as `{"host":"a"}`.
    Meta[String].timap(s =>
      decode[Map[String, String]](s).toOption
    )(x => x.map(_.asJson.noSpaces).getOrElse(""))

  /**
   * Same scheme for group-by lists: `Some(List("a","b"))` is stored as `["a","b"]`.
   */
  implicit val listStringMeta: Meta[Option[List[String]]] =
    Meta[String].timap(s =>
      decode[List[String]](s).toOption
    )(x => x.map(_.asJson.noSpaces).getOrElse(""))

  /**
   * Runs one graphs query, then one series query per graph. A dashboard with no graphs gives
   * `Right(Nil)`.
   */
  def getGraphsForDashboardWithSeries(dashboardId: String): IO[Either[Throwable, List[GraphDetailsWithSeries]]] = {
    val query = sql"""
      SELECT graph_id, dashboard_id, graph_name, graph_type, default_time_range, 
             refresh_interval_seconds, settings
      FROM graphs
      WHERE dashboard_id = $dashboardId
    """.query[GraphDetails].to[List]

    // If the graphs query fails, its `Left` is returned and no series queries run.
    runQuery(query, "Get Graphs for Dashboard").flatMap {
      case Right(graphs) =>
        // `traverse` runs every series query even after one fails, because failures are values
        // here. `sequence` then keeps the first `Left` in graph order, or collects all results
        // into a `Right`.
        graphs.traverse { graph =>
          getGraphSeries(graph.graphId).map {
            case Right(series) =>
              Right(GraphDetailsWithSeries(
                graphId = graph.graphId,
                dashboardId = graph.dashboardId,
                graphName = graph.graphName,
                graphType = graph.graphType,
                defaultTimeRange = graph.defaultTimeRange,
                refreshIntervalSeconds = graph.refreshIntervalSeconds,
                settings = graph.settings,
                series = series
              ))
            case Left(error) => Left(error)
          }
        }.map(_.sequence)
      case Left(error) => IO.pure(Left(error))
    }
  }

  /**
   * Returns a list, empty when no graph matches the id.
   */
  def getGraphDetails(graphId: String): IO[Either[Throwable, List[GraphDetails]]] = {
    val query = sql"""
      SELECT graph_id, dashboard_id, graph_name, graph_type, default_time_range, 
             refresh_interval_seconds, settings
      FROM graphs
      WHERE graph_id = $graphId
    """.query[GraphDetails].to[List]

    runQuery(query, "Get Graph Details")
  }

  /**
   * Results for a graph with no series are an empty list, not an error.
   */
  def getGraphSeries(graphId: String): IO[Either[Throwable, List[GraphSeriesDetails]]] = {
    val query = sql"""
      SELECT series_id, graph_id, metric_id, metric_type, metric_name, 
             query_expression, filters, group_by, aggregation, y_axis_position
      FROM graph_series
      WHERE graph_id = $graphId
    """.query[GraphSeriesDetails].to[List]

    runQuery(query, "Get Graph Series")
  }

  /**
   * The id is supplied by the caller and echoed back on success; the database does not generate
   * it.
   */
  def createGraph(graphDetails: GraphDetails): IO[Either[Throwable, String]] = {
    val query = sql"""
      INSERT INTO graphs (graph_id, dashboard_id, graph_name, graph_type, 
                          default_time_range, refresh_interval_seconds, settings)
      VALUES (${graphDetails.graphId}, ${graphDetails.dashboardId}, 
              ${graphDetails.graphName}, ${graphDetails.graphType}, 
              ${graphDetails.defaultTimeRange}, ${graphDetails.refreshIntervalSeconds}, 
              ${graphDetails.settings})
    """.update.run

    SqlDB.runUpdateQuery(query, "Create Graph").map {
      case Right(_) => Right(graphDetails.graphId)
      case Left(error) => Left(error)
    }
  }

  /**
   * `dashboardId` is not updated, so a graph cannot be moved to another dashboard this way. The
   * affected-row count is not part of the result.
   */
  def updateGraph(graphDetails: GraphDetails): IO[Either[Throwable, Unit]] = {
    val query = sql"""
      UPDATE graphs
      SET graph_name = ${graphDetails.graphName}, 
          graph_type = ${graphDetails.graphType}, 
          default_time_range = ${graphDetails.defaultTimeRange}, 
          refresh_interval_seconds = ${graphDetails.refreshIntervalSeconds}, 
          settings = ${graphDetails.settings}
      WHERE graph_id = ${graphDetails.graphId}
    """.update.run

    SqlDB.runUpdateQuery(query, "Update Graph")
  }

  /**
   * Removes only the `graphs` row. Series rows are deleted separately by
   * `deleteGraphSeriesByGraphId`.
   */
  def deleteGraph(graphId: String): IO[Either[Throwable, Unit]] = {
    val query = sql"""
      DELETE FROM graphs
      WHERE graph_id = $graphId
    """.update.run

    SqlDB.runUpdateQuery(query, "Delete Graph")
  }

  /**
   * `filters` and `groupBy` are stored as JSON text through the `Meta` instances above.
   */
  def createGraphSeries(seriesDetails: GraphSeriesDetails): IO[Either[Throwable, String]] = {
    val query = sql"""
      INSERT INTO graph_series (series_id, graph_id, metric_id, metric_type, 
                                metric_name, query_expression, filters, 
                                group_by, aggregation, y_axis_position)
      VALUES (${seriesDetails.seriesId}, ${seriesDetails.graphId}, 
              ${seriesDetails.metricId}, ${seriesDetails.entityType}, 
              ${seriesDetails.metricName}, ${seriesDetails.queryExpression}, 
              ${seriesDetails.filters}, ${seriesDetails.groupBy}, 
              ${seriesDetails.aggregation}, ${seriesDetails.yAxisPosition})
    """.update.run

    SqlDB.runUpdateQuery(query, "Create Graph Series").map {
      case Right(_) => Right(seriesDetails.seriesId)
      case Left(error) => Left(error)
    }
  }

  /**
   * Matches on both `series_id` and `graph_id`, so a series id paired with a different graph id
   * updates nothing.
   */
  def updateGraphSeries(seriesDetails: GraphSeriesDetails): IO[Either[Throwable, Unit]] = {
    val query =
      sql"""
        UPDATE graph_series
        SET metric_id = ${seriesDetails.metricId}, 
            metric_type = ${seriesDetails.entityType}, 
            metric_name = ${seriesDetails.metricName}, 
            query_expression = ${seriesDetails.queryExpression}, 
            filters = ${seriesDetails.filters}, 
            group_by = ${seriesDetails.groupBy}, 
            aggregation = ${seriesDetails.aggregation}, 
            y_axis_position = ${seriesDetails.yAxisPosition}
        WHERE series_id = ${seriesDetails.seriesId} AND graph_id = ${seriesDetails.graphId}
        """.update.run

    SqlDB.runUpdateQuery(query, "Update Graph Series")
  }

  /**
   * Deletes every series of the graph in one statement.
   */
  def deleteGraphSeriesByGraphId(graphId: String): IO[Either[Throwable, Unit]] = {
    val query = sql"""
      DELETE FROM graph_series
      WHERE graph_id = $graphId
    """.update.run

    SqlDB.runUpdateQuery(query, "Delete Graph Series by Graph ID")
  }
}

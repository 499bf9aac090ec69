/*
 * Models a graph with its metric series and derives circe JSON codecs for both types, with the
 * graph codecs reusing the series codecs for the nested list.
 */
package monitoring.dashboards.models

import io.circe.generic.semiauto._
import io.circe.{Decoder, Encoder, Json}

/**
 * Derived codecs use these field names as JSON keys. Absent or null Option fields decode to None,
 * and data holds arbitrary JSON as is.
 */
case class SeriesRequest(
                    seriesId: String,
                    graphId: String,
                    metricId: String,
                    metricName: String,
                    entityType: String,
                    aggregation: Option[String],
                    filters: Map[String, String],
                    groupBy: Seq[String],
                    yAxisPosition: Option[String],
                    data: Option[Json])

case class GraphDetailsWithSeriesProm(
                                  graphId: String,
                                  dashboardId: String,
                                  graphName: String,
                                  graphType: String,
                                  defaultTimeRange: String,
                                  refreshIntervalSeconds: Int,
                                  settings: Option[String],
                                  series: List[SeriesRequest])

object GraphDetailsWithSeriesProm {
  /**
   * Declared in this object so the graph derivations below find them in scope when handling the
   * series list.
   */
  implicit val seriesDecoder: Decoder[SeriesRequest] = deriveDecoder
  implicit val seriesEncoder: Encoder[SeriesRequest] = deriveEncoder

  implicit val graphDecoder: Decoder[GraphDetailsWithSeriesProm] = deriveDecoder
  implicit val graphEncoder: Encoder[GraphDetailsWithSeriesProm] = deriveEncoder
}

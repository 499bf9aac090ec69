/*
 * Decodes a graph request with circe into GraphDetailsWithSeriesProm and checks that re-encoding
 * gives back the same JSON. It also checks that dropping a required field makes decoding fail with
 * a Left.
 */
package monitoring.dashboards.models

import io.circe.Json
import io.circe.parser.{decode, parse}
import io.circe.syntax._
import org.junit.Assert._
import org.junit.Test

class GraphDetailsWithSeriesPromTest {

  private val request =
    """{"graphId":"g1","dashboardId":"d1","graphName":"CPU","graphType":"line","defaultTimeRange":"1h",
      |"refreshIntervalSeconds":30,"settings":null,"series":[{"seriesId":"s1","graphId":"g1",
      |"metricId":"m1","metricName":"cpu_usage","entityType":"vm","aggregation":"avg",
      |"filters":{"vm":"web-1"},"groupBy":["vm"],"yAxisPosition":"left","data":{"points":[1,2]}}]}""".stripMargin

  @Test def decodesAndEncodesGraphRequest(): Unit = {
    val graph = decode[GraphDetailsWithSeriesProm](request)
    val series = SeriesRequest("s1", "g1", "m1", "cpu_usage", "vm", Some("avg"), Map("vm" -> "web-1"),
      Seq("vm"), Some("left"), Some(Json.obj("points" -> Json.arr(Json.fromInt(1), Json.fromInt(2)))))
    // A JSON null for settings decodes to None, while the series' data object is kept as raw Json.
    assertEquals(Right(GraphDetailsWithSeriesProm("g1", "d1", "CPU", "line", "1h", 30, None, List(series))), graph)
    // The expected JSON holds "settings":null, so encoding writes None as null instead of leaving
    // the key out.
    assertEquals(parse(request), graph.map(_.asJson))
  }

  @Test def missingRequiredFieldIsLeft(): Unit = {
    assertTrue(decode[GraphDetailsWithSeriesProm](request.replace("\"graphName\":\"CPU\",", "")).isLeft)
    // Removing groupBy fails, so an absent list is not read as an empty one.
    assertTrue(decode[GraphDetailsWithSeriesProm](request.replace("\"groupBy\":[\"vm\"],", "")).isLeft)
  }
}

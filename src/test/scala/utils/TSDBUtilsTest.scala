/*
 * Checks the parsers in TSDBUtils: Prometheus result text in MatrixMetric form into
 * PrometheusResponse and its JSON, pipe-separated epoch-second ranges, duration texts and ISO-8601
 * timestamps. In the cases tested, unreadable input gives None, and a non-matrix result gives an
 * empty response.
 */
package utils

import java.time.{Duration, Instant}

import io.circe.parser.parse
import io.circe.syntax._
import org.junit.Assert._
import org.junit.Test

class TSDBUtilsTest {
  import TSDBUtils._

  @Test def parsesMatrixIntoJson(): Unit = {
    val matrix = """MatrixMetric(Map(__name__ -> "cpu_usage", vm -> "web-1"),List((1700000000,0.5), (1700000015,0.75)))"""
    val response = parsePrometheusResponse(matrix)
    // The __name__ label comes out as name. Timestamps stay strings, while values are doubles.
    assertEquals(PrometheusResponse(List(MetricData(Map("name" -> "cpu_usage", "vm" -> "web-1"),
      List(TimeSeriesPoint("1700000000", 0.5), TimeSeriesPoint("1700000015", 0.75))))), response)
    assertEquals(parse("""{"metrics":[{"labels":{"name":"cpu_usage","vm":"web-1"},"points":[
      {"timestamp":"1700000000","value":0.5},{"timestamp":"1700000015","value":0.75}]}]}"""),
      Right(response.asJson))
    // A VectorMetric text yields no metrics at all.
    assertEquals(PrometheusResponse(Nil), parsePrometheusResponse("VectorMetric(Map(),1)"))
    val grouped = s"""List($matrix, MatrixMetric(Map(__name__ -> "cpu_usage", vm -> "web-2"),List((1700000000,0.25))))"""
    // A List of matrices yields one MetricData per matrix, in the same order: web-1 with two
    // points, then web-2 with one.
    assertEquals(List("web-1" -> 2, "web-2" -> 1),
      parsePrometheusResponse(grouped).metrics.map(m => m.labels("vm") -> m.points.size))
    assertEquals(List(MetricData(Map(), List(TimeSeriesPoint("1700000000", 0.25)))),
      parsePrometheusResponse("MatrixMetric(Map(),List((1700000000,0.25)))").metrics)
  }

  @Test def parsesTimeRange(): Unit = {
    assertEquals(Some((Instant.ofEpochSecond(1700000000L), Instant.ofEpochSecond(1700003600L))),
      parseTimeRange("1700000000|1700003600"))
    // A missing end or non-numeric parts give None rather than a partial range.
    assertEquals(None, parseTimeRange("1700000000|"))
    assertEquals(None, parseTimeRange("today|tomorrow"))
  }

  @Test def parsesDuration(): Unit = {
    assertEquals(Some(Duration.ofHours(2)), parseDuration("2h"))
    assertEquals(Some(Duration.ofMinutes(15)), parseDuration("15m"))
    assertEquals(Some(Duration.ofSeconds(30)), parseDuration("30s"))
    assertEquals(Some(Duration.ofHours(1)), parseDuration("90"))
    // Units add together: 1h plus 30m gives 90 minutes.
    assertEquals(Some(Duration.ofMinutes(90)), parseDuration("1h30m"))
    assertEquals(None, parseDuration("xm"))
  }

  @Test def parsesTimestamp(): Unit = {
    assertEquals(Some(Instant.ofEpochSecond(1700000000L)), parseTimestamp("2023-11-14T22:13:20Z"))
    assertEquals(None, parseTimestamp("yesterday"))
  }
}

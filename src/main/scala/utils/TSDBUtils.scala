/*
 * Turns time-series response text into typed series and JSON, and parses the timestamp, time-range
 * and duration strings that go with queries. The parsing methods catch any exception and return
 * None, except parsePrometheusResponse, which lets malformed text throw. A response string goes
 * through parsePrometheusResponse into PrometheusResponse, and the three implicit encoders turn
 * its MetricData and TimeSeriesPoint values into nested JSON objects. The methods share no state,
 * so they can be called in any order.
 */
package utils

import io.circe.{Encoder, Json}
import io.circe.syntax._
import java.time.{Instant, ZoneOffset, Duration}
import java.time.ZoneId

/**
 * The timestamp stays as the raw text taken from the response, and nothing here parses it.
 */
case class TimeSeriesPoint(timestamp: String, value: Double)
case class MetricData(labels: Map[String, String], points: List[TimeSeriesPoint])
case class PrometheusResponse(metrics: List[MetricData])

object TSDBUtils {

  implicit val timeSeriesPointEncoder: Encoder[TimeSeriesPoint] = new Encoder[TimeSeriesPoint] {
    // A NaN or infinite value becomes JSON null, because JSON has no number for them.
    final def apply(point: TimeSeriesPoint): Json = Json.obj(
      "timestamp" -> Json.fromString(point.timestamp),
      "value" -> Json.fromDoubleOrNull(point.value)
    )
  }

  implicit val metricDataEncoder: Encoder[MetricData] = new Encoder[MetricData] {
    final def apply(metric: MetricData): Json = Json.obj(
      "labels" -> metric.labels.asJson,
      "points" -> metric.points.asJson
    )
  }

  implicit val prometheusResponseEncoder: Encoder[PrometheusResponse] = new Encoder[PrometheusResponse] {
    final def apply(response: PrometheusResponse): Json = Json.obj(
      "metrics" -> response.metrics.asJson
    )
  }

  def parseTimestamp(timestamp: String): Option[Instant] = {
    try {
      // Only ISO-8601 instant text parses, and anything else gives None.
      Some(Instant.parse(timestamp))
    } catch {
      case _: Exception => None
    }
  }

  def parseTimeRange(range: String): Option[(Instant, Instant)] = {
    try {
      // The range must be exactly two epoch-second numbers split by a pipe. One or three parts
      // give None, a non-number throws and gives None, and the start is never checked against the
      // end.
      range.split("\\|") match {
        case Array(startStr, endStr) =>
          val zone = ZoneId.of("Asia/Kolkata")
          val startLdt = java.time.LocalDateTime.ofEpochSecond(
            startStr.toLong, 0, ZoneOffset.ofHoursMinutes(5, 30))
          val endLdt = java.time.LocalDateTime.ofEpochSecond(
            endStr.toLong, 0, ZoneOffset.ofHoursMinutes(5, 30))
          
          // Reading the seconds at +05:30 and then placing the local time back in Asia/Kolkata
          // cancels out wherever that zone is at +05:30, so "0|3600" gives the epoch and one hour
          // after it.
          val startInstant = startLdt.atZone(zone).toInstant
          val endInstant = endLdt.atZone(zone).toInstant
          
          Some((startInstant, endInstant))
        case _ => None
      }
    } catch {
      case _: Exception => None
    }
  }

  def parseDuration(duration: String): Option[Duration] = {
    try {
      val parts = duration.split(Array('h', 'm', 's'))
      // The last character picks the unit of a single number, and "90" falls to the default;
      // several numbers each take their own unit and add up: "1h30m" is 90 minutes.
      val unit = duration.last
      // An empty string already fails on last, so it gives None rather than the default.
      val value = parts(0).toLong

      Some(unit match {
        // Upper-casing builds ISO-8601 text such as PT1H30M for Duration.parse.
        case 'h' | 'm' | 's' if parts.length > 1 => Duration.parse("PT" + duration.toUpperCase)
        case 'h' => Duration.ofHours(value)
        case 'm' => Duration.ofMinutes(value)
        case 's' => Duration.ofSeconds(value)
        case _ => Duration.ofHours(1) // default to 1 hour
      })
    } catch {
      case _: Exception => None
    }
  }

  def parsePrometheusResponse(response: String): PrometheusResponse = {
    // Each match is one series; no match yields an empty metrics list.
    val pattern = """MatrixMetric\(Map\((.*?)\),List\((.*?)\)\)""".r
    
    PrometheusResponse(pattern.findAllMatchIn(response).map { m =>
      val labelsStr = m.group(1)
      val pointsStr = m.group(2)

      val labels = labelsStr.split(", ").map(_.trim).filter(_.nonEmpty).map { label =>
        // An empty Map() gives no labels; a label without " -> " throws, since nothing here catches.
        val parts = label.split(" -> ")
        // The label "__name__" is renamed "name" and double quotes are stripped from values; toMap
        // keeps the last of any duplicate keys.
        parts(0).replaceAll("__name__", "name") -> parts(1).replaceAll("\"", "")
      }.toMap

      // Points split on "),(" and then lose their parentheses, so "(10,1.5),(20,2)" gives two
      // points. An empty List() leaves no second field and throws.
      val points = pointsStr.split("\\),\\s*\\(").map { point =>
        val parts = point.replaceAll("[()]", "").split(",")
        val timestamp = parts(0).trim
        val value = parts(1).trim.toDouble
        TimeSeriesPoint(timestamp, value)
      }.toList

      MetricData(labels, points)
    }.toList)
  }
}

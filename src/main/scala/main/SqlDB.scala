package main

import cats.effect.IO
import doobie._
import doobie.implicits._

/**
 * The one PostgreSQL connection of the repositories. DB_URL, DB_USER and DB_PASSWORD in the
 * environment set it; without them it points at the monitoring database on localhost.
 */
object SqlDB {

  private def setting(name: String, default: String): String = sys.env.getOrElse(name, default)

  val transactor: Transactor[IO] = Transactor.fromDriverManager[IO](
    driver = "org.postgresql.Driver",
    url = setting("DB_URL", "jdbc:postgresql://localhost:5432/monitoring"),
    user = setting("DB_USER", "monitoring"),
    password = setting("DB_PASSWORD", "monitoring"),
    logHandler = None
  )

  /**
   * Runs the query in one transaction; a failure comes back as Left, reported with name on stderr.
   */
  def runQuery[A](query: ConnectionIO[A], name: String): IO[Either[Throwable, A]] =
    query.transact(transactor).attempt.flatTap {
      case Left(error) => IO(System.err.println(s"$name failed: ${error.getMessage}"))
      case Right(_) => IO.unit
    }

  /**
   * As runQuery, with the affected row count dropped.
   */
  def runUpdateQuery(query: ConnectionIO[Int], name: String): IO[Either[Throwable, Unit]] =
    runQuery(query, name).map(_.map(_ => ()))
}

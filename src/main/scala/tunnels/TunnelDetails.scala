/*
 * Immutable record holding a user ID and username, equal when both fields match.
 */
package tunnels

case class TunnelDetails(userId: String, username: String)

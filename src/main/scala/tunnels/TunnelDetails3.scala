/*
 * Immutable record of a tunnel number, username and token, equal when all three fields match.
 */
package tunnels

case class TunnelDetails3(tunnelNo: Int, username: String, tunnelToken: String)

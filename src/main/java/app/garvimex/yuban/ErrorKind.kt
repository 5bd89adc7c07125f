/*
 * Four kinds: missing token and unauthorized are distinct from network and HTTP failures.
 */
package app.garvimex.yuban

/** Failure classes. */
enum class ErrorKind {
  NoToken,

  Unauthorized,

  Network,

  Http,
}

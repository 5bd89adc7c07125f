/*
 * Classifies an endpoint as HTTPS, local HTTP, public HTTP or invalid.
 */
package app.garvimex.transcribe

enum class EndpointKind { Https, LocalHttp, PublicHttp, Invalid }

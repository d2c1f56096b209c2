package yo.comments.google.api.model

/**
 * Reply of the token endpoint; its callers read no field of it.
 */
class TokenResponse

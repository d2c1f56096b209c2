package yo.landcape.ui.mp.comments.server.model

/**
 * Body of the commenter/self call and of the sign-in tasks: the token and the default domain.
 */
class CommenterInfoRequest(commenterToken: String) : BaseRequest(commenterToken)

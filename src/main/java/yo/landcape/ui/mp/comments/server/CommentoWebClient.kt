/*
 * Sends the comment feature's requests to the comment server and turns the replies into model
 * objects. Each public method follows one pattern: fill a request model, serialize it with
 * JsonUtil into a String body, call the matching CommentsApi method with
 * CommentoUrls.landscapeUrl() and that body, and run it synchronously with execute(). It then logs
 * the status code and parses the text body through the model's PARSER. A non-2xx status, a null
 * body or a SerializationException all yield null. IOExceptions from execute() and any other
 * exceptions reach the caller, and since execute() blocks, these calls belong on a background
 * thread.
 */
package yo.landcape.ui.mp.comments.server

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory

import rs.core.json.JsonUtil
import rs.core.locale.LocalizedStrings
import rs.core.net.HttpClientProvider

import yo.core.AppBuild
import yo.core.server.ServerConfig
import yo.landcape.ui.mp.comments.server.model.BlockedCommentersResponse
import yo.landcape.ui.mp.comments.server.model.CommenterIdentityRequest
import yo.landcape.ui.mp.comments.server.model.CommenterInfoRequest
import yo.landcape.ui.mp.comments.server.model.CommenterResponse
import yo.landcape.ui.mp.comments.server.model.CommenterTokenRequest
import yo.landcape.ui.mp.comments.server.model.CommentHexRequest
import yo.landcape.ui.mp.comments.server.model.CommentPostRequest
import yo.landcape.ui.mp.comments.server.model.CommentRequest
import yo.landcape.ui.mp.comments.server.model.CommentStateResponse
import yo.landcape.ui.mp.comments.server.model.CommentTokenRequest
import yo.landcape.ui.mp.comments.server.model.CommentsPage
import yo.landcape.ui.mp.comments.server.model.ApiResponse
import yo.landcape.ui.mp.comments.server.model.MessageResponse
import yo.landcape.ui.mp.comments.server.model.ReplyRequest
import yo.landcape.ui.mp.comments.server.model.RootParentResponse
import yo.landcape.ui.mp.comments.server.model.SimpleResponse
import yo.landcape.ui.mp.comments.util.CommentsLog

/**
 * The only state is the Retrofit service, so one instance can serve repeated calls; the methods
 * are independent and need no particular call order.
 */
class CommentoWebClient {
    /**
     * The Retrofit service is built once per client instance. Its base URL is assembled the same
     * way as the private API base in CommentoUrls, so paths in CommentsApi resolve against the
     * same /api/ root.
     */
    private val api: CommentsApi = Retrofit.Builder()
        .client(HttpClientProvider.getClient())
        .baseUrl(ServerConfig.baseUrl + "commento." + AppBuild.getDomain() + "/api/")
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(Json {
            // This converter tolerates unknown keys and lenient syntax. The methods below take
            // String bodies and parse them through JsonUtil instead.
            ignoreUnknownKeys = true
            isLenient = true
        }.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(CommentsApi::class.java)

    fun blockCommenter(
        token: String,
        commenterHex: String,
        commentHex: String
    ): SimpleResponse? {
        // Sends the token, the commenter to block and the comment hex together in one
        // CommentRequest. The method returns null when the call fails or the reply can't be
        // parsed.
        val request = CommentRequest()
        request.commenterToken = token
        request.commenterHex = commenterHex
        request.commentHex = commentHex
        // The body is already a JSON string, so the scalars converter sends it unchanged.
        val body: String = JsonUtil.toJsonString(request.toJson())
        val response: Response<String?> =
            api.blockCommenter(CommentoUrls.landscapeUrl(), body).execute()
        CommentsLog.logInfo(
            "CommentoWebClient",
            "blockCommenter: response code=" + response.code()
        )
        // Any status outside 200..299 is logged with its error body and reported as null, with no
        // distinction between causes.
        if (!response.isSuccessful) {
            // errorBody() is only populated for unsuccessful responses, and string() reads and
            // closes it, so it can be read only once.
            val error: okhttp3.ResponseBody? =
                response.errorBody()
            if (error != null) {
                CommentsLog.logInfo(
                    "CommentoWebClient",
                    "blockCommenter: error " + error.string()
                )
            }
            return null
        }
        try {
            val responseBody: String? = response.body()
            // A successful reply with no body is treated like a failure and also gives null.
            if (responseBody == null) {
                return null
            }
            // The cast requires the body to be a JSON object. Only SerializationException is
            // caught below, so a ClassCastException from a non-object body propagates to the
            // caller.
            return SimpleResponse.PARSER.parse(
                JsonUtil.parseElement(responseBody) as JsonObject
            )
        } catch (e: SerializationException) {
            CommentsLog.logError("CommentoWebClient", "deleteComment: error parsing response")
            return null
        }
    }

    fun blockedCommenters(token: String): BlockedCommentersResponse? {
        // Only the commenter token is sent, and the reply is parsed with
        // BlockedCommentersResponse.PARSER3.
        val request = CommenterTokenRequest()
        request.commenterToken = token
        val body: String = JsonUtil.toJsonString(request.toJson())
        val response: Response<String?> =
            api.blockedCommenters(CommentoUrls.landscapeUrl(), body).execute()
        CommentsLog.logInfo(
            "CommentoWebClient",
            "blockedCommenters: response code=" + response.code()
        )
        if (!response.isSuccessful) {
            val error: okhttp3.ResponseBody? =
                response.errorBody()
            if (error != null) {
                CommentsLog.logInfo(
                    "CommentoWebClient",
                    "blockedCommenters: error " + error.string()
                )
            }
            return null
        }
        // The try block covers only reading and parsing the body; HTTP errors have already
        // returned null before it.
        try {
            val responseBody: String? = response.body()
            if (responseBody == null) {
                return null
            }
            return BlockedCommentersResponse.PARSER3.parse(
                JsonUtil.parseElement(responseBody) as JsonObject
            )
        } catch (e: SerializationException) {
            CommentsLog.logError("CommentoWebClient", "deleteComment: error parsing response")
            return null
        }
    }

    fun deleteComment(token: String, commentHex: String): MessageResponse? {
        // Deletes by comment hex using the caller's token, and parses a successful reply as a
        // MessageResponse.
        val request = CommentTokenRequest()
        request.commenterToken = token
        request.commentHex = commentHex
        val body: String = JsonUtil.toJsonString(request.toJson())
        val response: Response<String?> =
            api.deleteComment(CommentoUrls.landscapeUrl(), body).execute()
        CommentsLog.logInfo(
            "CommentoWebClient",
            "deleteComment: response code=" + response.code()
        )
        if (!response.isSuccessful) {
            val error: okhttp3.ResponseBody? =
                response.errorBody()
            if (error != null) {
                CommentsLog.logInfo(
                    "CommentoWebClient",
                    "deleteComment: error " + error.string()
                )
            }
            return null
        }
        try {
            val responseBody: String? = response.body()
            if (responseBody == null) {
                return null
            }
            return MessageResponse.PARSER.parse(
                JsonUtil.parseElement(responseBody) as JsonObject
            )
        } catch (e: SerializationException) {
            CommentsLog.logError("CommentoWebClient", "deleteComment: error parsing response")
            return null
        }
    }

    fun postComment(
        token: String,
        path: String,
        comment: String,
        parentCommentHex: String
    ): CommentStateResponse? {
        val request = CommentPostRequest()
        // The comment carries the current locale as a language code. checkNotNull throws
        // IllegalStateException before any request is sent if no locale value is set.
        request.lang = LocalizedStrings.toLanguageCode(
            checkNotNull(LocalizedStrings.getCurrentLocaleValue())
        )
        request.commenterToken = token
        request.path = path
        request.markdown = comment
        // parentCommentHex is sent unchecked as parentHex, so the caller alone chooses the parent.
        request.parentHex = parentCommentHex
        val body: String = JsonUtil.toJsonString(request.toJson())
        val response: Response<String?> =
            api.newComment(CommentoUrls.landscapeUrl(), body).execute()
        CommentsLog.logInfo("CommentoWebClient", "self: response code=" + response.code())
        if (!response.isSuccessful) {
            val error: ResponseBody? =
                response.errorBody()
            if (error != null) {
                CommentsLog.logInfo("CommentoWebClient", "self: error " + error.string())
            }
            return null
        }
        try {
            val responseBody: String? = response.body()
            if (responseBody == null) {
                return null
            }
            return CommentStateResponse.PARSER.parse(
                JsonUtil.parseElement(responseBody) as JsonObject
            )
        } catch (e: SerializationException) {
            CommentsLog.logError("CommentoWebClient", "postComment: error parsing response")
            return null
        }
    }

    fun requestContext(commentHex: String): RootParentResponse? {
        // Only the comment hex is sent, with no commenter token, and the reply is parsed as a
        // RootParentResponse.
        val request = CommentHexRequest()
        request.commentHex = commentHex
        val body: String = JsonUtil.toJsonString(request.toJson())
        val response: Response<String?> =
            api.context(CommentoUrls.landscapeUrl(), body).execute()
        CommentsLog.logInfo(
            "CommentoWebClient",
            "requestContext: response code=" + response.code()
        )
        if (!response.isSuccessful) {
            val error: okhttp3.ResponseBody? =
                response.errorBody()
            if (error != null) {
                CommentsLog.logInfo(
                    "CommentoWebClient",
                    "requestContext: error " + error.string()
                )
            }
            return null
        }
        try {
            val responseBody: String? = response.body()
            if (responseBody == null) {
                return null
            }
            return RootParentResponse.PARSER.parse(
                JsonUtil.parseElement(responseBody) as JsonObject
            )
        } catch (e: SerializationException) {
            CommentsLog.logError(
                "CommentoWebClient",
                "requestContext: error parsing response"
            )
            return null
        }
    }

    fun self(
        token: String
    ): CommenterResponse? {
        // CommenterInfoRequest takes the token through its constructor, unlike the other request
        // models, which are filled by property assignment.
        val body: String = JsonUtil.toJsonString(CommenterInfoRequest(token).toJson())
        val response: Response<String?> =
            api.self(CommentoUrls.landscapeUrl(), body).execute()
        CommentsLog.logInfo("CommentoWebClient", "self: response code=" + response.code())
        // The HTTP-failure branch and the parse-failure branch both return null, so callers cannot
        // tell these cases apart from the result alone.
        if (!response.isSuccessful) {
            val error: ResponseBody? =
                response.errorBody()
            if (error != null) {
                CommentsLog.logInfo("CommentoWebClient", "self: error " + error.string())
            }
            return null
        }
        try {
            val responseBody: String? = response.body()
            if (responseBody == null) {
                return null
            }
            return CommenterResponse.PARSER.parse(
                JsonUtil.parseElement(responseBody) as JsonObject
            )
        } catch (e: SerializationException) {
            CommentsLog.logError("CommentoWebClient", "self: error parsing response")
            return null
        }
    }

    fun subTreeCommentList(
        token: String,
        path: String,
        parentHex: String
    ): CommentsPage? {
        // Sends the token, path and parentHex in a ReplyRequest and parses the reply as a
        // CommentsPage.
        val request = ReplyRequest()
        request.commenterToken = token
        request.path = path
        request.parentHex = parentHex
        val body: String = JsonUtil.toJsonString(request.toJson())
        val response: Response<String?> =
            api.subTreeCommentList(CommentoUrls.landscapeUrl(), body).execute()
        CommentsLog.logInfo(
            "CommentoWebClient",
            "subTreeCommentList: response code=" + response.code()
        )
        if (!response.isSuccessful) {
            val error: okhttp3.ResponseBody? =
                response.errorBody()
            if (error != null) {
                CommentsLog.logInfo(
                    "CommentoWebClient",
                    "subTreeCommentList: error " + error.string()
                )
            }
            return null
        }
        try {
            val responseBody: String? = response.body()
            if (responseBody == null) {
                return null
            }
            return CommentsPage.PARSER.parse(
                JsonUtil.parseElement(responseBody) as JsonObject
            )
        } catch (e: SerializationException) {
            CommentsLog.logError(
                "CommentoWebClient",
                "subTreeCommentList: error parsing response"
            )
            return null
        }
    }

    fun unblockCommenter(token: String, commenterHex: String): ApiResponse? {
        // Unlike blockCommenter, only the token and commenter hex are sent, and the reply is
        // parsed as an ApiResponse.
        val request = CommenterIdentityRequest()
        request.commenterToken = token
        request.commenterHex = commenterHex
        val body: String = JsonUtil.toJsonString(request.toJson())
        val response: Response<String?> =
            api.unblockCommenter(CommentoUrls.landscapeUrl(), body).execute()
        CommentsLog.logInfo(
            "CommentoWebClient",
            "unblockCommenter: response code=" + response.code()
        )
        if (!response.isSuccessful) {
            val error: okhttp3.ResponseBody? =
                response.errorBody()
            if (error != null) {
                CommentsLog.logInfo(
                    "CommentoWebClient",
                    "unblockCommenter: error " + error.string()
                )
            }
            return null
        }
        try {
            val responseBody: String? = response.body()
            if (responseBody == null) {
                return null
            }
            // A parse failure here is logged and returns null, the same result as an HTTP error.
            return ApiResponse.PARSER.parse(
                JsonUtil.parseElement(responseBody) as JsonObject
            )
        } catch (e: SerializationException) {
            CommentsLog.logError("CommentoWebClient", "deleteComment: error parsing response")
            return null
        }
    }
}

package com.sylarel.betaagent

/**
 * [ProfileLookup] backed by the admin meta lookup call. The response is parsed with
 * [ServerProfileLookup.parse]; HTTP 401 maps to [ApiLookup.AuthExpired], other HTTP
 * errors to a server failure and anything else to a network failure.
 */
class AdminMetaLookup(private val client: AdminClient) : ProfileLookup {
    override fun lookup(username: String): ApiLookup {
        return try {
            val json = client.metaLookupSync(username)
            // The call returned normally, so the body is parsed as a status 200 response.
            ServerProfileLookup.parse(200, json.toString())
        } catch (e: AdminHttpException) {
            if (e.status == 401) ApiLookup.AuthExpired else ApiLookup.Failed("server error")
        } catch (e: Exception) {
            ApiLookup.Failed("network")
        }
    }
}

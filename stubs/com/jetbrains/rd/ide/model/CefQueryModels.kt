// Stand-in for the protocol's browser query models (generated style).
package com.jetbrains.rd.ide.model

data class RdCefFrame(val identifier: String, val url: String)

data class RdCefQuery(val queryId: Long, val request: String, val persistent: Boolean, val frame: RdCefFrame)

abstract class RdCefQueryResponse

data class RdCefQuerySuccess(val response: String) : RdCefQueryResponse()

data class RdCefQueryFailure(val errorCode: Int, val errorMessage: String?) : RdCefQueryResponse()

/*
 * Stand-in for the IM API's HTTP endpoints that the IM core reaches through NativeClient's http
 * effects: file upload and download (/files/), favorites (/msgCollect/add|query|delete) and reports
 * (/app/report/add); the call kit's /app/live/call/ is the call stand-in's. Served by
 * StubHttpServer; the signed-in user comes in the `uid` header; JSON replies are {code, msg, data}.
 */
package com.pelronix.stubs.server

import com.pelronix.stubs.server.StubHttpServer.Request
import com.pelronix.stubs.server.StubHttpServer.Response
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

internal object ImApiRoutes {
    private class Stored(val name: String, val mimeType: String, val bytes: ByteArray)
    private val files = ConcurrentHashMap<String, Stored>()
    private val favorites = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private val reports = CopyOnWriteArrayList<JSONObject>()
    private val ids = AtomicLong(System.currentTimeMillis() % 100_000_000 * 100)
    private val registered = AtomicBoolean(false)

    fun register() {
        if (!registered.compareAndSet(false, true)) return
        StubHttpServer.route("/files/", ::file)
        StubHttpServer.route("/msgCollect/") { request -> signedIn(request) { uid -> favorite(request, uid) } }
        StubHttpServer.route("/app/report/") { request -> signedIn(request) { uid -> report(request, uid) } }
    }

    private fun signedIn(request: Request, handler: (String) -> Response): Response =
        request.headers["uid"]?.takeIf(String::isNotBlank)?.let(handler) ?: reply(401, "未登录", null, 401)

    private fun reply(code: Int, msg: String, data: Any?, status: Int = 200) =
        Response(status, JSONObject().put("code", code).put("msg", msg).put("data", data ?: JSONObject.NULL).toString().toByteArray())

    private fun ok(data: Any?) = reply(200, "操作成功", data)

    private fun body(request: Request) = runCatching { JSONObject(String(request.body, Charsets.UTF_8)) }.getOrDefault(JSONObject())

    /** POST /files/upload (multipart, one file part) stores the file; GET /files/<id>/<name>[?expires=ms] serves it. */
    private fun file(request: Request): Response {
        if (request.method == "POST" && request.path == "upload") {
            if (request.headers["uid"].isNullOrBlank()) return reply(401, "未登录", null, 401)
            val part = multipart(request) ?: return reply(400, "缺少文件", null, 400)
            val id = ids.incrementAndGet().toString()
            files[id] = part
            val path = "files/$id/" + URLEncoder.encode(part.name, "UTF-8").replace("+", "%20")
            return ok(JSONObject().put("attachmentId", id).put("path", path).put("url", StubHttpServer.baseUrl + path)
                .put("fileName", part.name).put("size", part.bytes.size).put("mimeType", part.mimeType))
        }
        val stored = files[request.path.substringBefore('/')] ?: return reply(404, "文件不存在", null, 404)
        if ((request.query["expires"]?.toLongOrNull() ?: Long.MAX_VALUE) < System.currentTimeMillis()) return reply(403, "链接已过期", null, 403)
        return Response(200, stored.bytes, stored.mimeType)
    }

    private fun multipart(request: Request): Stored? {
        val boundary = request.headers["content-type"]?.substringAfter("boundary=", "")?.trim('"')?.takeIf(String::isNotEmpty) ?: return null
        val body = request.body
        val start = find(body, "--$boundary\r\n".toByteArray(), 0).takeIf { it >= 0 } ?: return null
        val headerEnd = find(body, "\r\n\r\n".toByteArray(), start).takeIf { it >= 0 } ?: return null
        val end = find(body, "\r\n--$boundary".toByteArray(), headerEnd + 4).takeIf { it >= 0 } ?: return null
        val headers = String(body, start, headerEnd - start, Charsets.UTF_8)
        val name = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return null
        val mimeType = Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(headers)?.groupValues?.get(1)?.trim() ?: "application/octet-stream"
        return Stored(name, mimeType, body.copyOfRange(headerEnd + 4, end))
    }

    private fun find(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    /**
     * Favorites of the signed-in user: add keeps the body as sent (one item per fingerprint) with an
     * id and createTime; query pages them newest first (pageNum, pageSize) as {rows, total}; delete
     * takes id, ids or fingerprint.
     */
    private fun favorite(request: Request, uid: String): Response {
        val items = favorites.getOrPut(uid) { CopyOnWriteArrayList() }
        return when (request.path) {
            "add" -> {
                val item = body(request).put("id", ids.incrementAndGet().toString()).put("createTime", System.currentTimeMillis())
                item.optString("fingerprint").takeIf(String::isNotEmpty)?.let { print -> items.removeAll { it.optString("fingerprint") == print } }
                items += item
                ok(item)
            }
            "query" -> {
                val page = request.query["pageNum"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
                val size = request.query["pageSize"]?.toIntOrNull()?.coerceAtLeast(1) ?: 20
                ok(JSONObject().put("rows", JSONArray(items.reversed().drop((page - 1) * size).take(size))).put("total", items.size))
            }
            "delete" -> {
                val given = body(request)
                val keys = (given.optJSONArray("ids")?.let { array -> List(array.length()) { array.optString(it) } } ?: emptyList()) + given.optString("id")
                val before = items.size
                items.removeAll { it.optString("id") in keys || (given.has("fingerprint") && it.optString("fingerprint") == given.optString("fingerprint")) }
                ok(JSONObject().put("removed", before - items.size))
            }
            else -> reply(404, "not found", null, 404)
        }
    }

    private fun report(request: Request, uid: String): Response {
        if (request.path != "add") return reply(404, "not found", null, 404)
        val report = body(request).put("id", ids.incrementAndGet().toString()).put("userId", uid).put("createTime", System.currentTimeMillis())
        reports += report
        return ok(JSONObject().put("id", report.getString("id")))
    }
}

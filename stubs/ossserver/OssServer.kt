// Stand-in for the OSS server, on 127.0.0.1: the folder's subfolders are the buckets.
package ossserver

import com.alibaba.sdk.android.oss.common.utils.BinaryUtil
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class OssServer(private val folder: File) {
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  val endpoint get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/") { exchange ->
      val path = exchange.requestURI.path.removePrefix("/")
      val bucket = File(folder, path.substringBefore('/'))
      // Stores any PUT into an existing bucket folder without checking the request's Authorization
      // signature, which OSS does check.
      if (exchange.requestMethod == "PUT" && bucket.isDirectory) {
        val body = exchange.requestBody.readBytes()
        File(bucket, path.substringAfter('/')).apply { parentFile.mkdirs() }.writeBytes(body)
        exchange.responseHeaders.add("ETag", "\"${BinaryUtil.calculateMd5Str(body)}\"")
        exchange.sendResponseHeaders(200, -1)
      } else {
        exchange.sendResponseHeaders(404, -1)
      }
      exchange.close()
    }
    server.start()
  }

  fun stop() = server.stop(0)
}

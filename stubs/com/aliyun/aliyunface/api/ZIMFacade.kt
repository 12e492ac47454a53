// Stand-in for Aliyun's face verification SDK: only what ZIMFacadePlugin calls.
package com.aliyun.aliyunface.api

import android.content.Context
import android.os.Build
import org.json.JSONObject

class ZIMResponse(val code: Int)

fun interface ZIMCallback {
  fun response(response: ZIMResponse?): Boolean
}

class ZIMFacade(private val context: Context?) {
  // 1000 passed, 1001 error; no response without a context.
  fun verify(certifyId: String, useMsgBox: Boolean, callback: ZIMCallback) {
    val code = if (installed && certifyId.isNotBlank()) 1000 else 1001
    callback.response(context?.let { ZIMResponse(code) })
  }

  companion object {
    private var installed = false

    fun install(context: Context) {
      installed = true
    }

    // What the server side would receive.
    fun getMetaInfos(context: Context): String = JSONObject()
      .put("packageName", context.packageName)
      .put("model", Build.MODEL)
      .put("osVersion", Build.VERSION.RELEASE)
      .toString()
  }
}

object ZIMFacadeBuilder {
  fun create(context: Context?) = ZIMFacade(context)
}

/*
 * Bridges a Flutter method channel to a face-verification SDK and to an OSS object upload. Engine
 * attachment stores the binding and registers this object as the channel's handler, while the
 * activity callbacks keep track of the current activity. onMethodCall picks a branch by method
 * name: install and getMetaInfos use the application context, start runs a verification and
 * returns its code, and uploadImage uploads a file on a new thread. The engine binding must be
 * attached before install, getMetaInfos or uploadImage, since each reads it with !!.
 */
package com.lorvavan.randian.plugin

import android.app.Activity

import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.aliyun.aliyunface.api.ZIMFacade
import com.aliyun.aliyunface.api.ZIMFacadeBuilder
import com.aliyun.aliyunface.api.ZIMResponse

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

class ZIMFacadePlugin: MethodCallHandler, ActivityAware, FlutterPlugin {
  private var activity: Activity? = null
  private var methodChannel: MethodChannel? = null
  /**
   * Set in onAttachedToEngine and not cleared in onDetachedFromEngine, so it keeps its last value
   * after detach.
   */
  private var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null

  fun registerWith(registrar: PluginRegistry.Registrar) {
  }

  /**
   * Every branch answers through result, and an unknown method name gets 1, the same value install
   * returns.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "install") {
      ZIMFacade.install(flutterPluginBinding!!.applicationContext)
      result.success(1)
    } else if (call.method == "getMetaInfos") {
      result.success(ZIMFacade.getMetaInfos(flutterPluginBinding!!.applicationContext))
    } else if (call.method == "start") {
      val zimFacade = ZIMFacadeBuilder.create(activity)

      // The activity is null while none is attached. A null response is reported as -1.
      zimFacade.verify(call.arguments.toString(), true) { zimResponse: ZIMResponse? ->
        if (zimResponse != null) {
          result.success(zimResponse.code)
        } else {
          result.success(-1)
        }
        true
      }
    } else if (call.method == "uploadImage") {

      // Each argument is force-unwrapped, so a missing key throws inside onMethodCall before any
      // upload begins.
      val accessKeyId: String = call.argument<String>("accessKeyId")!!
      val accessKeySecret: String = call.argument<String>("accessKeySecret")!!
      val stsToken: String = call.argument<String>("stsToken")!!
      val bucket: String = call.argument<String>("bucket")!!
      val uploadFilePath: String = call.argument<String>("uploadFilePath")!!
      val serverPath: String = call.argument<String>("serverPath")!!

      uploadImage(
        accessKeyId,
        accessKeySecret,
        stsToken,
        bucket,
        uploadFilePath,
        serverPath,
        result
      )

    } else {
      result.success(1)
    }
  }
  private fun uploadImage(
    accessKeyId: String,
    accessKeySecret: String,
    stsToken: String,
    bucket: String,
    uploadFilePath: String,
    serverPath: String,
    result: Result
  ) {
    val stsCredentialProvider: OSSCredentialProvider =
      OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, stsToken)

    val conf = ClientConfiguration()
    conf.connectionTimeout = 15 * 1000 // 设置全局网络连接超时时间
    conf.socketTimeout = 15 * 1000 // 设置全局socket超时时间
    conf.maxConcurrentRequest = 1 // 设置最大并发请求数
    conf.maxErrorRetry = 2 // 设置失败请求重试次数

    // 上传后的文件名取本地路径的MD5
    val md5File = BinaryUtil.calculateMd5Str(uploadFilePath) + ".jpg"


    // A new client is built on each upload; its endpoint comes from the oss.endpoint system
    // property, or the built-in default when that property is unset.
    val oss: OSS = OSSClient(
      flutterPluginBinding!!.applicationContext,
      System.getProperty("oss.endpoint", "https://oss.app.example"),
      stsCredentialProvider,
      conf
    )
    // serverPath is prefixed as given, so it needs its own trailing separator: "avatars/" plus
    // "<md5>.jpg" gives the key "avatars/<md5>.jpg".
    val requestPath = "$serverPath$md5File"

    // 构造上传请求
    val put = PutObjectRequest(
      bucket,
      requestPath,
      uploadFilePath
    )

    put.metadata = ObjectMetadata()
    // putObject blocks until the upload ends or fails, so it runs on its own thread, and result is
    // answered from that thread.
    Thread {
      try {
        val putResult = oss.putObject(put)
        // Success returns only the generated file name without serverPath; any non-200 status or
        // any caught client or service exception yields 0.
        if (putResult.statusCode == 200) {
          result.success(md5File)
        } else {
          result.success(0)
        }
      } catch (clientException: ClientException) {
        // 请求异常
        clientException.printStackTrace()
        result.success(0)
      } catch (serviceException: ServiceException) {
        // 服务异常
        serviceException.printStackTrace()
        result.success(0)
      }
    }.start()
  }
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    flutterPluginBinding = binding

    methodChannel = MethodChannel(binding.binaryMessenger, "com.rd.ali.rpverify")
    methodChannel?.setMethodCallHandler(this)
  }
  /**
   * Only the channel handler is removed here; activity and flutterPluginBinding are left
   * unchanged.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel?.setMethodCallHandler(null)
    methodChannel = null
  }
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  /**
   * The activity stays null until onReattachedToActivityForConfigChanges supplies the new one.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
  }
  override fun onDetachedFromActivity() {
    activity = null
  }
}

/*
 * Runs ZIMFacadePlugin the way the Flutter engine would and prints each answer. On construction,
 * Host attaches the plug-in to a fresh messenger. It then passes each call straight to the handler
 * stored under "com.rd.ali.rpverify", and every answer collects in the shared answers queue.
 * Example starts a local OSS server and publishes its address as the oss.endpoint system property.
 * It then attaches an activity and calls install, getMetaInfos, start, uploadImage and version in
 * that order.
 */
package com.lorvavan.randian.plugin

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ossserver.OssServer

// The Flutter engine's part: attaches the plug-in and sends the Dart side's calls.
class Host {
  val messenger = BinaryMessenger()
  val plugin = ZIMFacadePlugin()
  val answers = LinkedBlockingQueue<Any?>()
  val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)

  init {
    plugin.onAttachedToEngine(binding)
  }

  fun attachActivity() =
    plugin.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).get()))

  // null while the answer is pending
  fun send(method: String, arguments: Any? = null): Any? {
    // getValue throws if no handler is stored under that name, as after onDetachedFromEngine.
    // answers::put serves as the Result, so every answer is queued.
    messenger.handlers.getValue("com.rd.ali.rpverify").onMethodCall(MethodCall(method, arguments), answers::put)
    // poll does not wait, so an answer given later from another thread stays in the queue.
    return answers.poll()
  }

  // Serves folder, with the bucket "photos", as the OSS server.
  fun serve(folder: File) = OssServer(folder).also {
    File(folder, "photos").mkdir()
    System.setProperty("oss.endpoint", it.endpoint)
  }

  fun photo(folder: File) = File(folder, "photo.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -39)) }

  fun upload(photo: File, bucket: String) = send("uploadImage", mapOf(
    "accessKeyId" to "id", "accessKeySecret" to "secret", "stsToken" to "token",
    "bucket" to bucket, "uploadFilePath" to photo.path, "serverPath" to "img/"))
}

// Starts the plug-in: mvn -q test -Dtest=Example
@RunWith(RobolectricTestRunner::class)
class Example {
  @get:Rule val folder = TemporaryFolder()

  @Test fun run() {
    val host = Host()
    val server = host.serve(folder.root)
    val photo = host.photo(folder.root)
    // This must come before start, since without an attached activity start answers -1.
    host.attachActivity()
    println("install: " + host.send("install"))
    println("getMetaInfos: " + host.send("getMetaInfos"))
    println("start: " + host.send("start", "certify-1"))
    host.upload(photo, "photos")
    // take blocks until the upload's answer, given off the calling thread, is queued.
    println("uploadImage: " + host.answers.take())
    println("version: " + host.send("version"))
    server.stop()
  }
}

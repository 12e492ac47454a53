/*
 * Checks ZIMFacadePlugin through Host. It answers on its channel until detached from the engine.
 * start answers -1 unless an activity is attached. uploadImage stores the photo under its MD5 in
 * the bucket's img folder and answers 0 when the bucket is missing.
 */
package com.lorvavan.randian.plugin

import com.alibaba.sdk.android.oss.common.utils.BinaryUtil
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZIMFacadePluginTest {
  @get:Rule val folder = TemporaryFolder()

  @Test fun answersOnItsChannelUntilDetached() {
    val host = Host()
    assertEquals(1, host.send("version"))
    host.plugin.onDetachedFromEngine(host.binding)
    assertTrue(host.messenger.handlers.isEmpty())
  }

  @Test fun installsAndVerifiesOnceAnActivityIsAttached() {
    val host = Host()
    assertEquals(1, host.send("install"))
    // getMetaInfos works without an activity, and its string carries the app's package name.
    assertTrue((host.send("getMetaInfos") as String).contains(host.binding.applicationContext.packageName))
    assertEquals(-1, host.send("start", "certify-1"))
    host.attachActivity()
    // 1000 means verified. It relies on the install above, because the facade keeps its installed
    // flag in shared state.
    assertEquals(1000, host.send("start", "certify-1"))
    host.plugin.onDetachedFromActivity()
    assertEquals(-1, host.send("start", "certify-1"))
  }

  @Test fun uploadsThePhotoUnderItsMd5() {
    val host = Host()
    val server = host.serve(folder.root)
    val photo = host.photo(folder.root)
    val name = BinaryUtil.calculateMd5Str(photo.readBytes()) + ".jpg"
    assertNull(host.upload(photo, "photos")) // not answered on the main thread
    assertEquals(name, host.answers.take())
    assertArrayEquals(photo.readBytes(), File(folder.root, "photos/img/$name").readBytes())
    // No "missing" folder exists, so the server answers 404 and the plug-in answers 0.
    host.upload(photo, "missing")
    assertEquals(0, host.answers.take())
    server.stop()
  }
}

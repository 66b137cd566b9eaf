/*
 * Drives chooseAndroidDirectoryByJs and exportAttachmentToAndroidDirectoryByJs against a
 * folder-backed DocumentsProvider, answering the picker through the host's activity results.
 * Choosing must resolve with the tree and persist read and write access. Export must write the
 * bytes into a new document with the given or default mime type. Other request codes, a cancel or
 * a missing host must not resolve the choice.
 */
package uts.sdk.modules.contentFileExporter

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import io.dcloud.uts.HostActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import phone.FolderDocumentsProvider

@RunWith(RobolectricTestRunner::class)
class ContentFileExporterTest {
	@get:Rule
	val folder = TemporaryFolder()
	private val app = RuntimeEnvironment.getApplication()
	private val storage by lazy { FolderDocumentsProvider.register(folder.newFolder("Download")) }
	private val host by lazy { buildActivity(HostActivity::class.java).setup().get() }
	private val picked get() = Intent().setData(storage.tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

	/**
	 * host.let forces the lazy host to be built first, since the plug-in reads the activity from
	 * UTSAndroid. The Deferred comes back while the picker is still open.
	 */
	private fun choose() = host.let { runBlocking { chooseAndroidDirectoryByJs() } }

	/**
	 * Takes the next started-for-result intent off Robolectric's queue and answers it, so it
	 * answers the picker unless another request was started after it.
	 */
	private fun answer(resultCode: Int, data: Intent?) = shadowOf(host).receiveResult(shadowOf(host).nextStartedActivityForResult.intent, resultCode, data)

	private fun export(mimeType: String): Uri {
		val source = folder.newFile().apply { writeText("invoice 42") }
		return Uri.parse(host.let { exportAttachmentToAndroidDirectoryByJs(source.path, storage.tree.toString(), "invoice.pdf", mimeType) })
	}

	@Test
	fun choosingResolvesWithTheTreeAndKeepsItsPermission() {
		val chosen = choose()
		answer(RESULT_OK, picked)
		assertEquals(storage.tree.toString(), runBlocking { chosen.await() })
		val kept = app.contentResolver.persistedUriPermissions.single()
		assertEquals(storage.tree, kept.uri)
		assertTrue(kept.isReadPermission && kept.isWritePermission)
	}

	@Test
	fun exportWritesTheBytesIntoANewDocument() {
		val document = export("application/pdf")
		assertEquals("invoice 42", folder.root.resolve("Download/invoice.pdf").readText())
		assertEquals("invoice 42", app.contentResolver.openInputStream(document)!!.reader().readText())
		// The provider's document id is the parent id, root, joined by a slash to the display
		// name.
		assertEquals("application/pdf", storage.mimeTypes["root/invoice.pdf"])
	}

	@Test
	fun anEmptyMimeTypeIsWrittenAsOctetStream() {
		export("")
		assertEquals("application/octet-stream", storage.mimeTypes["root/invoice.pdf"])
	}

	@Test
	fun choosingIgnoresOtherResultsAndRejectsOnCancelOrWithoutAHost() {
		val chosen = choose()
		val picker = shadowOf(host).nextStartedActivityForResult.intent
		// The picker is already off the queue, so answer below replies to this request code 7,
		// which the choice must ignore.
		host.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT), 7)
		answer(RESULT_OK, picked)
		assertFalse(chosen.isCompleted)
		shadowOf(host).receiveResult(picker, RESULT_CANCELED, null)
		assertEquals("用户取消选择下载目录", runCatching { runBlocking { chosen.await() } }.exceptionOrNull()?.message)
		// A second host set up and then destroyed leaves UTSAndroid with no activity, so the next
		// choice rejects at once.
		buildActivity(HostActivity::class.java).setup().destroy()
		val noHost = runBlocking { chooseAndroidDirectoryByJs() }
		assertEquals("无法打开系统目录选择器", runCatching { runBlocking { noHost.await() } }.exceptionOrNull()?.message)
	}
}

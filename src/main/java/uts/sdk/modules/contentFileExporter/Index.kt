/*
 * Lets the user pick a folder through the system document-tree picker, then copies a local file
 * into that folder as a new document. The picker returns a promise that settles from an
 * activity-result listener, which is removed once a result with the matching request code arrives.
 * Its resolved tree URI string is the directory argument the export expects. The export runs
 * synchronously, creates the target document first and deletes it if opening or copying fails.
 */
package uts.sdk.modules.contentFileExporter

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.console
import io.dcloud.uts.toDeferred
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import kotlinx.coroutines.Deferred

/**
 * Tags the picker launch so the shared activity-result listener ignores results meant for other
 * requests.
 */
private const val ANDROID_DOWNLOAD_DIRECTORY_REQUEST_CODE = 46071

val chooseAndroidDirectory = fun(): UTSPromise<String> {
	return UTSPromise<String>(fun(resolve, reject){
		val activity = UTSAndroid.getUniActivity()
		if (activity == null) {
			reject(UTSError("无法打开系统目录选择器"))
			return
		}

		// The listener is registered before the picker starts, so the result is not missed.
		UTSAndroid.onAppActivityResult(fun(requestCode, resultCode, data){
			if (requestCode != ANDROID_DOWNLOAD_DIRECTORY_REQUEST_CODE) {
				return
			}

			// Unregistered right after the matching result, so no later result reaches this
			// already-settled promise.
			UTSAndroid.offAppActivityResult()
			if (resultCode != Activity.RESULT_OK || data == null) {
				reject(UTSError("用户取消选择下载目录"))
				return
			}

			val directoryUri = data.getData()
			if (directoryUri == null) {
				reject(UTSError("未获取到下载目录"))
				return
			}

			// 尝试持久化所选目录的读写授权，失败时只记录警告。
			val appContext = UTSAndroid.getAppContext()
			if (appContext != null) {
				// Keeps only the read and write bits the picker actually granted; if neither is
				// set, nothing is persisted but the URI still resolves.
				val takeFlags = data.getFlags() and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
				if (takeFlags != 0) {
					try {
						appContext.getContentResolver().takePersistableUriPermission(directoryUri, takeFlags)
					} catch (error: Throwable) {
						console.warn("[ContentDownload] 持久化下载目录授权失败:", error)
					}
				}
			}

			resolve(directoryUri.toString())
		})

		try {
			val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
			intent.addFlags(
				Intent.FLAG_GRANT_READ_URI_PERMISSION or
				Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
				Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
				Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
			)
			activity.startActivityForResult(intent, ANDROID_DOWNLOAD_DIRECTORY_REQUEST_CODE)
		} catch (error: Throwable) {
			// Removes the listener when the picker cannot start, so no stale handler stays
			// registered.
			UTSAndroid.offAppActivityResult()
			reject(error)
		}
	})
}

val exportAttachmentToAndroidDirectory = fun(sourceFilePath: String, directoryUri: String, fileName: String, mimeType: String): String {
	val appContext = UTSAndroid.getAppContext() ?: throw UTSError("无法获取 Android 应用上下文")
	val contentResolver = appContext.getContentResolver()
	val parsedDirectoryUri = Uri.parse(directoryUri)
	// Turns the tree URI into the document URI of the tree's root, the parent that createDocument
	// needs.
	val documentUri = DocumentsContract.buildDocumentUriUsingTree(parsedDirectoryUri, DocumentsContract.getTreeDocumentId(parsedDirectoryUri))
	val createdFileUri = DocumentsContract.createDocument(contentResolver, documentUri, if (mimeType.length > 0) mimeType else "application/octet-stream", fileName) ?: throw UTSError("无法在所选目录创建文件")
	val input = try { FileInputStream(File(sourceFilePath)) } catch (error: Throwable) { DocumentsContract.deleteDocument(contentResolver, createdFileUri); throw error }
	val output = try { contentResolver.openOutputStream(createdFileUri) } catch (error: Throwable) { input.close(); DocumentsContract.deleteDocument(contentResolver, createdFileUri); throw error }
	if (output == null) {
		input.close()
		DocumentsContract.deleteDocument(contentResolver, createdFileUri)
		throw UTSError("无法写入所选下载目录")
	}

	try {
		// 复制到用户选择的下载目录，源文件保留；复制失败时删除已创建的文件。
		val buffer = ByteArray(1024 * 1024)
		var length = input.read(buffer)
		// read returns -1 at end of stream, which ends the loop; with the 1 MiB buffer a 3 MiB
		// file takes three writes.
		while (length > 0) {
			output.write(buffer, 0, length)
			length = input.read(buffer)
		}
		output.flush()
	} catch (error: Throwable) {
		DocumentsContract.deleteDocument(contentResolver, createdFileUri)
		throw error
	} finally {
		input.close()
		output.close()
	}

	return createdFileUri.toString()
}

/**
 * Adapts the promise to a coroutine Deferred for callers from script code.
 */
suspend fun chooseAndroidDirectoryByJs(): Deferred<String> {
	return chooseAndroidDirectory().toDeferred()
}

fun exportAttachmentToAndroidDirectoryByJs(sourceFilePath: String, directoryUriString: String, fileName: String, mimeType: String): String {
	return exportAttachmentToAndroidDirectory(sourceFilePath, directoryUriString, fileName, mimeType)
}

// Stand-in for the phone's document storage, under Robolectric (test scope): a DocumentsProvider
// over one folder, whose root is the tree that the system folder picker hands back.
package phone

import android.Manifest.permission.MANAGE_DOCUMENTS
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import java.io.File
import org.robolectric.Robolectric

class FolderDocumentsProvider : DocumentsProvider() {
	lateinit var folder: File
	/** The mime type that each created document was given, by document id. */
	val mimeTypes = mutableMapOf<String, String>()
	val tree get() = DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT)

	private fun fileOf(documentId: String) = File(folder, documentId.removePrefix(ROOT))

	override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
		val documentId = "$parentDocumentId/$displayName"
		fileOf(documentId).createNewFile()
		mimeTypes[documentId] = mimeType
		return documentId
	}

	override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
		ParcelFileDescriptor.open(fileOf(documentId), ParcelFileDescriptor.parseMode(mode))

	override fun deleteDocument(documentId: String) {
		fileOf(documentId).delete()
	}

	override fun isChildDocument(parentDocumentId: String, documentId: String) = documentId.startsWith("$parentDocumentId/")

	override fun onCreate() = true
	override fun queryRoots(projection: Array<String>?) = MatrixCursor(projection ?: arrayOf())
	override fun queryDocument(documentId: String, projection: Array<String>?) = MatrixCursor(projection ?: arrayOf())
	override fun queryChildDocuments(parentId: String, projection: Array<String>?, sortOrder: String?) = MatrixCursor(projection ?: arrayOf())

	companion object {
		const val AUTHORITY = "com.galnomex.app.documents"
		const val ROOT = "root"

		/** Registers the provider over the given folder, as the system would have it. */
		fun register(folder: File): FolderDocumentsProvider {
			val info = ProviderInfo().apply { authority = AUTHORITY; exported = true; grantUriPermissions = true }
			info.readPermission = MANAGE_DOCUMENTS
			info.writePermission = MANAGE_DOCUMENTS
			return Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(info).get().also { it.folder = folder }
		}
	}
}

/*
 * Copies an input stream into a file and uses that copy to extract app assets, either into a
 * folder under external storage named by a contract id or into the cache directory under the
 * asset's own path. The copy routine takes ownership of the stream it is given and closes it, so
 * the extracting functions never close theirs.
 */
package com.rajat.pdfviewer.j

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal object a {
    @Throws(IOException::class)
    fun a(stream: InputStream?, file: File?) {
        var output: OutputStream? = null
        try {
            output = FileOutputStream(file)
            val buffer = ByteArray(1024)
            var bytesRead: Int
            // Reads 1024-byte chunks until read returns -1; a null stream throws here, after the
            // output file has already been created.
            while (stream!!.read(buffer).also { bytesRead = it } != -1) {
                output.write(buffer, 0, bytesRead)
            }
        } finally {
            // The input stream is closed before the output stream.
            try {
                stream?.close()
            } finally {
                output?.close()
            }
        }
    }

    @Throws(IOException::class)
    fun b(
        context: Context,
        assetName: String,
        filePath: String,
        contractId: String?,
    ) {
        val contractFolder = "${Environment.getExternalStorageDirectory()}/$filePath"
        var folder = File(contractFolder)
        if (!folder.exists()) {
            folder.mkdirs()
        }

        // A null contractId yields a file named null.pdf.
        val externalFile = File(contractFolder, "/${contractId}.pdf")
        var assetStream = context.assets.open(assetName)
        a(assetStream, externalFile)
    }

    @Throws(IOException::class)
    fun c(
        context: Context,
        assetName: String,
    ): File {
        var cacheFile = File(context.cacheDir, assetName)
        if (assetName.contains("/")) {
            cacheFile.getParentFile()?.mkdirs()
        }
        val inputStream = context.assets.open(assetName)
        a(inputStream, cacheFile)

        return cacheFile
    }
}

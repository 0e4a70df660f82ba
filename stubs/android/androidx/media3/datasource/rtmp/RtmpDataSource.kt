// Stand-in for androidx.media3:media3-datasource-rtmp (not served): the RTMP DataSource and its
// Factory that PlayerFactory uses, handing the work to io.antmedia:rtmp-client's RtmpClient.
package androidx.media3.datasource.rtmp

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import io.antmedia.rtmp_client.RtmpClient
import java.io.IOException

/** Reads an rtmp:// stream through RtmpClient (librtmp over JNI). */
@UnstableApi
class RtmpDataSource : BaseDataSource(/* isNetwork= */ true) {
    private var client: RtmpClient? = null
    private var uri: Uri? = null

    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        // RtmpClient loads its native library when first used: where it can't, fail as an I/O error.
        val c = try {
            RtmpClient()
        } catch (e: LinkageError) {
            throw IOException("RTMP client unavailable", e)
        }
        client = c
        c.open(dataSpec.uri.toString(), false)
        uri = dataSpec.uri
        transferStarted(dataSpec)
        return C.LENGTH_UNSET.toLong()
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        val c = client ?: throw IOException("RtmpDataSource not opened")
        val n = c.read(buffer, offset, length)
        if (n == RtmpClient.RTMP_READ_DONE) return C.RESULT_END_OF_INPUT
        bytesTransferred(n)
        return n
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        if (uri != null) {
            uri = null
            transferEnded()
        }
        client?.close()
        client = null
    }

    /** Creates RtmpDataSource instances. */
    class Factory : DataSource.Factory {
        override fun createDataSource(): RtmpDataSource = RtmpDataSource()
    }
}

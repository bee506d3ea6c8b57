/*
 * Shows the user's storage use by sending four independent asynchronous requests. Three fetch byte
 * totals for the document, image and record types, and one fetches the overall total, which is
 * compared against a fixed quota. Each callback writes into its own views when its response
 * arrives, so the requests can finish in any order. A missing body or a failed call leaves the
 * views unchanged, and failures are only logged.
 */
package com.gallerio.android.activities

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.custom.font.RobotoBold
import com.custom.font.RobotoMedium
import com.gallerio.android.R
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StorageActivity : BaseActivity() {

    /**
     * This is 5 × 1024³ bytes, the quota that the percentage and the remaining space are both
     * measured against.
     */
    private var SIZE_5_GIGABYTE = 5368709120L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storage)

        getSizeFilesType("DOCUMENT", findViewById<RobotoMedium>(R.id.txtSizeDocuments))
        getSizeFilesType("IMAGE", findViewById<RobotoMedium>(R.id.txtSizeImages))
        getSizeFilesType("RECORD", findViewById<RobotoMedium>(R.id.txtSizeRecords))
        getSizeFiles()
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            finish()
        }
    }


    /**
     * Requests the byte total for one file type, passing the type string through unchanged, and
     * writes its readable size into the given view.
     */
    private fun getSizeFilesType(type: String, textView: TextView) {
        val s = HttpClient.instance(this).create(Services::class.java)!!.sizeFilesType(type)
        s.enqueue(object : Callback<HttpResponse<Long>> {
                    override fun onResponse(call: Call<HttpResponse<Long>>?,
                                            response: Response<HttpResponse<Long>>?) {
                        // A null response or body returns early, so the view keeps its layout
                        // text.
                        val bodyResponse = response?.body() ?: return
                        val sizeInByte = bodyResponse.`object`!!
                        textView.text = Utils.humanReadableByteCount(sizeInByte)
                    }

                    override fun onFailure(call: Call<HttpResponse<Long>>?, t: Throwable?) {
                        Log.i("BL", "failure", t)
                    }
                })
    }


    private fun getSizeFiles() {
        val s = HttpClient.instance(this).create(Services::class.java)!!.sizeFiles()
        s.enqueue(object : Callback<HttpResponse<Long>> {
            override fun onResponse(call: Call<HttpResponse<Long>>?,
                                    response: Response<HttpResponse<Long>>?) {
                val bodyResponse = response?.body() ?: return
                val sizeInByte = bodyResponse.`object`!!
                // Negative once the usage passes the quota.
                val storageAvailable = SIZE_5_GIGABYTE - sizeInByte
                // Converting to Float before multiplying keeps the fraction. For example,
                // 1073741824 bytes used gives 1073741824 × 100 / 5368709120 = 20.0.
                val progress = sizeInByte.toFloat() * 100 / SIZE_5_GIGABYTE
                val progressBar = findViewById<View>(R.id.progressBarStorage) as ProgressBar
                // toInt truncates, so 37.9 sets the bar to 37 while the label shows 37.9%.
                progressBar.progress = progress.toInt()

                // String.format uses the default locale, so the decimal separator may be a comma.
                findViewById<RobotoBold>(R.id.txtPercentStorage).text =
                        String.format("%.1f", progress) + "%"

                findViewById<RobotoMedium>(R.id.txtStorage).text =
                        Utils.humanReadableByteCount(sizeInByte)

                findViewById<RobotoBold>(R.id.txtStorageAvailable).text =
                        Utils.humanReadableByteCount(storageAvailable)
            }

            override fun onFailure(call: Call<HttpResponse<Long>>?, t: Throwable?) {
                Log.i("BL", "failure", t)
            }
        })
    }
}

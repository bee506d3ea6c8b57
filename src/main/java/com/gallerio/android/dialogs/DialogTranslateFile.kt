/*
 * Fetches the detected text of a file and shows it translated into the device language.
 * onCreateView restores the file from the arguments when needed, then asks the server for text
 * detection on the file's id; on success it sends the returned full text annotation to the
 * translation call, whose result fills txtTranslate. The two requests are chained, so translation
 * starts only after detection answers with an explicit false error flag. Parse and translation
 * failures show the error_translate string, while a failed detection request is only logged.
 */
package com.gallerio.android.dialogs

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.gallerio.android.R
import com.gallerio.android.models.File
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import kotlinx.android.synthetic.main.dialog_translate_file.view.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.HashMap
import java.util.Locale

class DialogTranslateFile : BottomSheetDialogFragment() {

    /**
     * Inflated root; both nested callbacks write into it when their replies arrive.
     */
    var v: View? = null
    /**
     * This must be set through setFile before the dialog is shown. setFile also keeps it in the
     * arguments, from which a dialog that the system re-creates takes it back.
     */
    private lateinit var file: File

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.dialog_translate_file, container, false)
        // On a system re-creation the field is no longer set, so it is rebuilt from the JSON that
        // setFile stored under the "file" key.
        if (!::file.isInitialized) file = Gson().fromJson(requireArguments().getString("file"), File::class.java)

        HttpClient.instance(activity!!).create(Services::class.java).textDetection(file!!._id).enqueue(object : Callback<HttpResponse<File>> {
            override fun onResponse(call: Call<HttpResponse<File>>?, response: Response<HttpResponse<File>>?) {
                try {
                    val responseUpdate = response?.body() as HttpResponse<File>
                    if (responseUpdate.error == false)
                    {
                        // This shadows the outer file: it is the server's copy, which carries the
                        // detected text.
                        val file = responseUpdate.`object` as File
                        val data = HashMap<String, String>()
                        // A null annotation throws here and falls into the outer catch, which
                        // shows the error text.
                        data["text"] = file.fullTextAnnotation!!
                        var language = Locale.getDefault().language
                        // The language code is uppercased, e.g. "es" becomes "ES", and sent with
                        // the text held in the map under the key "text".
                        HttpClient.instance(this@DialogTranslateFile.activity!!).create(Services::class.java).translateSingleText(language.uppercase(Locale.getDefault()) ,data).enqueue(object : Callback<HttpResponse<String>> {
                            override fun onResponse(call: Call<HttpResponse<String>>?, response: Response<HttpResponse<String>>?) {
                                try {
                                    val responseTranslate = response?.body() as HttpResponse<String>
                                    if (responseTranslate.error == false)
                                    {
                                        // Only an explicit false error flag updates the text; any
                                        // other value leaves the view as it was.
                                        v!!.txtTranslate.text = responseTranslate.`object`
                                    }
                                } catch (e: Exception)
                                {
                                    v!!.txtTranslate.text = v!!.resources.getString(R.string.error_translate)
                                }
                            }

                            override fun onFailure(call: Call<HttpResponse<String>>?, t: Throwable?) {
                                Log.i("BL", "failure", t)
                                v!!.txtTranslate.text = v!!.resources.getString(R.string.error_translate)

                            }
                        })

                    }
                }catch (e: java.lang.Exception)
                {
                    v!!.txtTranslate.text = v!!.resources.getString(R.string.error_translate)
                }
            }

            override fun onFailure(call: Call<HttpResponse<File>>?, t: Throwable?) {
                Log.i("BL", "failure", t)
            }
        })

        return v!!
    }

    private fun closeDialog() {
        dismiss()
    }

    fun setFile(file: File) : DialogTranslateFile
    {
        this.file = file
        // Serialising the file into the arguments lets onCreateView recover it after re-creation;
        // returning this allows chaining before show.
        arguments = Bundle().apply { putString("file", Gson().toJson(file)) }
        return this
    }

}

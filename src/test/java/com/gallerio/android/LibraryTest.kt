/*
 * Drives the library tab of the home screen and the file viewer under Robolectric against the
 * backend loaded from the library records. Files enter the way a user adds them: the test writes
 * bytes into the app's files dir, clicks the add button and answers the document request with a
 * content URI served by Picked. It then waits for the saved toast and for the name in the list.
 * Later tests open cells in the viewer through open and tap, and read backend state back through
 * MyApplication.files after resuming the home fragment. Two tests swap in their own HTTP server or
 * default time zone and restore them in finally blocks.
 */
package com.gallerio.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.gallerio.android.activities.FileActivity
import com.gallerio.android.activities.HomeActivity
import com.gallerio.android.activities.StorageActivity
import com.gallerio.android.dialogs.DialogDeleteFile
import com.gallerio.android.dialogs.DialogDownloadFile
import com.gallerio.android.dialogs.DialogDownloadFiles
import com.gallerio.android.dialogs.DialogDownloadingFile
import com.gallerio.android.dialogs.DialogInfoFile
import com.gallerio.android.dialogs.DialogTranslateFile
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import com.squareup.picasso.PicassoProvider
import android.os.Environment
import com.gallerio.android.dialogs.DialogSelectPhoto
import com.gallerio.android.fragments.home.LibraryFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.util.TimeZone

/** Jobs O1–O11: the library tab and the file viewer, against stubs/backend. */
/** The document picker's side: serves files of the test's files dir (the manifest's FileProvider lists two
 *  authorities, which androidx.core 1.3.2's FileProvider cannot start with). */
class Picked : ContentProvider() {
    private fun file(uri: Uri) = File(context!!.filesDir, uri.lastPathSegment!!)
    override fun onCreate() = true
    /**
     * The type is looked up by the extension after the last dot of the name.
     */
    override fun getType(uri: Uri) = MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.lastPathSegment!!.substringAfterLast('.'))
    /**
     * Projection, selection and sort order are ignored, so every query yields a single row holding
     * the display name and the file's byte length.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, file(uri).length())) }
    /**
     * Opens read-only whatever mode is asked for.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * No writes are supported: insert returns null and delete and update report zero rows.
     */
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * Evaluated on each access, so it always returns the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Loads the library records as the backend data before each test.
        TestApp.useBackend("library-users.json")
        // Storage permissions are granted for both uploading and downloading into the public
        // Downloads folder.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Registers Picked under the authority that upload's URIs use.
        Robolectric.setupContentProvider(Picked::class.java, "test.picked")
        Robolectric.setupContentProvider(PicassoProvider::class.java)  // merged from Picasso's manifest on a device
    }

    /**
     * The latest toast's text, or null if no toast has been shown.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    private fun library(home: HomeActivity): View {
        // Selecting the nav item swaps the library fragment into fragmentHome.
        home.findViewById<BottomNavigationView>(R.id.tablayout).selectedItemId = R.id.navigation_library
        TestApp.waitUntil { home.supportFragmentManager.findFragmentById(R.id.fragmentHome) is LibraryFragment }
        val view = home.supportFragmentManager.findFragmentById(R.id.fragmentHome)!!.requireView()
        // Waits until refreshing stops, so the first load has finished before the list is read.
        TestApp.waitUntil { !view.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing }
        return view
    }

    private inline fun <reified T : DialogFragment> FragmentActivity.dialog(): T {
        // Also waits for the dialog's view, because callers go straight to requireView.
        TestApp.waitUntil { supportFragmentManager.fragments.any { it is T && it.view != null } }
        return supportFragmentManager.fragments.last { it is T } as T
    }

    /** Uploads a file the test makes through the FAB and the document picker, as the user picks it. */
    private fun upload(home: HomeActivity, library: View, name: String, bytes: ByteArray) {
        // The bytes go into the files dir, where Picked serves them from.
        val file = File(app.filesDir, name).apply { writeBytes(bytes) }
        library.findViewById<View>(R.id.btnAddFiles).performClick()
        val picker = home.dialog<DialogSelectPhoto>()
        picker.requireView().findViewById<View>(R.id.btn_select_gallery).performClick()
        // The gallery button must ask for ACTION_OPEN_DOCUMENT; that request is taken from the
        // shadow and answered with RESULT_OK and the picked URI.
        val asked = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        val uri = Uri.parse("content://test.picked/$name")
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The saved toast is the signal that the upload finished.
        TestApp.waitUntil { toast() == app.getString(R.string.file_saved_message) }
    }

    private fun fileNames(library: View): List<String> =
        TestApp.texts(library.findViewById<RecyclerView>(R.id.recyclerviewLibraryDay))

    /** A 1×1 PNG. */
    private val png = "89504e470d0a1a0a0000000d49484452000000010000000108000000003a7e9b550000000a4944415478da6360000000020001e221bc330000000049454e44ae426082"
        .chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** Signs in, opens the library tab and uploads [name] there. */
    private fun libraryWith(name: String, bytes: ByteArray = png): Pair<HomeActivity, View> {
        // Every caller works as the same signed-in account on a fresh library tab.
        val home = TestApp.signIn("olga@example.com")
        val library = library(home)
        upload(home, library, name, bytes)
        // Waits until the upload has shown up in the list before the test uses it.
        TestApp.waitUntil { fileNames(library).contains(name) }
        return home to library
    }

    /** The grid cell of [name]. */
    private fun cell(library: View, name: String): View {
        // Climbs from the name's TextView to the ancestor whose parent is the library grid, which
        // is the cell itself.
        var v: View = findText(library, name)!!
        while ((v.parent as View).id != R.id.recyclerviewLibrary) v = v.parent as View
        return v
    }

    private fun findText(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    private fun open(library: View, name: String): FileActivity {
        // Clicking a cell starts FileActivity.
        cell(library, name).performClick()
        val viewer = TestApp.next(FileActivity::class.java)
        // A click listener on btnInfo shows that the viewer fragment has bound its file, so tap
        // can be used afterwards.
        TestApp.waitUntil { viewer.supportFragmentManager.findFragmentById(R.id.container_file)?.view?.findViewById<View>(R.id.btnInfo)?.hasOnClickListeners() == true }
        return viewer
    }

    /**
     * Clicks a view inside the viewer's file fragment, which requires that fragment to be
     * attached.
     */
    private fun FileActivity.tap(id: Int) = supportFragmentManager.findFragmentById(R.id.container_file)!!.requireView().findViewById<View>(id).performClick()

    private fun selectTab(library: View, position: Int) =
        library.findViewById<TabLayout>(R.id.tabTypeFiles).run { selectTab(getTabAt(position)) }

    @Test
    fun o1_o2_uploadedFileShowsUnderItsDayAndInItsTypeTab() {
        val home = TestApp.signIn("olga@example.com")
        val library = library(home)
        // An empty library shows the empty state before anything is uploaded.
        assertEquals(View.VISIBLE, library.findViewById<View>(R.id.lnr_empty_state).visibility)
        upload(home, library, "notes.pdf", "%PDF-1.4\n%%EOF\n".toByteArray())
        TestApp.waitUntil { fileNames(library).contains("notes.pdf") }
        assertEquals(View.GONE, library.findViewById<View>(R.id.lnr_empty_state).visibility)
        // The PDF must be absent from tab 2, which then shows the empty state, and listed under
        // tab 3.
        selectTab(library, 2)
        TestApp.waitUntil { library.findViewById<View>(R.id.lnr_empty_state).visibility == View.VISIBLE }
        selectTab(library, 3)
        TestApp.waitUntil { fileNames(library).contains("notes.pdf") }
    }

    @Test
    fun o2_fileOver50MegabytesIsNotSent() {
        val home = TestApp.signIn("olga@example.com")
        val library = library(home)
        // setLength makes a sparse file of 50 MiB plus one byte, 52,428,801 bytes, without writing
        // its contents.
        java.io.RandomAccessFile(File(app.filesDir, "big.pdf"), "rw").use { it.setLength(50L * 1024 * 1024 + 1) }
        library.findViewById<View>(R.id.btnAddFiles).performClick()
        home.dialog<DialogSelectPhoto>().requireView().findViewById<View>(R.id.btn_select_gallery).performClick()
        val asked = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://test.picked/big.pdf")))
        // The rejection toast names the file.
        TestApp.waitUntil { toast()?.contains("big.pdf") == true }
        val before = MyApplication.files
        // Resuming the home fragment reloads the file list; the identity check waits for a new
        // list object, which must be empty because nothing was sent.
        home.supportFragmentManager.findFragmentById(R.id.fragmentHome)!!.onResume()
        TestApp.waitUntil { MyApplication.files !== before }
        assertEquals(0, MyApplication.files!!.size)
    }

    @Test
    fun o3_longPressSelectsAndDeleteRemovesFromLibrary() {
        val (home, library) = libraryWith("a.png")
        cell(library, "a.png").performLongClick()
        // A long press selects the cell, and the title becomes the count, here 1 followed by the
        // selected string.
        assertEquals("1 " + app.getString(R.string.selected), home.title.toString())
        shadowOf(home).clickMenuItem(R.id.navDelete)
        home.dialog<DialogDeleteFile>().requireView().findViewById<View>(R.id.btnDelete).performClick()
        TestApp.waitUntil { !fileNames(library).contains("a.png") }
        assertEquals(View.VISIBLE, library.findViewById<View>(R.id.lnr_empty_state).visibility)
    }

    @Test
    fun o4_selectedFilesAreDownloadedIntoDownloads() {
        val (home, library) = libraryWith("b.png")
        cell(library, "b.png").performLongClick()
        shadowOf(home).clickMenuItem(R.id.navDownload)
        home.dialog<DialogDownloadFiles>().requireView().findViewById<View>(R.id.btnDownload).performClick()
        val saving = home.dialog<DialogDownloadingFile>().requireView()
        // The downloading dialog's title ends with the file name once saving finishes.
        TestApp.waitUntil { saving.findViewById<TextView>(R.id.txtTitleDownloading).text.endsWith(": b.png") }
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "b.png")
        // The downloaded copy must match the uploaded bytes exactly.
        assertTrue(png.contentEquals(saved.readBytes()))
    }

    @Test
    fun o5_storageScreenShowsUsageByType() {
        val (home, library) = libraryWith("c.png")
        // Usage is shown as a raw byte count with a B unit.
        TestApp.waitUntil { library.findViewById<TextView>(R.id.txtStorage).text == "${png.size} B" }
        library.findViewById<View>(R.id.btnStorage).performClick()
        val storage = TestApp.next(StorageActivity::class.java)
        TestApp.waitUntil { storage.findViewById<TextView>(R.id.txtSizeImages).text == "${png.size} B" }
        // No documents were uploaded, so their usage stays at 0 B.
        TestApp.waitUntil { storage.findViewById<TextView>(R.id.txtSizeDocuments).text == "0 B" }
    }

    @Test
    fun o5_storageOverTwoGigabytesShowsItsSize() {
        // a server whose every answer carries 3 GiB
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = """{"error":false,"object":3221225472}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            TestApp.signIn("olga@example.com")
            // Points the app at this server after signing in, so the storage requests reach it.
            TestApp.start("http://127.0.0.1:${server.address.port}/")
            val storage = Robolectric.buildActivity(StorageActivity::class.java).setup().get()
            TestApp.waitUntil { storage.findViewById<TextView>(R.id.txtStorage).text == "3.00 GB" }
            // Every answer has the same body, so image usage also reads 3.00 GB.
            assertEquals("3.00 GB", storage.findViewById<TextView>(R.id.txtSizeImages).text)
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun o6_infoShowsTheStoredUtcTimeInTheDevicesZone() {
        // In GMT+05:00 a stored 12:00 UTC must show as 05:00 PM; the saved zone is restored in
        // finally so that later tests keep their own.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"))
        try {
            // A bare AppCompatActivity hosts the dialog, so the check needs no backend.
            val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            val file = Gson().fromJson("""{"_id":"f1","name":"a.png","size":3,"fileType":"IMAGE","created":"2026-01-01T12:00:00.000Z"}""",
                com.gallerio.android.models.File::class.java)
            DialogInfoFile().setFile(file).show(screen.supportFragmentManager, null)
            // Idles the main looper so the show transaction commits and the dialog's view exists.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("01 January 2026, 05:00 PM", screen.supportFragmentManager.fragments.single().requireView().findViewById<TextView>(R.id.txtDate).text.toString())
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun o6_o7_o10_viewerShowsInfoTogglesFavouriteAndDeletes() {
        val (home, library) = libraryWith("photo.png")
        val viewer = open(library, "photo.png")
        viewer.tap(R.id.btnInfo)
        val info = viewer.dialog<DialogInfoFile>().requireView()
        assertEquals("photo.png", info.findViewById<TextView>(R.id.txtName).text.toString())
        assertEquals("${png.size} B", info.findViewById<TextView>(R.id.txtSize).text.toString())
        // The info dialog shows its image section for an image file.
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.txtInfoImage).visibility)
        viewer.tap(R.id.btnFavorite)
        val star = viewer.supportFragmentManager.findFragmentById(R.id.container_file)!!.requireView().findViewById<ImageView>(R.id.btnFavorite)
        // The star switches to the filled icon once favouriting is done.
        TestApp.waitUntil { shadowOf(star.drawable).createdFromResId == R.drawable.ic_star }
        home.supportFragmentManager.findFragmentById(R.id.fragmentHome)!!.onResume()
        // After a reload, the single file in the library must be marked favourite, and tab 1 must
        // list it.
        TestApp.waitUntil { MyApplication.files!!.single().favorite }
        selectTab(library, 1)
        TestApp.waitUntil { fileNames(library).contains("photo.png") }
        viewer.tap(R.id.btnDeleteFile)
        viewer.dialog<DialogDeleteFile>().requireView().findViewById<View>(R.id.btnDelete).performClick()
        // Deleting from the viewer closes it, and after a reload the library is empty.
        TestApp.waitUntil { viewer.isFinishing }
        home.supportFragmentManager.findFragmentById(R.id.fragmentHome)!!.onResume()
        TestApp.waitUntil { MyApplication.files!!.isEmpty() }
    }

    @Test
    fun o8_o9_viewerDownloadsAndSharesTheImage() {
        val (_, library) = libraryWith("d.png")
        val viewer = open(library, "d.png")
        viewer.tap(R.id.btnDownload)
        viewer.dialog<DialogDownloadFile>().requireView().findViewById<View>(R.id.btnDownload).performClick()
        val saving = viewer.dialog<DialogDownloadingFile>().requireView()
        // The open button appears once the download has finished.
        TestApp.waitUntil { saving.findViewById<View>(R.id.btnOpenFile).visibility == View.VISIBLE }
        assertTrue(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "d.png").exists())
        viewer.tap(R.id.btnShare)
        var chooser: Intent? = null
        // Drains started intents until the chooser appears.
        TestApp.waitUntil { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null }
        val share = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/*", share.type)
        assertTrue(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) != null)
    }

    /** A PNG of [text] in black DejaVu Sans on white (Debian's fonts-dejavu-core, which .ci/run installs). */
    private fun imageOf(text: String): ByteArray {
        // Loads the font from a fixed system path at size 28; createFont throws if the file is
        // missing.
        val dejaVu = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")).deriveFont(28f)
        // The width grows by 20 px per character plus 40 px of margin, e.g. 18 characters give 400
        // by 56.
        val image = java.awt.image.BufferedImage(40 + 20 * text.length, 56, java.awt.image.BufferedImage.TYPE_BYTE_GRAY)
        // Paints the whole image white, then draws the text in black with its baseline at y 39, 20
        // px from the left.
        image.createGraphics().run { color = java.awt.Color.WHITE; fillRect(0, 0, image.width, image.height); color = java.awt.Color.BLACK; font = dejaVu; drawString(text, 20, 39) }
        // Encodes the image as PNG bytes in memory.
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
    }

    @Test
    @Config(qualifiers = "en")
    fun o11_translateShowsTheEnglishOfTheSpanishInTheImageOrTheErrorWhenNoTextCanBeRead() {
        val (home, library) = libraryWith("sign.png", imageOf("La casa es grande."))
        upload(home, library, "blank.png", png)
        TestApp.waitUntil { fileNames(library).contains("blank.png") }
        // The Spanish image must show its English translation, and the blank PNG must show the
        // translate error string.
        for ((name, shown) in listOf("sign.png" to "The house is big.", "blank.png" to app.getString(R.string.error_translate))) {
            val viewer = open(library, name)
            viewer.tap(R.id.btnTranslate)
            val translate = viewer.dialog<DialogTranslateFile>().requireView()
            TestApp.waitUntil { translate.findViewById<TextView>(R.id.txtTranslate).text.toString() == shown }
        }
    }
}

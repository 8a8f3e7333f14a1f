/*
 * Lets a user add or edit a sub-user, made of a username and a commission percentage, and sends
 * the form to the backend. onCreate reads the launching intent. A parent user id is required. An
 * "id" extra switches to edit mode with the fields filled in; without it, the next id is fetched
 * for display. Saving checks an account-active flag in shared preferences and validates the input.
 * It then posts to an add or update endpoint on a background executor. Results return to the main
 * thread through a Handler, where handleResponse shows a message and closes the screen on success.
 */
package com.torvanor

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

class AddSubUserActivity : AppCompatActivity() {

    private lateinit var etUsername: TextInputEditText
    private lateinit var etCommission: TextInputEditText
    private lateinit var btnSave: FloatingActionButton


    private lateinit var toolbarTitle: TextView
    private lateinit var btnBack: ImageView


    /**
     * In edit mode this shows the id taken from the intent; for a new sub-user it shows the id
     * fetched from the server, or "1" when that fetch fails.
     */
    private lateinit var tvNextId: TextView

    // The backend can be pointed elsewhere (a stand-in on this machine) with this system property.
    private val BASE_URL = System.getProperty("torvanor.backend.url", "https://service.example/backend/")
    /**
     * These are set once in onCreate from the intent. saveSubUser uses isEditMode to choose the
     * endpoint and which id to send: editId only in edit mode, parentUserId only in add mode.
     */
    private var isEditMode = false
    private var editId = -1
    private var parentUserId = 0

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_sub_user)


        etUsername = findViewById(R.id.etUsername)
        etCommission = findViewById(R.id.etCommission)
        btnSave = findViewById(R.id.btnSave)
        btnBack = findViewById(R.id.btnBack)
        tvNextId = findViewById(R.id.tvNextId)

        // The parent id is required
        parentUserId = intent.getIntExtra("parent_user_id", 0)
        // A missing extra reads as 0, so 0 means there is no parent. The activity closes before
        // any click listener is set.
        if (parentUserId == 0) {
            Toast.makeText(this, "Parent user ID not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // An "id" extra means an existing sub-user is being edited
        if (intent.hasExtra("id")) {
            isEditMode = true
            editId = intent.getIntExtra("id", -1)


            // display_id is optional and defaults to editId, so the label shows the record id when
            // no separate display number is passed.
            val displayId = intent.getIntExtra("display_id", editId)
            tvNextId.text = displayId.toString()


            etUsername.setText(intent.getStringExtra("username") ?: "")
            etCommission.setText(intent.getIntExtra("commission_rate", 0).toString())
        } else {

            // New sub-user: show the id it will get
            fetchNextId()
        }

        btnBack.setOnClickListener {
            finish()
        }

        btnSave.setOnClickListener {
            // The flag defaults to true, so saving is allowed unless the preference was stored as
            // false. An inactive account gets a toast, and no request is sent.
            if (!getSharedPreferences("UserPrefs", MODE_PRIVATE).getBoolean("USER_ACCOUNT_IS_ACTIVE", true)) {
                Toast.makeText(this, "?????????????? ????????????????", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            saveSubUser()
        }
    }

    // Loads the next sub-user id from the server
    private fun fetchNextId() {
        // Each call starts a new single-thread executor, shut down once its one task is queued so
        // the worker ends after the fetch.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val urlString = "${BASE_URL}get_next_sub_user_id.php?parent_user_id=$parentUserId"
                val url = URL(urlString)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                // On any non-200 response nothing is posted back, so the label keeps its current
                // text.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }

                    handler.post {
                        try {
                            val json = JSONObject(response)
                            // If the status is not "success", the label stays as it is. Malformed
                            // JSON or a missing next_id falls into the catch and shows 1.
                            if (json.getString("status") == "success") {
                                val nextId = json.getInt("next_id")
                                tvNextId.text = nextId.toString()
                            }
                        } catch (e: Exception) {
                            tvNextId.text = "1" // Fallback
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { tvNextId.text = "1" }
            }
        }
        executor.shutdown()
    }

    /**
     * Validation runs on the main thread before any network work. The request itself runs on a new
     * single-thread executor, and replies are posted back through a main-looper Handler.
     */
    private fun saveSubUser() {
        val username = etUsername.text.toString().trim()
        val commissionStr = etCommission.text.toString().trim()

        if (username.isEmpty()) {
            Toast.makeText(this, "?????????????", Toast.LENGTH_SHORT).show()
            return
        }
        if (commissionStr.isEmpty()) {
            Toast.makeText(this, "????????? % ?????????", Toast.LENGTH_SHORT).show()
            return
        }

        // Non-numeric text such as "abc" becomes 0 and passes the range check, while "150" fails
        // it and shows a toast.
        val commission = commissionStr.toIntOrNull() ?: 0
        if (commission < 0 || commission > 100) {
            Toast.makeText(this, "????????? 0-100 ?????? ????????", Toast.LENGTH_SHORT).show()
            return
        }

        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val targetUrl = if (isEditMode) "${BASE_URL}update_sub_user.php" else "${BASE_URL}add_sub_user.php"
                val url = URL(targetUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000

                // The body is form-encoded to match this header. Only the username is URL-encoded;
                // the numeric fields are inserted as they are.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Form body; edit mode sends the id, add mode the parent id
                var postData = "username=${URLEncoder.encode(username, "UTF-8")}&commission_rate=$commission"

                if (isEditMode) {
                    postData += "&id=$editId"
                } else {
                    postData += "&parent_user_id=$parentUserId"
                }

                // The body is written and closed before responseCode is read, and that read waits
                // for the server's reply.
                val outStream = OutputStreamWriter(conn.outputStream)
                outStream.write(postData)
                outStream.flush()
                outStream.close()

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { handleResponse(response) }
                } else {
                    handler.post { Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show() }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * This runs on the main thread through handler.post. Success needs a status field equal to
     * "success". Any other reply shows the server's message, or "Error" if there is none, and text
     * that cannot be parsed shows "Invalid Response".
     */
    private fun handleResponse(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                Toast.makeText(this, "??????????????????", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                val msg = if (json.has("message")) json.getString("message") else "Error"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }
}

package com.sylarel.betaagent

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT

/** Edit the signed-in admin's own details — name, phone, email. User ID and
 *  the assigned admin are shown but read-only; a profile photo is chosen from the device. */
class EditProfileActivity : Activity() {

    private val NAVY = 0xFF15207E.toInt()
    private val BLUE = 0xFF1565C0.toInt()
    private val MUTED = 0xFF5F6368.toInt()
    private val PINK = 0xFFE91E63.toInt()

    /**
     * Truncates toward zero, so with density 2.75 dp(10) gives 27 pixels, not 27.5.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun label(text: String, size: Float, color: Int, bold: Boolean = true) = TextView(this).apply {
        setText(text); textSize = size; setTextColor(color)
        if (bold) setTypeface(null, android.graphics.Typeface.BOLD)
    }

    private fun field(value: String, hint: String, editable: Boolean) = EditText(this).apply {
        setText(value); this.hint = hint
        // Disabled fields cannot be edited. User ID and assigned admin are never passed to
        // updateProfile.
        isEnabled = editable
        setTextColor(if (editable) NAVY else MUTED)
        setSingleLine(true)
        setPadding(dp(12), dp(10), dp(12), dp(10))
        background = GradientDrawable().apply {
            setColor(if (editable) 0xFFFFFFFF.toInt() else 0xFFF1F3F4.toInt())
            cornerRadius = dp(10).toFloat(); setStroke(dp(1), 0xFFE0E0EA.toInt())
        }
    }

    private fun row(title: String, f: EditText) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, dp(8), 0, dp(8))
        addView(label(title, 12f, MUTED, bold = false))
        addView(f)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a signed-in profile there is nothing to edit, so the screen closes before any
        // view is built.
        val p = AdminSession.get(this).profile ?: run { finish(); return }

        val scroll = ScrollView(this).apply { setBackgroundColor(0xFFF4F1FA.toInt()) }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(24), dp(20), dp(24)) }

        val photo = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(dp(80), dp(80)).apply { gravity = Gravity.CENTER_HORIZONTAL }
            background = GradientDrawable().apply { setColor(PINK); shape = GradientDrawable.RECTANGLE; cornerRadius = dp(16).toFloat(); setStroke(dp(2), 0xFFFFFFFF.toInt()) }
        }
        // Load a previously chosen photo that persists inside the admin app.
        val photoFile = File(filesDir, "profile_photo_${p.loginId}.img")
        if (photoFile.exists()) {
            // If the file cannot be decoded, decodeFile returns null and the pink rounded
            // background shows instead.
            photo.setImageBitmap(BitmapFactory.decodeFile(photoFile.absolutePath))
            photo.scaleType = ImageView.ScaleType.CENTER_CROP
            photo.clipToOutline = true
            photo.outlineProvider = object : ViewOutlineProvider() {
                // Uses the view's size when the outline is asked for. The 16dp radius matches the
                // background's corners.
                override fun getOutline(v: View, o: Outline) { o.setRoundRect(0, 0, v.width, v.height, dp(16).toFloat()) }
            }
        }
        // Request code 42 must match the check in onActivityResult.
        photo.setOnClickListener { startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 42) }
        root.addView(photo)
        root.addView(label("Edit Profile", 20f, NAVY).apply { gravity = Gravity.CENTER; setPadding(0, dp(12), 0, dp(10)) })

        val name = field(p.name, "Name", editable = true)
        val userId = field(p.loginId, "User ID", editable = false)
        val phone = field(p.phone, "Phone Number", editable = true).apply { inputType = android.text.InputType.TYPE_CLASS_PHONE }
        val email = field(p.email, "Email Address", editable = true).apply { inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
        // A blank admin name is shown as "Super Admin". This is display only and is not sent back.
        val assigned = field(p.adminName.ifBlank { "Super Admin" }, "Assigned Admin", editable = false)
        root.addView(row("Name", name)); root.addView(row("User ID (read only)", userId))
        root.addView(row("Phone Number", phone)); root.addView(row("Email Address", email))
        root.addView(row("Assigned Admin (read only)", assigned))

        val btn = label("SAVE", 14f, 0xFFFFFFFF.toInt()).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(13), 0, dp(13))
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(BLUE, 0xFF42A5F5.toInt())).apply { cornerRadius = dp(24).toFloat() }
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(18) }
        }
        root.addView(btn)
        scroll.addView(root); setContentView(scroll)

        btn.setOnClickListener {
            btn.isEnabled = false
            AdminClient(this).updateProfile(name.text.toString().trim(), phone.text.toString().trim(), email.text.toString().trim()) { r ->
                runOnUiThread {
                    btn.isEnabled = true
                    r.onSuccess { resp ->
                        resp.optJSONObject("profile")?.let { AdminSession.get(this).saveProfileJson(it) }
                        Toast.makeText(this, "Profile saved", Toast.LENGTH_SHORT).show()
                        finish()
                    }.onFailure { Toast.makeText(this, "Could not save: ${it.message}", Toast.LENGTH_LONG).show() }
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick returns no URI and is ignored.
        if (requestCode == 42 && resultCode == RESULT_OK && data?.data != null) {
            // Copy the chosen image into the app's private storage so the selected avatar persists.
            val loginId = AdminSession.get(this).profile?.loginId ?: return
            try {
                contentResolver.openInputStream(data.data!!)?.use { input ->
                    File(filesDir, "profile_photo_$loginId.img").outputStream().use { input.copyTo(it) }
                }
                // Rebuilds the screen so onCreate loads the newly copied file.
                recreate()
            } catch (e: Exception) {
                Toast.makeText(this, "Could not use that photo", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

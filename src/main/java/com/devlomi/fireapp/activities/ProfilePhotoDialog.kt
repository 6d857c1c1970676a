/*
 * Reads the "uid" extra, looks that user up in the local database and closes at once if it is
 * missing or unknown. Otherwise it shows the display name and loads the full photo, falling back
 * to the thumbnail.
 */
package com.devlomi.fireapp.activities

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.transfer.MessageDatabase
import com.bumptech.glide.Glide
import com.two3four.R

/**
 * A user's photo (the thumbnail until there is one) and name, in a dialog. Extra "uid".
 */
class ProfilePhotoDialog : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val user = MessageDatabase.getInstance().getUser(intent.getStringExtra("uid"))
        if (user == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_profile_photo)
        findViewById<TextView>(R.id.tv_username).text = user.properUserName
        // Glide loads whichever of photo and thumbImg is non-null first, and the person icon stays
        // in place while it loads.
        Glide.with(this).load(user.photo ?: user.thumbImg).placeholder(R.drawable.ic_person)
            .into(findViewById<ImageView>(R.id.img_profile))
    }
}

package com.devlomi.fireapp.activities.main.messaging

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.transfer.CallRepository

/**
 * A chat with one user or group. Extra "uid".
 */
class ChatActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val user = CallRepository.getInstance().getUser(intent.getStringExtra("uid"))
        if (user == null) {
            finish()
            return
        }
        title = user.properUserName
    }
}

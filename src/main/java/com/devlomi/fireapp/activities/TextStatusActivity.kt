/*
 * Keeps an index into a fixed ring of ARGB colour strings. The colour button advances the index,
 * showColor paints the preview's shape with that colour, and post sends the current text with that
 * same string through StatusRepository. The upload's Rx subscription is held in a
 * CompositeDisposable that is cleared in onDestroy, so a result that arrives after the screen is
 * gone neither finishes it nor shows a toast.
 */
package com.devlomi.fireapp.activities

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.firebase.StatusRepository
import com.devlomi.fireapp.model.realms.TextStatus
import com.devlomi.fireapp.views.TextViewWithShapeBackground
import com.two3four.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * Posts a text status: the text on a background colour picked from a few; the preview shows it as
 * the status lists will.
 */
class TextStatusActivity : AppCompatActivity() {
    /**
     * Kept as strings because post() stores the string itself in the status; showColor parses it
     * only for display.
     */
    private val colors = arrayOf("#FF075E54", "#FF1E88E5", "#FF8E24AA", "#FFE53935", "#FFF4511E", "#FF43A047")
    private var colorIndex = 0
    private val disposables = CompositeDisposable()
    private lateinit var input: EditText
    private lateinit var preview: TextViewWithShapeBackground

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_status)
        input = findViewById(R.id.et_text_status)
        preview = findViewById(R.id.tv_text_status)
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The preview mirrors the whole input after every edit.
                preview.text = s
            }
        })
        findViewById<View>(R.id.btn_change_color).setOnClickListener {
            // Wraps around: with six colours, index 5 plus one becomes 0.
            colorIndex = (colorIndex + 1) % colors.size
            showColor()
        }
        findViewById<View>(R.id.btn_post_status).setOnClickListener { post() }
        // Paints the first colour before any tap, so the preview is never uncoloured.
        showColor()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    private fun showColor() {
        preview.setShapeColor(Color.parseColor(colors[colorIndex]))
    }

    private fun post() {
        val text = input.text.toString()
        // Text that is empty or only whitespace is not posted; the untrimmed text is what gets
        // sent.
        if (text.trim().isEmpty()) return
        val textStatus = TextStatus().apply {
            this.text = text
            backgroundColor = colors[colorIndex]
        }
        disposables.add(
            StatusRepository().uploadTextStatus(textStatus)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ finish() }, {
                    // On failure the screen stays open with its text and colour, so posting can be
                    // tried again.
                    Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
                })
        )
    }
}

/*
 * An abstract base activity that adds nothing to AppCompatActivity; ThemedActivity extends it.
 */
package core

import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity()

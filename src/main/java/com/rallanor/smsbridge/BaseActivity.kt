package com.rallanor.smsbridge

import android.app.Activity

/** Superclass of the app's screens. */
open class BaseActivity : Activity()

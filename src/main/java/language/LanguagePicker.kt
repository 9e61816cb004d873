package language

import app.feedback.StatusDialog

object LanguagePicker {
    /** The language picked in StatusDialog's Lang list: its key and its label. */
    interface Callback : StatusDialog.OnLanguageSelected
}

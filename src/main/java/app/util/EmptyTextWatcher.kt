package app.util

import android.text.Editable
import android.text.TextWatcher

/**
 * A TextWatcher that does nothing, except let the implementer handle
 * the required calls.
 */
abstract class EmptyTextWatcher : TextWatcher {
    /**
     * Subclasses must still implement onTextChanged, the only callback left abstract.
     */
    override fun afterTextChanged(editable: Editable) {}

    override fun beforeTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) {}
}

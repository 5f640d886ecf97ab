/*
 * Starts a direct call with a given provider. The provider arrives as an intent extra, and on
 * create the call subjects are fetched as a JSONArray and handed to CallSubjectForm. When Next is
 * tapped, the chosen subject is checked and a request is created with RequestService2. On success
 * the returned InstantRequest and the same provider are forwarded to InstantCallCallerActivity,
 * and this screen finishes.
 */
package com.velnevio.ringmd.screens.instantcall

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import app.ViewIds
import app.api.JsonArrayFetcher
import app.api.RequestCallback
import app.api.RequestService2
import app.ui.showToast
import com.velnevio.ringmd.customview.CallSubjectForm
import com.velnevio.ringmd.customview.RingButton
import com.velnevio.ringmd.datamodel.model.InstantRequest
import com.velnevio.ringmd.datamodel.model.user.Provider
import com.velnevio.ringmd.evideodoc.R
import com.velnevio.ringmd.screens.base.BaseActivity
import org.json.JSONArray

class CreateDocToDocCallActivity : BaseActivity() {

  /**
   * It is read from the "X_PROVIDER" extra that createIntent writes. The same instance is used for
   * the request id and is forwarded to the caller screen.
   */
  private lateinit var provider: Provider
  /**
   * Assigned only when the subject fetch succeeds; it is never read before that.
   */
  private lateinit var callSubjects: JSONArray

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_create_doc_to_doc_call)
    setTitle(R.string.create_direct_call)
    setHomeEnabled(true)
    provider = intent.getParcelableExtra("X_PROVIDER")

    findViewById<RingButton>(ViewIds.next_btn).setOnClickListener { createCallRequest() }
    loadCallSubjects()
  }

  private fun createCallRequest() {
    val callSubject = findViewById<CallSubjectForm>(ViewIds.call_subject_form).callSubject;

    // A null subject means the form holds no selection, so an error dialog is shown instead of
    // sending a request.
    if (callSubject == null) {
      showErrorDialog(null, getString(R.string.subject_required), false)
    } else {
      showLoading()
      RequestService2.createRequest(provider.id, null, callSubject, instantRequestCallback);
    }
  }

  /**
   * Built once as a field, so every Next tap reuses the same callback. Its isActive() checks skip
   * UI work when the response arrives after the screen has gone.
   */
  private val instantRequestCallback = object : RequestCallback<InstantRequest>() {
    override fun onSuccess(request: InstantRequest, isRequestFinish: Boolean) {
      if (!isActive()) return
      hideLoading()

      val intent = Intent(this@CreateDocToDocCallActivity, InstantCallCallerActivity::class.java)
      intent.putExtra("X_REQUEST", request)
      intent.putExtra("X_PROVIDER", provider)
      // If a caller screen already exists in the task, it is brought to the front instead of being
      // stacked again.
      intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
      startActivity(intent)

      // Finishing here keeps this form from reappearing when the user leaves the call screen.
      finish()
    }

    override fun onFailure(errorMsg: String) {
      if (!isActive()) return
      hideLoading()
      showToast(errorMsg, Toast.LENGTH_LONG)
    }
  }

  private fun loadCallSubjects() {
    showCancelableLoading(false)
    JsonArrayFetcher.fetchJsonArray(object : RequestCallback<JSONArray>() {
      override fun onSuccess(data: JSONArray, isRequestFinish: Boolean) {
        // A response that arrives while the activity is finishing is ignored, so no views or
        // dialogs are touched.
        if (isFinishing) return
        hideLoading()

        callSubjects = data
        findViewById<CallSubjectForm>(ViewIds.call_subject_form).setCallSubjects(callSubjects)
      }

      override fun onFailure(errorMsg: String) {
        if (isFinishing) return
        hideLoading()
        showErrorDialog(null, errorMsg, false)
      }
    })
  }

  companion object {
    /**
     * Writes the provider under the same "X_PROVIDER" key that onCreate reads.
     */
    fun createIntent(context: Context, provider: Provider): Intent {
      val intent = Intent(context, CreateDocToDocCallActivity::class.java)
      intent.putExtra("X_PROVIDER", provider)
      return intent
    }
  }
}

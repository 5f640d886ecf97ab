/*
 * A custom LinearLayout form that collects who a call is for: the user themselves or a relative
 * with relationship and optional medical details. setCallSubjects parses a JSONArray into
 * callSubjects with the Myself entry first, and invalidate rebuilds the subject spinner from that
 * list, so spinner positions match list indexes. Picking a subject copies its stored values into
 * the edit fields, and the who_edt watcher then shows or hides the detail rows depending on
 * whether the name is exactly Myself. Reading callSubject checks the fields and turns them into a
 * Gson JsonObject, or returns null when a required field is empty.
 */
package com.velnevio.ringmd.customview

import android.app.DatePickerDialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ViewIds
import app.ui.setShown
import app.util.DateTimeUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.velnevio.ringmd.datamodel.model.ApiInformation
import com.velnevio.ringmd.evideodoc.R
import java.text.SimpleDateFormat
import java.util.Calendar
import org.json.JSONArray

class CallSubjectForm @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) :
    LinearLayout(context, attrs, defStyleAttr) {

    /**
     * The IS_SHOW_* flags are read once when the companion loads and decide both which rows appear
     * and which detail keys survive in callSubject.
     */
    companion object {
        const val MYSELF = "Myself"

        // Age fields are always hidden
        val IS_SHOW_AGE = false
        /**
         * Gender, birthday, allergies and medications share one condition: all four are on only
         * when ApiInformation.IS_E_VIDEO_DOC or IS_VHI is true.
         */
        val IS_SHOW_GENDER = ApiInformation.IS_E_VIDEO_DOC || ApiInformation.IS_VHI
        val IS_SHOW_BIRTHDAY = ApiInformation.IS_E_VIDEO_DOC || ApiInformation.IS_VHI
        val IS_SHOW_ALLERGIES = ApiInformation.IS_E_VIDEO_DOC || ApiInformation.IS_VHI
        val IS_SHOW_MEDICATIONS = ApiInformation.IS_E_VIDEO_DOC || ApiInformation.IS_VHI

        /**
         * The fixed Myself entry has id 0 and null details; setCallSubjects puts it at index 0,
         * and callSubject serializes it whenever the name is Myself.
         */
        val mySelfSubject = CallSubject(
            0,
            MYSELF,
            null
        )
    }

    /**
     * Set by the subject spinner; callSubject reuses its id only while who_edt still holds exactly
     * its name.
     */
    private var selectedCallSubject: CallSubject? = null
    private val gson = Gson()
    /**
     * Built on the first birthday tap and reused afterwards, so later opens keep the date last
     * picked in the dialog.
     */
    private var dateDialog: DatePickerDialog? = null

    /**
     * Dates are stored in the ISO date-time-millis format and shown in day-month-year form; both
     * fields are used to convert in either direction.
     */
    private val birthdayFormatData: SimpleDateFormat = DateTimeUtils.getIsoDateTimeMillisFormat()
    private val birthdayFormatDisplay = DateTimeUtils.getDayMonthYearFormat()

    private val who_edt by lazy { findViewById<EditText>(ViewIds.who_edt) }
    private val relationship_txt by lazy { findViewById<TextView>(ViewIds.relationship_txt) }
    private val relationship_edt by lazy { findViewById<EditText>(ViewIds.relationship_edt) }
    private val relationship_spinner by lazy { findViewById<RingSpinner>(ViewIds.relationship_spinner) }
    private val age_txt by lazy { findViewById<TextView>(ViewIds.age_txt) }
    private val age_edt by lazy { findViewById<EditText>(ViewIds.age_edt) }
    private val gender_txt by lazy { findViewById<TextView>(ViewIds.gender_txt) }
    private val gender_switch by lazy { findViewById<RingOptionsView>(ViewIds.gender_switch) }
    private val birthday_txt by lazy { findViewById<TextView>(ViewIds.birthday_txt) }
    private val birthday_edt by lazy { findViewById<EditText>(ViewIds.birthday_edt) }
    private val allergies_txt by lazy { findViewById<TextView>(ViewIds.allergies_txt) }
    private val allergies_edt by lazy { findViewById<EditText>(ViewIds.allergies_edt) }
    private val medications_txt by lazy { findViewById<TextView>(ViewIds.medications_txt) }
    private val medications_edt by lazy { findViewById<EditText>(ViewIds.medications_edt) }
    private val call_subject_spinner by lazy { findViewById<RingSpinner>(ViewIds.call_subject_spinner) }
    private val select_img by lazy { findViewById<ImageView>(ViewIds.select_img) }

    /**
     * Assigning a new list rebuilds the spinner through invalidate; items added to the list in
     * place show up only on the next invalidate.
     */
    var callSubjects: MutableList<CallSubject> = mutableListOf()
        get
        set(value) {
            field = value
            invalidate()
        }

    init {
        // The layout has to be inflated before any lazy view below is touched, because each
        // findViewById runs on first use.
        inflate(context, R.layout.view_call_subject_form, this)

        who_edt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val value = s?.toString()

                // The match is exact and case-sensitive, so "myself" typed in lower case still
                // shows every detail row.
                val isMyself = value == MYSELF

                relationship_txt.setShown(!isMyself)
                relationship_edt.setShown(!isMyself)

                // IS_SHOW_AGE is always false, so the age row stays hidden whatever the name is.
                age_txt.setShown(IS_SHOW_AGE && !isMyself)
                age_edt.setShown(IS_SHOW_AGE && !isMyself)

                gender_txt.setShown(IS_SHOW_GENDER && !isMyself)
                gender_switch.setShown(IS_SHOW_GENDER && !isMyself)

                birthday_txt.setShown(IS_SHOW_BIRTHDAY && !isMyself)
                birthday_edt.setShown(IS_SHOW_BIRTHDAY && !isMyself)

                allergies_txt.setShown(IS_SHOW_ALLERGIES && !isMyself)
                allergies_edt.setShown(IS_SHOW_ALLERGIES && !isMyself)

                medications_txt.setShown(IS_SHOW_MEDICATIONS && !isMyself)
                medications_edt.setShown(IS_SHOW_MEDICATIONS && !isMyself)
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        call_subject_spinner.setOnItemSelectedEvenIfUnchangedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View,
                position: Int,
                id: Long,
            ) {
                // The position indexes callSubjects directly; this works because invalidate builds
                // the adapter from the same list in the same order.
                selectedCallSubject = callSubjects[position]

                who_edt.setText(selectedCallSubject!!.name)
                relationship_edt.setText(selectedCallSubject!!.details?.relationship?.value?.displayName)
                if (IS_SHOW_AGE) {
                    val age = selectedCallSubject!!.details?.age?.value
                    if (age != null) {
                        age_edt.setText(age.toString())
                    }
                }

                if (IS_SHOW_GENDER) {
                    val gender = selectedCallSubject!!.details?.gender?.value
                    // Only Male picks option 0; Female or a missing gender picks option 1.
                    gender_switch.setSelection(if (gender == GenderValue.Male) 0 else 1)
                }

                if (IS_SHOW_BIRTHDAY) {
                    val dob = selectedCallSubject!!.details?.dob?.value
                    if (dob != null) {
                        // The stored dob is parsed as ISO and shown as day-month-year; if parsing
                        // fails, the stack trace is printed and the field keeps its previous text.
                        try {
                            val date = birthdayFormatData.parse(dob)
                            val formatDate = birthdayFormatDisplay.format(date)
                            birthday_edt.setText(formatDate)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    } else {
                        birthday_edt.setText("")
                    }
                }

                if (IS_SHOW_ALLERGIES) {
                    val allergies = selectedCallSubject!!.details?.allergies?.value
                    if (allergies != null) {
                        allergies_edt.setText(allergies)
                    } else {
                        allergies_edt.setText("")
                    }
                }

                if (IS_SHOW_MEDICATIONS) {
                    val medications = selectedCallSubject!!.details?.medications?.value
                    if (medications != null) {
                        medications_edt.setText(medications)
                    } else {
                        medications_edt.setText("")
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        })
        // The image only opens the subject spinner's dropdown.
        select_img.setOnClickListener {
            call_subject_spinner.performClick()
        }


        // The display names in this list feed both the relationship dropdown and the text written
        // into relationship_edt.
        val relationships = listOf(
            RelationshipValue.Child.displayName,
            RelationshipValue.Parent.displayName,
            RelationshipValue.Sibling.displayName,
            RelationshipValue.Partner.displayName
        )
        val relationshipAdapter = ArrayAdapter(
            context,
            R.layout.simple_text_row,
            relationships
        )
        relationshipAdapter.setDropDownViewResource(R.layout.checked_text_view_single_choice)
        relationship_spinner.adapter = relationshipAdapter
        relationship_spinner.setOnItemSelectedEvenIfUnchangedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View,
                position: Int,
                id: Long,
            ) {
                relationship_edt.setText(relationships[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        })

        relationship_edt.setOnClickListener {
            val text = relationship_edt.text.toString()

            if (text.isNotEmpty()) {
                // When the current text matches no entry, the dropdown opens on the first entry,
                // Child.
                var selectPosition = 0
                relationships.forEachIndexed { index, s ->
                    if (s == text) {
                        selectPosition = index
                    }
                }

                relationship_spinner.setSelection(selectPosition)
            }

            relationship_spinner.performClick()
        }

        // The dialog starts on today's date only when it is first created; see dateDialog.
        birthday_edt.setOnClickListener {
            val c = Calendar.getInstance()
            val year = c[Calendar.YEAR]
            val month = c[Calendar.MONTH]
            val day = c[Calendar.DAY_OF_MONTH]

            // dateSetListener is declared after this init block, but it is read only here, on a
            // tap after construction has finished, so it is already set.
            if (dateDialog == null) {
                dateDialog = DatePickerDialog(context, dateSetListener, year, month, day)
            }
            dateDialog!!.show()
        }
    }

    /**
     * Writes only the display form; callSubject converts it back to the ISO form when it is read.
     */
    private val dateSetListener = object : DatePickerDialog.OnDateSetListener {
        override fun onDateSet(
            view: DatePicker?,
            year: Int,
            monthOfYear: Int,
            dayOfMonth: Int,
        ) {
            val cal = Calendar.getInstance()
            // This is Calendar.set(year, month, day); the month from the dialog is zero-based, as
            // Calendar expects, and the time of day stays at the current time.
            cal[year, monthOfYear] = dayOfMonth
            val date = birthdayFormatDisplay.format(cal.time)

            birthday_edt.setText(date)
        }
    }

    /**
     * Validates in order and returns null on the first missing value: empty name; empty
     * relationship for anyone other than Myself; then birthday, age, allergies and medications
     * when their flag is on and the subject is not Myself.
     */
    val callSubject: JsonObject? get() {

        val callName = who_edt.text?.toString()
        if (callName.isNullOrEmpty()) return null

        val isMyself = callName == MYSELF

        val relationshipText = relationship_edt.text?.toString()
        if (!isMyself && relationshipText.isNullOrEmpty()) return null

        // An empty or unparseable birthday becomes "", which counts as missing in the check below.
        val birthdayDisplay =
            try {
                val date = birthdayFormatDisplay.parse(birthday_edt.text.toString())
                birthdayFormatData.format(date)
            } catch (ex: Exception) {
                ex.printStackTrace()
                ""
            }

        if (IS_SHOW_BIRTHDAY && !isMyself && (birthdayDisplay.isEmpty())) return null

        // Non-numeric input becomes -1; with IS_SHOW_AGE off, -1 still reaches Details but the age
        // key is removed later.
        val ageInt: Int = try {
            age_edt.text.toString().toInt()
        } catch (ex: Throwable) {
            -1
        }

        if (IS_SHOW_AGE && !isMyself && ageInt < 0) return null

        // The gender switch is read even for Myself, but that branch never uses it.
        val genderValue =
            if (gender_switch.selection == 0) GenderValue.Male else GenderValue.Female

        val allergiesDisplay = allergies_edt.text?.toString() ?: ""

        if (IS_SHOW_ALLERGIES && !isMyself && allergiesDisplay.isEmpty()) return null

        val medicationsDisplay = medications_edt.text?.toString() ?: ""
        if (IS_SHOW_MEDICATIONS && !isMyself && medicationsDisplay.isEmpty()) return null

        // For Myself, details is null, and Gson's default serializer leaves null fields out, so
        // the object has no details member.
        val callSubjectObj = if (isMyself) {
            val element = gson.toJsonTree(mySelfSubject)
            val callSubjectObj = element as JsonObject

            callSubjectObj
        } else {
            // 0 marks a new subject. For example, if the user picks a subject with id 42 and then
            // edits the name, the ids no longer match and the subject is sent as new.
            var appointId = 0L
            if (callName == selectedCallSubject?.name)
                appointId = selectedCallSubject!!.id

            // The relationship text is standardized before valueOf, so the display name shown in
            // the field maps back to a RelationshipValue.
            val relationValue =
                RelationshipValue.valueOf(RelationshipValue.standardize(relationshipText!!))
            val relationship = Relationship(label = "Relationship", relationValue)
            val age = Age(label = "Age", value = ageInt)
            val gender = Gender(label = "Gender", value = genderValue)
            val birthday = Birthday(label = "Date of birth", value = birthdayDisplay)
            val allergies = Allergies(label = "Allergies", value = allergiesDisplay)
            val medications = Medications(label = "Medications", value = medicationsDisplay)


            val details = Details(
                relationship = relationship,
                age = age,
                gender = gender,
                dob = birthday,
                allergies = allergies,
                medications = medications
            )

            val callSubject = CallSubject(appointId, callName, details)
            val element = gson.toJsonTree(callSubject)
            val callSubjectObj = element as JsonObject
            // Only positive ids are kept; a new subject is sent with no id key at all.
            if (appointId <= 0) callSubjectObj.remove("id")

            callSubjectObj
        }

        // Drop the detail fields that are hidden in this build
        callSubjectObj?.let { subjectObj ->
            val detailsObj = subjectObj.getAsJsonObject("details")
            // Null for Myself, since details is absent there, so nothing is removed in that case.
            detailsObj?.let {
                if (!IS_SHOW_AGE) detailsObj.remove("age")
                if (!IS_SHOW_GENDER) detailsObj.remove("gender")
                if (!IS_SHOW_BIRTHDAY) detailsObj.remove("dob")
                if (!IS_SHOW_ALLERGIES) detailsObj.remove("allergies")
                if (!IS_SHOW_MEDICATIONS) detailsObj.remove("medications")
            }

        }
        return callSubjectObj
    }

    /**
     * Each call builds a new adapter of subject names, and setting a new adapter on the spinner
     * resets its selection.
     */
    override fun invalidate() {
        val callSubjectNamesList = callSubjects.map { it.name }

        val adapter = ArrayAdapter(
            context,
            R.layout.simple_text_row,
            callSubjectNamesList
        )
        adapter.setDropDownViewResource(R.layout.checked_text_view_single_choice)
        call_subject_spinner.adapter = adapter

        super.invalidate()
    }

    /**
     * Clears the list in place and adds Myself back first, so index 0 of the spinner is always
     * Myself after this call.
     */
    fun setCallSubjects(callSubjectJSONArray: JSONArray) {
        callSubjects.clear()

        callSubjects.add(mySelfSubject)


        for (i in 0 until callSubjectJSONArray.length()) {
            val callSubjectString = callSubjectJSONArray.getString(i)
            // Each array element is read as a JSON string and mapped onto CallSubject by Gson.
            val callSubject = gson.fromJson(callSubjectString, CallSubject::class.java)
            callSubjects.add(callSubject)
        }

        invalidate()
    }
}

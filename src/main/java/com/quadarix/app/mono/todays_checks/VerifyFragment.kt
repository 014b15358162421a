/*
 * Shows the tasks pending verification for the area and procedure saved in preferences, lets the
 * user tick some or all of them, and passes the ticked ones to VerificationTask. onCreateView
 * picks the layout and wires select-all. onViewCreated loads the list and wires the submit button.
 * onActivityCreated then applies the layout manager and the permission-dependent visibility.
 * listFilter links loading to submitting, and the selection travels as JSON in preferences.
 */
package com.quadarix.app.mono.todays_checks

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.quadarix.app.mono.R
import com.quadarix.app.mono.main.BaseTaskService
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.utils.LogUtils

class VerifyFragment : Fragment() {

    /**
     * Layout configuration read once in onCreateView; it is -1 when the preference is missing.
     */
    private var oldNewValue: Int = 0
    lateinit var adapter: ListaTaskVerificationAdapter
    val preferences: PrefManager by lazy {
        PrefManager.getInstance()
    }
    /**
     * These are the unsorted filtered tasks, which are the same objects as the adapter's sorted
     * copy, so a checked flag set on an item is seen through either list.
     */
    lateinit var listFilter : List<TaskAndInstructionObject>

    lateinit var selectall:Button

    /**
     * Rebuilds listFilter and the adapter from the current task occurrences, and returns at once
     * when the fragment has no view. An item is kept only if its procedure and area exactly equal
     * the trimmed preference values and it is pending verification.
     */
    fun loadVerifyTasks() {
        val recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerview) ?: return
        val area = preferences.getString("AreaCodePrime", "").trim()
        val procedure = preferences.getString("Procedure", "").trim()
        LogUtils.log("VerifyFragment [ onResume ] Area = '$area' Procedure = '$procedure'")
        val siteTaskList = BaseTaskService.taskOccurrencePrimeRS.list()
        val taskAndInstructionObjectList: MutableList<TaskAndInstructionObject> = mutableListOf()
        for (item in siteTaskList) {
            if (procedure == item.procedureName && area == item.areaCode) {
                if (item.isPendingVerification) {
                    taskAndInstructionObjectList.add(item)
                }
            }
        }

        listFilter = taskAndInstructionObjectList

        if (taskAndInstructionObjectList.isEmpty()) {

            recyclerView.visibility = RecyclerView.GONE
            requireView().findViewById<TextView>(R.id.notasksavailable).visibility = TextView.VISIBLE
            selectall.visibility = Button.INVISIBLE
            requireView().findViewById<Button>(R.id.performselected).visibility = Button.INVISIBLE
        } else {

            requireView().findViewById<Button>(R.id.performselected).visibility = Button.VISIBLE
            selectall.visibility = Button.VISIBLE
            recyclerView.visibility = RecyclerView.VISIBLE
            requireView().findViewById<TextView>(R.id.notasksavailable).visibility = TextView.GONE
            // Only the adapter's list is sorted. Tasks described "B" then "A" show as A, B, while
            // listFilter keeps B, A, so the submitted JSON follows service order, not screen
            // order.
            val taskAndInstructionObjectListSorted = taskAndInstructionObjectList.sortedBy { it.taskDescription }
            adapter = ListaTaskVerificationAdapter(taskAndInstructionObjectListSorted)
            // Every reload starts with nothing ticked.
            adapter.setAllChecked(false)
            recyclerView.adapter = adapter
            adapter.notifyDataSetChanged()
        }
        // Without the permission every reload keeps the list and its buttons hidden.
        if (!preferences.getBoolean("VerifyPermission")) {
            recyclerView.visibility = RecyclerView.INVISIBLE
            selectall.visibility = Button.INVISIBLE
            requireView().findViewById<Button>(R.id.performselected).visibility = Button.INVISIBLE
        }
    }


    /**
     * Loads the list once, and each tap on the submit button rebuilds listChecked from listFilter,
     * so no items are left over from an earlier submission.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadVerifyTasks()

        requireView().findViewById<Button>(R.id.performselected).setOnClickListener {

            listChecked.clear()
            for(item in listFilter){
                if(item.checked){
                    listChecked.add(item)
                }
            }

            if(listChecked.size == 0) {
                // no tasks selected
                Toast.makeText(context, "No tasks selected", Toast.LENGTH_LONG).show()
            }else {
                // The ticked tasks are serialized and flagged in preferences before the activity
                // starts, because the intent carries no extras.
                val tasks = Gson().toJson(listChecked)

                preferences.putString("ListTasksVerificationChecked", tasks)
                preferences.putBoolean("TasksVerificationChecked", true)

                val intent = Intent(activity, VerificationTask::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Runs after onViewCreated, so its visibility settings are applied after the first
     * loadVerifyTasks. Clearing TasksVerificationChecked here keeps the flag true only between a
     * submit and the next time this runs.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        preferences.putBoolean("TasksVerificationChecked", false)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // With no item animator, select-all and reloads redraw rows without animation.
        recyclerView.itemAnimator = null
        LogUtils.log("Permission verify: ${preferences.getBoolean("VerifyPermission")}")
        if (preferences.getBoolean("VerifyPermission")) {
            recyclerView.visibility = RecyclerView.VISIBLE
            requireView().findViewById<TextView>(R.id.permissionrequired).visibility =
                TextView.GONE
        } else {
            recyclerView.visibility = RecyclerView.INVISIBLE
            requireView().findViewById<TextView>(R.id.permissionrequired).visibility =
                TextView.VISIBLE
            requireView().findViewById<TextView>(R.id.notasksavailable).visibility =
                TextView.GONE
        }
    }

    /**
     * Ticked tasks from the last submit tap, cleared and refilled on each tap.
     */
    val listChecked = ArrayList<TaskAndInstructionObject>()
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A missing key reads as -1, which, like any value other than 1 or -2, selects
        // fragment_verify_new.
        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1)
        // Configurations 1 and -2 use the original layout
        val view = if (oldNewValue != 1 && oldNewValue != -2) {
            inflater.inflate(R.layout.fragment_verify_new, container, false)
        } else {
            inflater.inflate(R.layout.fragment_verify, container, false)
        }
        selectall = view.findViewById(R.id.selectall)
        selectall.setOnClickListener {
            // Ticks every row of the current adapter.
            adapter.setAllChecked(true)

        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

/*
 * Lists the pending tasks for the procedure and area stored in preferences, and hands the ones the
 * user picks to TodayTaskActionActivity. onCreateView picks the layout and wires select-all.
 * onActivityCreated sets up the RecyclerView, then calls loadPerformTasks to fill listFilter and
 * build the adapter, then calls updateButtonVisibility. The lateinit fields listFilter and adapter
 * are shared by these methods and the click handlers, which assume loadPerformTasks has already
 * set them. One chosen task travels through preferences, a static on ListaTaskAdapter and an
 * intent extra; several travel as JSON in preferences.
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

class PerformFragment : Fragment() {

    private var buttonShow = false
    private var countTask: Int = 0
    private var oldNewValue: Int = 0
    lateinit var selectall: Button
    lateinit var adapter: ListaTaskAdapter
    lateinit var listFilter: List<TaskAndInstructionObject>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // A missing key reads as -1. Only 1 and -2 select fragment_verify; any other value,
        // including -1 and 0, selects fragment_verify_new.
        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1)
        val rootView = if (oldNewValue != 1 && oldNewValue != -2) {
            inflater.inflate(R.layout.fragment_verify_new, container, false)
        } else {
            inflater.inflate(R.layout.fragment_verify, container, false)
        }

        selectall = rootView.findViewById(R.id.selectall)
        // This uses adapter, which is assigned only in loadPerformTasks, so a click before that
        // has run would touch an uninitialized lateinit.
        selectall.setOnClickListener {
            adapter.setAllChecked(true)
        }
        return rootView
    }

    /**
     * Clears the static isSelectedAll flag of ListaTaskAdapter, which is shared by every adapter
     * instance, so it does not stay set once this fragment is stopped.
     */
    override fun onStop() {
        // Call the superclass method first
        super.onStop()
        // Reset the select-all flag
        if (ListaTaskAdapter.isSelectedAll) ListaTaskAdapter.isSelectedAll = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Shows selectall and performselected only when more than one task is of type J or C. Three
     * tasks with two of type J show both buttons; three tasks with one C hide them. Because it
     * runs after loadPerformTasks, it overrides the visibility that method set. For example, two
     * tasks that are neither J nor C end up with both buttons hidden.
     */
    fun updateButtonVisibility() {
        val size = listFilter.size
        // With one task or none, buttonShow stays false.
        buttonShow = false
        if (size > 1) {
            // Liczymy zadania typu J lub C
            countTask = 0
            for (task in listFilter) {
                if (task.taskTypeCode in listOf("J", "C")) {
                    countTask++
                }
            }
            buttonShow = countTask > 1
        }

        // Ustaw widoczność przycisków w zależności od wartości buttonShow
        if (buttonShow) {
            selectall.visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.performselected).visibility = View.VISIBLE
        } else {
            selectall.visibility = View.GONE
            requireView().findViewById<Button>(R.id.performselected).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the J/C visibility rule to the current listFilter without reloading the tasks.
        updateButtonVisibility()
    }

    fun loadPerformTasks() {

        // Returns quietly if the view or RecyclerView is gone, leaving listFilter and adapter as
        // they were.
        val rootView = view ?: return
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.recyclerview) ?: return

        // Both values are trimmed and default to an empty string. An exact match on procedure and
        // area, plus isPending, is needed for a task to be kept.
        val currentArea = PrefManager.getInstance().getString("AreaCodePrime", "").trim()
        val currentProcedure = PrefManager.getInstance().getString("Procedure", "").trim()

        // Filtrujemy tylko aktywne zadania z wybranej procedury i obszaru
        val filteredTasks = BaseTaskService.taskOccurrencePrimeRS.list()
            .filter { task ->
                task.procedureName == currentProcedure && task.areaCode == currentArea && task.isPending
            }

        // listFilter keeps the filtered order, while the adapter gets a sorted copy, so the
        // perform handler walks tasks in filter order rather than display order.
        listFilter = filteredTasks
        if (filteredTasks.isEmpty()) {
            recyclerView.visibility = View.GONE
            rootView.findViewById<TextView>(R.id.notasksavailable).text =
                "There are no Tasks to perform, please check Verify"
            rootView.findViewById<TextView>(R.id.notasksavailable).visibility = View.VISIBLE
            selectall.visibility = View.GONE
            rootView.findViewById<Button>(R.id.performselected).visibility = View.INVISIBLE
        } else {
            // With one task the multi-select buttons are hidden, although the list is still shown.
            if (filteredTasks.size == 1) {
                rootView.findViewById<Button>(R.id.performselected).visibility = View.INVISIBLE
                selectall.visibility = View.GONE
                rootView.findViewById<RecyclerView>(R.id.recyclerview).visibility = View.VISIBLE
                rootView.findViewById<TextView>(R.id.notasksavailable).visibility = View.GONE
                adapter = ListaTaskAdapter(listFilter.sortedWith(
                    compareBy<TaskAndInstructionObject>{
                    // The key is false for J or C and sorts first, then by description. For
                    // example, [X "a", J "b"] becomes [J "b", X "a"].
                    it.taskTypeCode != "J" && it.taskTypeCode != "C"
                    }.thenBy { it.taskDescription }
                ))
                // Starts every newly built list with nothing selected.
                adapter.setAllChecked(false)
                rootView.findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter
                adapter!!.notifyDataSetChanged()
            } else {
                rootView.findViewById<Button>(R.id.performselected).visibility = View.VISIBLE
                selectall.visibility = View.VISIBLE
                rootView.findViewById<RecyclerView>(R.id.recyclerview).visibility = View.VISIBLE
                rootView.findViewById<TextView>(R.id.notasksavailable).visibility = View.GONE
                adapter = ListaTaskAdapter(listFilter.sortedWith(compareBy<TaskAndInstructionObject> {
                    it.taskTypeCode != "J" && it.taskTypeCode != "C"
                }.thenBy { it.taskDescription }))
                adapter.setAllChecked(false)
                rootView.findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter
                adapter!!.notifyDataSetChanged()
            }
        }

    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.itemAnimator = null  // Wyłącza animację
        // Calls view!!, which relies on onCreateView having returned a view.
        view!!.findViewById<TextView>(R.id.permissionrequired).visibility = View.GONE
        // TasksChecked is set true only on the multi-task path below, so it begins as false on
        // each creation.
        PrefManager.getInstance().putBoolean("TasksChecked", false)
        loadPerformTasks()

        // Runs after loadPerformTasks so the J/C count has the final say over button visibility.
        updateButtonVisibility() // Ensure the correct visibility

        requireView().findViewById<Button>(R.id.performselected).setOnClickListener {
            val tasksLisToPerform = arrayListOf<TaskAndInstructionObject>()
            // Collects tasks whose checked flag is set, reading them from listFilter.
            for (i in 0 until listFilter.size) {
                if (listFilter[i].checked)
                    tasksLisToPerform.add(listFilter[i])
            }
            if (tasksLisToPerform.size == 0) {
                Toast.makeText(requireActivity(), "No tasks selected", Toast.LENGTH_LONG).show()
            } else if (tasksLisToPerform.size == 1) {
                // One task goes by its id, both as an intent extra and under TaskIdImage, and by
                // the static object set on ListaTaskAdapter, with TasksChecked false.
                PrefManager.getInstance().putBoolean("TasksChecked", false)
                val intent = Intent(requireContext(), TodayTaskActionActivity::class.java)
                PrefManager.getInstance().putString("CategoryName", tasksLisToPerform[0].categoryName)
                ListaTaskAdapter.setObject(tasksLisToPerform[0])
                PrefManager.getInstance().putInt(
                    "TaskIdImage",
                    tasksLisToPerform[0].taskId
                )
                intent.putExtra("TaskId", tasksLisToPerform[0].taskId)
                startActivity(intent)
            } else {
                val gson = Gson()
                // Two or more tasks are serialized with Gson into ListTasksChecked, and
                // TasksChecked is set true so the next screen takes the list path.
                val json: String = gson.toJson(tasksLisToPerform)
                PrefManager.getInstance().putString("ListTasksChecked", json)
                PrefManager.getInstance().putBoolean("TasksChecked", true)
                val intent = Intent(requireContext(), TodayTaskActionActivity::class.java)
                startActivity(intent)
            }
        }
    }
}

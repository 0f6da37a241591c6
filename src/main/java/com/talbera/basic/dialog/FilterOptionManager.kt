package com.talbera.basic.dialog

import android.view.View

/**
 * One group of filter options, each a view under an id: the chosen one is shown selected; 0 means
 * none is chosen.
 */
class FilterOptionManager {
    private val options = LinkedHashMap<Int, View>()
    private var selectedId = 0

    fun register(id: Int, view: View) {
        options[id] = view
    }

    /** Chooses the option, or clears the choice when it was already chosen; returns the choice. */
    fun select(id: Int): Int {
        initSelection(if (selectedId == id) 0 else id)
        return selectedId
    }

    fun initSelection(id: Int) {
        selectedId = id
        options.forEach { (key, view) -> view.isSelected = key == id }
    }

    fun reset() = initSelection(0)
}

package com.talbera.basic.dialog

import android.view.View

/**
 * One choice among a filter dialog's option views, each registered under its code: the chosen
 * view is selected (its look comes from state lists); choosing it again clears the choice to 0.
 */
class FilterOptionManager {
    private val options = linkedMapOf<Int, View>()
    private var selected = 0

    fun register(code: Int, view: View) {
        options[code] = view
    }

    fun initSelection(code: Int) {
        selected = code
        refresh()
    }

    /** Chooses [code], or clears the choice when it is already chosen; returns the choice. */
    fun select(code: Int): Int {
        selected = if (selected == code) 0 else code
        refresh()
        return selected
    }

    fun reset() = initSelection(0)

    private fun refresh() = options.forEach { (code, view) -> view.isSelected = code == selected }
}

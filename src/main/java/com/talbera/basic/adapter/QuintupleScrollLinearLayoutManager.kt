package com.talbera.basic.adapter

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/** The LinearLayoutManager a [QuintupleSnapHelper] list scrolls in groups of five with. */
class QuintupleScrollLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout)

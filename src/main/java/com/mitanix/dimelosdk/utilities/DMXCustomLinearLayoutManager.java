package com.mitanix.dimelosdk.utilities;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

// LinearLayoutManager of the card carousel (the RecyclerView argument is the list it serves)
public class DMXCustomLinearLayoutManager extends LinearLayoutManager {

    public DMXCustomLinearLayoutManager(Context context, RecyclerView recyclerView, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}

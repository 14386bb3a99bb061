/*
 * Fragment that shows a label with its section number. The number is stored in the arguments
 * Bundle, so it is still there when the framework recreates the fragment through the no-arg
 * constructor.
 */
package com.lannelor.shared.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lannelor.shared.R;

public class PlaceHolderFragment extends Fragment {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    
    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static PlaceHolderFragment newInstance(int sectionNumber) {
        PlaceHolderFragment fragment = new PlaceHolderFragment();
        Bundle product = new Bundle();
        product.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(product);
        return fragment;
    }
    
    /**
     * Must stay public and empty for recreation; data goes through newInstance and its arguments.
     */
    public PlaceHolderFragment() {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.placeholder_fragment, container, false);
        TextView textView = (TextView) rootView.findViewById(R.id.section_label);
        // Falls back to 1 when no arguments were set.
        textView.setText("Hello world from section: " + (getArguments() != null ? getArguments().getInt(ARG_SECTION_NUMBER) : 1));
        return rootView;
    }

}

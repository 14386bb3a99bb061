/*
 * Builds the startup screen view by inflating the startup layout and filling in its logo text,
 * logo image and version label. It is not attached to the container, because the fragment manager
 * does that.
 */
package com.lannelor.activity.image;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lannelor.handydsa.R;
import com.lannelor.shared.util.BaseUIUtil;

public class StartupFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.startup, container, false);

        TextView logo = v.findViewById(R.id.text_launch_logo);
        logo.setText("HandyKey");

        ImageView img = v.findViewById(R.id.image_launch_logo);
        img.setImageResource(R.drawable.ib_icon);

        TextView version = v.findViewById(R.id.text_version);
        // The version label is a fixed string with the beta suffix appended.
        version.setText("8.4.794" + BaseUIUtil.betaSuffixIfNeeded());

        return v;
    }

}

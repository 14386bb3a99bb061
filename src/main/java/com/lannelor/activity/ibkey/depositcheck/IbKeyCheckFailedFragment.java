/*
 * Result screen for a failed check deposit: a fixed title and message, an error icon, an optional
 * check image, a list of reasons and a done button that goes back. The reasons come from the
 * arguments set in createFragment and are shown by an array-backed RecyclerView adapter. The image
 * can arrive through setCheckImage before or after the view exists. It is kept in a field and
 * applied by initCheckUI once the image views are found.
 */
package com.lannelor.activity.ibkey.depositcheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.ibkey.IbKeyAlertFragment;
import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;

public class IbKeyCheckFailedFragment extends IbKeyBaseFragment
{
    /**
     * Argument key for the reasons array; onCreateGuarded is not overridden, so the array is read
     * straight from the arguments when the view is built.
     */
    private static final String REASONS = "IbKeyCheckFailedFragment.reasons";

    @Nullable
    private ImageView m_resultIV;
    @Nullable
    private ImageView m_checkIV;
    @Nullable
    private Bitmap m_image;

    public static IbKeyCheckFailedFragment createFragment(@NonNull String[] reasons)
    {
        IbKeyCheckFailedFragment fragment = new IbKeyCheckFailedFragment();

        Bundle arguments = new Bundle();
        arguments.putStringArray(REASONS, reasons);

        fragment.setArguments(arguments);
        return fragment;
    }

    @NonNull
    @UiThread
    @Override
    public View onCreateViewGuarded(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.ibkey_check_failed_fragment, container, false);

        TextView titleTV = (TextView)view.findViewById(R.id.titleTextView);
        titleTV.setText(R.string.IBKEY_DEPOSITCHECK_FAILED_TITLE);

        TextView msgTV = (TextView)view.findViewById(R.id.messageTextView);
        msgTV.setText(R.string.IBKEY_DEPOSITCHECK_FAILED_MESSAGE);

        m_resultIV = (ImageView)view.findViewById(R.id.resultImageView);
        m_resultIV.setImageResource(IbKeyAlertFragment.errorImage());

        m_checkIV = (ImageView)view.findViewById(R.id.checkImageView);
        // Applies an image passed to setCheckImage before the view existed.
        initCheckUI();

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.reasonRecyclerView);
        // The array is handed to the adapter directly; its length sets the row count.
        String[] reasons = getArguments().getStringArray(REASONS);
        RecyclerView.Adapter<?> adapter = new ReasonAdapter(getContext(), reasons);
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Done behaves like a back press, leaving the result screen through the activity's
                // normal back handling.
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    @Override
    public void onDestroyViewGuarded()
    {
        super.onDestroyViewGuarded();

        // With m_checkIV null, setCheckImage only stores the bitmap and skips initCheckUI.
        m_resultIV = null;
        m_checkIV = null;
    }

    @Override
    public void onDestroyGuarded()
    {
        super.onDestroyGuarded();

        m_image = null;
    }

    /**
     * The error icon is shown only together with a check image; with m_image null, both the icon
     * and the check picture are hidden.
     */
    @UiThread
    private void initCheckUI()
    {
        if (m_image != null)
        {
            m_resultIV.setVisibility(View.VISIBLE);
            m_checkIV.setImageBitmap(m_image);
            m_checkIV.setVisibility(View.VISIBLE);
        }
        else
        {
            m_resultIV.setVisibility(View.GONE);
            m_checkIV.setImageBitmap(null);
            m_checkIV.setVisibility(View.GONE);
        }
    }

    public void setCheckImage(@Nullable Bitmap image)
    {
        m_image = image;

        // Before the view exists, the image is just kept; onCreateViewGuarded applies it later.
        if (m_checkIV != null)
            initCheckUI();
    }

    /**
     * Gives each reason one row, using the platform's one-line list item layout.
     */
    public static class ReasonAdapter extends RecyclerView.Adapter<ReasonAdapter.ViewHolder>
    {
        @NonNull
        public final LayoutInflater m_inflater;
        @NonNull
        public final String[] m_reasons;

        public ReasonAdapter(@NonNull Context context, @NonNull String[] reasons)
        {
            // The inflater is taken from the given context's system service, so rows use that
            // context's theme.
            m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            m_reasons = reasons;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = m_inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            // RecyclerView asks only for positions below getItemCount, so the index stays within
            // the array.
            holder.m_textView.setText(m_reasons[position]);
        }

        @Override
        public int getItemCount()
        {
            return m_reasons.length;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder
        {
            public final TextView m_textView;

            public ViewHolder(View itemView)
            {
                super(itemView);
                // text1 is the id of the single TextView in android.R.layout.simple_list_item_1.
                m_textView = (TextView)itemView.findViewById(android.R.id.text1);
            }
        }
    }
}

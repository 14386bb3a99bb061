/*
 * Shows the details of one deposited check: account, amount, date, status, an optional status
 * message, request id, routing and account numbers, and the check's image. setCheck can run before
 * or after the view exists, so the check and image are kept in fields. Whichever comes second,
 * onViewCreatedGuarded or setCheck, fills the views through initCheckUI. Theme colors are resolved
 * once in onCreateGuarded and passed to the model to color the amount and status text. View
 * references are dropped in onDestroyViewGuarded, but the check stays for the next view.
 */
package com.lannelor.activity.ibkey.depositcheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.model.depositcheck.IbKeyCheckDetails;
import com.lannelor.shared.util.BaseUIUtil;

import org.json.JSONException;

public class IbKeyCheckDetailsFragment extends IbKeyBaseFragment
{
    /**
     * Resolved in onCreateGuarded, which runs before any view exists, so they are set by the time
     * initCheckUI reads them.
     */
    private int m_negativeFgColor;
    private int m_positiveFgColor;
    private int m_secondaryFgColor;

    @Nullable
    private IbKeyCheckDetails m_check;
    @Nullable
    private Bitmap m_image;

    @Nullable
    private ProgressBar m_updatingPB;
    @Nullable
    private TextView m_amountTV;
    @Nullable
    private TextView m_statusTV;
    @Nullable
    private TextView m_statusMessageTV;
    @Nullable
    private TextView m_accountTV;
    @Nullable
    private TextView m_dateTV;
    @Nullable
    private TextView m_idTV;
    @Nullable
    private TextView m_checkRoutingNumberTV;
    @Nullable
    private TextView m_checkAccountNumberTV;
    @Nullable
    private ImageView m_checkIV;

    public static IbKeyCheckDetailsFragment createFragment()
    {
        return new IbKeyCheckDetailsFragment();
    }

    @Override
    public void onCreateGuarded(@Nullable Bundle savedInstanceState)
    {
        super.onCreateGuarded(savedInstanceState);

        // Colors come from the inflater's context, so they follow the theme the fragment's views
        // are inflated with.
        Context context = getLayoutInflater().getContext();
        m_negativeFgColor = BaseUIUtil.getColorFromTheme(context, R.attr.negative);
        m_positiveFgColor = BaseUIUtil.getColorFromTheme(context, R.attr.positive);
        m_secondaryFgColor = BaseUIUtil.getColorFromTheme(context, R.attr.secondary_text);
    }

    @NonNull
    @UiThread
    @Override
    public View onCreateViewGuarded(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.ibkey_check_details_fragment, container, false);
    }

    @Override
    public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState) throws JSONException
    {
        super.onViewCreatedGuarded(view, savedInstanceState);

        m_checkIV = (ImageView)view.findViewById(getCheckImageViewId());
        m_updatingPB = (ProgressBar)view.findViewById(getProgressBarId());

        // The stub id comes from an overridable getter, and the content layout is set just before
        // inflating. A ViewStub inflates only once, but each new view hierarchy brings a fresh
        // stub.
        ViewStub stub = (ViewStub)view.findViewById(getContentViewStubId());
        stub.setLayoutResource(R.layout.ibkey_check_details_content);
        View content = stub.inflate();

        m_accountTV = (TextView)content.findViewById(R.id.accountValue);
        m_amountTV = (TextView)content.findViewById(R.id.amountValue);
        m_dateTV = (TextView)content.findViewById(R.id.dateValue);
        m_statusTV = (TextView)content.findViewById(R.id.statusValue);
        m_statusMessageTV = (TextView)content.findViewById(R.id.statusMessageValue);
        m_idTV = (TextView)content.findViewById(R.id.requestIdValue);
        m_checkRoutingNumberTV = (TextView)content.findViewById(R.id.checkRoutingNumberValue);
        m_checkAccountNumberTV = (TextView)content.findViewById(R.id.checkAccountNumberValue);

        // Covers a setCheck call made while no view existed; if the check arrives later, setCheck
        // fills the views itself.
        if (m_check != null)
            initCheckUI(m_check);
    }

    @Override
    public void onDestroyViewGuarded()
    {
        super.onDestroyViewGuarded();

        // Clearing m_updatingPB makes later setCheck calls only store the data instead of writing
        // to a destroyed hierarchy.
        m_updatingPB = null;
        m_checkIV = null;
        m_accountTV = null;
        m_amountTV = null;
        m_dateTV = null;
        m_statusTV = null;
        m_statusMessageTV = null;
        m_idTV = null;
        m_checkRoutingNumberTV = null;
        m_checkAccountNumberTV = null;
    }

    @Override
    public void onDestroyGuarded()
    {
        super.onDestroyGuarded();

        // The image survives view recreation alongside m_check and is released only with the
        // fragment.
        m_image = null;
    }

    /**
     * Hides the image view and clears its bitmap when there is no image, so a picture from an
     * earlier check never lingers.
     */
    @UiThread
    private void initCheckImage()
    {
        if (m_image != null)
        {
            m_checkIV.setImageBitmap(m_image);
            m_checkIV.setVisibility(View.VISIBLE);
        }
        else
        {
            m_checkIV.setImageBitmap(null);
            m_checkIV.setVisibility(View.GONE);
        }
    }

    /**
     * Needs the views from onViewCreatedGuarded: every view field here is used without a null
     * check.
     */
    @UiThread
    private void initCheckUI(@NonNull IbKeyCheckDetails check)
    {
        m_updatingPB.setVisibility(check.isUpdating() ? View.VISIBLE : View.GONE);

        m_accountTV.setText(check.getAccount().getIdText());
        m_amountTV.setText(check.getAmount(m_positiveFgColor, m_secondaryFgColor));
        m_dateTV.setText(check.getDateTime());
        m_statusTV.setText(check.getInfo(m_negativeFgColor, m_secondaryFgColor));

        CharSequence statusMessage = check.getSecondaryInfo();

        // A null secondary info hides the row entirely instead of leaving a blank line.
        if (statusMessage == null)
        {
            m_statusMessageTV.setVisibility(View.GONE);
        }
        else
        {
            m_statusMessageTV.setVisibility(View.VISIBLE);
            m_statusMessageTV.setText(statusMessage);
        }

        m_idTV.setText(Long.toString(check.getId()));
        m_checkRoutingNumberTV.setText(check.getRoutingNumber());
        m_checkAccountNumberTV.setText(check.getAccountNumber());

        initCheckImage();
    }

    /**
     * All view fields are set and cleared together, so m_updatingPB being non-null means the whole
     * view is ready to fill.
     */
    public void setCheck(@NonNull IbKeyCheckDetails check, @Nullable Bitmap image)
    {
        m_check = check;
        m_image = image;

        if (m_updatingPB != null)
            initCheckUI(m_check);
    }

    /**
     * Only the front image is shown; null images means no picture, which initCheckImage turns into
     * a hidden image view.
     */
    public void setCheck(@NonNull IbKeyCheckDetails check,
                         @Nullable com.lannelor.activity.ibkey.directdebit.ImageFragment.CheckImages images)
    {
        Bitmap front = images != null ? images.getFront() : null;
        setCheck(check, front);
    }

    /**
     * onViewCreatedGuarded finds the image view, progress bar and content stub through these
     * getters rather than fixed ids.
     */
    @IdRes
    public int getCheckImageViewId()
    {
        return R.id.checkImageView;
    }

    @IdRes
    public int getContentViewStubId()
    {
        return R.id.contentViewStub;
    }

    @IdRes
    public int getProgressBarId()
    {
        return R.id.updatingProgressBar;
    }

    @Override
    public int getTitleTextResId()
    {
        return R.string.IBKEY_DEPOSITCHECK_DETAILS_TITLE;
    }
}

/*
 * Holds the order-edit screen's UI state on top of the shared base state: which sections are
 * expanded, the partition id and some view flags. It saves this state in a Parcel so it survives
 * recreation. writeToParcel writes the base fields first, then each flag as an int through
 * BaseOrderEditState.toStream, and the Parcel constructor reads them back with fromStream in the
 * same order. A new field must be added at the same position in both methods, or every later field
 * is read from the wrong slot.
 */
package com.lannelor.activity.orders;

import android.os.Parcel;
import android.os.Parcelable;

import com.lannelor.shared.activity.orders.BaseOrderEditState;
import com.connection.util.BaseUtils;

public class OrderEditState extends BaseOrderEditState {
    /**
     * New states start with legs expanded and simple view compatibility on, and every other flag
     * is false. A state read from a Parcel takes all its flags from the Parcel instead.
     */
    public boolean m_legsExpanded = true;
    public boolean m_performanceDetailsExpanded;
    public boolean m_bondDetailsExpanded;
    public boolean m_comparableBondsExpanded;
    public boolean m_attachedOrderExpanded;
    public boolean m_ibotExpanded;
    public boolean m_previewOrderExpanded;
    public boolean m_expandPreview;
    public String m_partitionId;
    public boolean m_chartTraderShown;
    public boolean m_simpleViewCompatibilityState = true;
    public boolean m_conditionsExpanded;

    @SuppressWarnings("WeakerAccess")
    public static final Parcelable.Creator<OrderEditState> CREATOR = new Parcelable.Creator<OrderEditState>() {
        @Override
        public OrderEditState createFromParcel(Parcel in) {
            return new OrderEditState(in);
        }

        @Override
        public OrderEditState[] newArray(int size) {
            return new OrderEditState[size];
        }
    };

    public String partitionId() {
        return m_partitionId;
    }

    public void partitionId(String partitionId) {
        m_partitionId = partitionId;
    }

    public void legsExpanded(boolean legsExpanded) {
        this.m_legsExpanded = legsExpanded;
    }

    public boolean legsExpanded() {
        return m_legsExpanded;
    }

    public void performanceDetailsExpanded(boolean performanceDetailsExpanded) {
        this.m_performanceDetailsExpanded = performanceDetailsExpanded;
    }

    public boolean performanceDetailsExpanded() {
        return m_performanceDetailsExpanded;
    }

    public void bondDetailsExpanded(boolean bondDetailsExpanded) {
        this.m_bondDetailsExpanded = bondDetailsExpanded;
    }

    public boolean bondDetailsExpanded() {
        return m_bondDetailsExpanded;
    }

    public void comparableBondsExpanded(boolean comparableBondsExpanded) {
        this.m_comparableBondsExpanded = comparableBondsExpanded;
    }

    public boolean comparableBondsExpanded() {
        return m_comparableBondsExpanded;
    }

    public void attachedOrderExpanded(boolean attachedOrderExpanded) {
        this.m_attachedOrderExpanded = attachedOrderExpanded;
    }

    public boolean attachedOrderExpanded() {
        return m_attachedOrderExpanded;
    }

    public void previewOrderExpanded(boolean previewOrderExpanded) {
        this.m_previewOrderExpanded = previewOrderExpanded;
    }

    public boolean previewOrderExpanded() {
        return m_previewOrderExpanded;
    }

    public void ibotExpanded(boolean ibotExpanded) {
        this.m_ibotExpanded = ibotExpanded;
    }

    public boolean ibotExpanded() {
        return m_ibotExpanded;
    }

    public void conditionsExpanded(boolean conditionsExpanded) {
        this.m_conditionsExpanded = conditionsExpanded;
    }

    public boolean conditionsExpanded() {
        return m_conditionsExpanded;
    }

    public void chartTraderShown(boolean chartTraderShown) {
        m_chartTraderShown = chartTraderShown;
    }

    public void simpleViewCompatibilityState(boolean value) {
        m_simpleViewCompatibilityState = value;
    }

    public boolean simpleViewCompatibilityState() {
        return m_simpleViewCompatibilityState;
    }

    public OrderEditState() {
        super();
    }

    public OrderEditState(Parcel in) {
        // The base class reads its own fields first, so the reads below start exactly where the
        // subclass part written by writeToParcel begins.
        super(in);
        m_legsExpanded = fromStream(in);
        m_performanceDetailsExpanded = fromStream(in);
        m_bondDetailsExpanded = fromStream(in);
        m_comparableBondsExpanded = fromStream(in);
        m_attachedOrderExpanded = fromStream(in);
        m_ibotExpanded = fromStream(in);
        m_previewOrderExpanded = fromStream(in);
        m_expandPreview = fromStream(in);
        String partitionId = in.readString();
        // Any partition id that BaseUtils.isNull treats as null is stored as a real null.
        m_partitionId = BaseUtils.isNull(partitionId) ? null : partitionId;
        m_chartTraderShown = fromStream(in);
        m_simpleViewCompatibilityState = fromStream(in);
        m_conditionsExpanded = fromStream(in);
    }

    @Override
    public int describeContents() {
        // Returns zero because the state holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields are written first, matching the super(in) call in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeInt(BaseOrderEditState.toStream(m_legsExpanded));
        dest.writeInt(BaseOrderEditState.toStream(m_performanceDetailsExpanded));
        dest.writeInt(BaseOrderEditState.toStream(m_bondDetailsExpanded));
        dest.writeInt(BaseOrderEditState.toStream(m_comparableBondsExpanded));
        dest.writeInt(BaseOrderEditState.toStream(m_attachedOrderExpanded));
        dest.writeInt(BaseOrderEditState.toStream(m_ibotExpanded));
        dest.writeInt(BaseOrderEditState.toStream(m_previewOrderExpanded));
        dest.writeInt(BaseOrderEditState.toStream(m_expandPreview));
        // An empty string is written in place of any value that BaseUtils.isNotNull rejects, so
        // this slot always holds a string for the reader.
        dest.writeString(BaseUtils.isNotNull(m_partitionId) ? m_partitionId : "");
        dest.writeInt(BaseOrderEditState.toStream(m_chartTraderShown));
        dest.writeInt(BaseOrderEditState.toStream(m_simpleViewCompatibilityState));
        dest.writeInt(BaseOrderEditState.toStream(m_conditionsExpanded));
    }
}

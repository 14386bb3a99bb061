/*
 * Defines a table column that shows the position from a market-data record and, when allowed, an
 * option-exercise zigzag icon that opens an exercise ticket. getMktDataField decides which fields
 * are requested. createViewHolder picks one of two holder variants and wires the click on the
 * position container. The inner holder's getValue formats the text and drives the visibility of
 * the prefix, text and icon. The container becomes clickable only through setZigzagVisibility,
 * which keeps the click in step with whether the icon is shown.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseQuotesTableRow;
import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.sort.Sorter;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ZigzagUtil;

import control.AbstractRecord;
import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import mktdata.MktDataField;

public class PositionColumn extends MktDataColumn {
	/**
	 * True only after the no-arg constructor; it selects the holder variant that hides its prefix,
	 * text and icon when the position is zero.
	 */
	public boolean m_secondLineColumn;
	
	
	/**
	 * Factory for the related-positions table: right-aligned, width from resources, numeric sort,
	 * rendered into the TEXT view of its own cell layout, which is the id the non-second-line
	 * holder reads.
	 */
	public static Column forRelatedPositions() {
		Column col = new PositionColumn("rp.pos", L.getInteger(R.integer.related_positions_position_column_width), 
									Gravity.RIGHT); 
		col.cellResourceId(R.id.TEXT);
		col.cellLayoutId(R.layout.related_pos_text_cell);
		col.sorter(Sorter.DOUBLE_SORTER);
		
		return col;
	}
	
	public PositionColumn() {
		this("no", Integer.MAX_VALUE, Gravity.CENTER_HORIZONTAL); 
		m_secondLineColumn = true;
	}	
	
	public PositionColumn(String name, int width, int alignment) {
		super(name, width, alignment, R.id.position, L.getString(R.string.POS));
	}
	

	@Override
	public Integer[] getMktDataField() {
		// Formatted position is always requested; the other fields are added only when their
		// feature is allowed, so the array holds one to four entries.
		List<Integer> l = new ArrayList<Integer>();
		l.add(MktDataField.FORMATTED_POSITION);
		if (Control.instance().allowedFeatures().allowOptionExercise()) {
			l.add(MktDataField.OPTION_EXERCISE_ZIGZAG);			
		}
		if (Control.instance().allowedFeatures().allowShowPositionContext()) {
			l.add(MktDataField.POSITION_CONTEXT);
		}
		if (Control.instance().allowedFeatures().allowShowPositionContext()) {
			l.add(MktDataField.SHOW_POSITION_CONTEXT);
		}
		Integer[] array = new Integer[l.size()];
		l.toArray(array);

		return array;
		
	}
	
	
	
	@Override
	public ViewHolder createViewHolder(View container) {
		final View positionPrefix = container.findViewById(R.id.position_prefix);
		final View zigzagIcon = container.findViewById(R.id.zigzagIcon);  
		final View positionContainer = container.findViewById(R.id.position_container);
		RecordMktColumnViewHolder viewHolder;
		
		// The second-line holder overrides setVisibility to toggle the prefix, text and zigzag
		// together; the other variant keeps the base setVisibility, which does nothing, so its
		// text stays visible for zero positions.
		if (m_secondLineColumn) {
			viewHolder = new PositionColumnViewHolder(container, R.id.position, zigzagIcon, positionContainer) {
				@Override
				public void setVisibility(int visibility, String optionZigzag) {
					super.setVisibility(visibility, optionZigzag);
					
					positionPrefix.setVisibility(visibility);
					textView().setVisibility(visibility);
					setZigzagVisibility(visibility, optionZigzag);
				}
			};
		} else {
			viewHolder = new PositionColumnViewHolder(container, R.id.TEXT, zigzagIcon, positionContainer);
		}
		
		
		if (zigzagIcon != null) {
			final RecordMktColumnViewHolder viewHolder2 = viewHolder;  // final variable is required within anonymous classes inside methods
			
			positionContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BaseTableRow row = viewHolder2.row();
					// The click acts only while the icon is shown and the holder is bound to a
					// row; the record is read from that row at click time, not when the listener
					// was created.
					if (zigzagIcon.getVisibility() == View.VISIBLE && row != null) {
						AbstractRecord r = MktDataColumn.getTableRowRecord(row);
						ZigzagUtil.openExerciseTicketScreen(r);
					}
				}
			});
						
			// Android's setOnClickListener makes the view clickable, so this resets it;
			// setZigzagVisibility later enables clicks only when the icon is shown.
			positionContainer.setClickable(false);
			
		}
		
		return viewHolder;
	}
	
	
	
	/**
	 * 
	 * ViewHolder for Position column.
	 *
	 */
	public class PositionColumnViewHolder extends RecordMktColumnViewHolder {
		/**
		 * Either may be null when the layout lacks that view; the icon is null-checked before use.
		 */
		public final View m_zigzagIcon, m_positionContainer;
	
		public PositionColumnViewHolder(View container, int textResourceId, View zigzagIcon, View positionContainer) {
			super(container, textResourceId, PositionColumn.this.weight());
			m_zigzagIcon = zigzagIcon;
			m_positionContainer = positionContainer;
		}
	
	
		/**
		 * Empty hook called from getValue and update; subclasses decide which views follow the
		 * visibility.
		 */
		public void setVisibility(int visibility, String optionZigzag) {
		}
		
		/**
		 * For a visible row, ZigzagUtil decides from optionZigzag whether the icon shows and
		 * reports whether the container should take clicks; hidden rows, and layouts without an
		 * icon, leave the container unclickable.
		 */
		public void setZigzagVisibility(int visibility, String optionZigzag) {
			boolean clickable = false;
			
			if (m_zigzagIcon != null) {
				if (visibility== View.VISIBLE) {
					clickable = ZigzagUtil.setZigzagIconVisibility(m_zigzagIcon, optionZigzag);
				}
				else {
					m_zigzagIcon.setVisibility(View.GONE);
				}
				
				m_positionContainer.setClickable(clickable);
			}
			else {
				m_positionContainer.setClickable(false);
			}
			
		}
		
		@Override
		public String getValue(AbstractRecord record) {
			Record r = (Record)record;
			String value = r.formattedPosition();
			BaseUIUtil.accessabilityDescription(textView(), value, "POS_COLUMN");
			// Zero positions are hidden rather than shown: a record whose positionNotZero is false
			// yields GONE for the prefix, text and icon in the second-line variant.
			int visibility = r.positionNotZero()? View.VISIBLE : View.GONE;
			
			setVisibility(visibility, r.optionExerciseZigzag());
			
			return value;
		}
		
		/**
		 * Always true, so getMktDataShowMode treats delayed data as accepted for this column
		 * whatever the row's own setting.
		 */
		@Override public boolean forceAcceptDelayedData(BaseQuotesTableRow mktTableRow) {
			return true;
		}

		@Override public boolean highlightForegroundValue() {
			return false;
		}

		@Override public boolean highlightBackgroundValue() {
			return false;
		}
		
		
		@Override 
		public void update(BaseTableRow comboRow) {
			// Auxiliary rows skip the normal update and only hide the cells, passing an empty
			// zigzag value.
			if (comboRow.auxiliary()) {
				setVisibility(View.GONE, "");
			} else {
				super.update(comboRow);
			}
		}

	}

	
}

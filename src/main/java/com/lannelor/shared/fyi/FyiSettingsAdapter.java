/*
 * Builds and drives a settings screen for FYI notifications. The screen has a push-notifications
 * row and one inflated section per FYI configuration, and each section holds range sliders for its
 * properties. restore() clears the container, rebuilds the push row and creates a
 * BaseFyiSettingAdapter for every configuration it does not skip; each section creates a
 * BaseFyiPropertyAdapter, backed by a RangeSeekAdapter, for every valid property.
 * applyDataToView() copies the shared FYIConfigurationData into the widgets, and
 * scrapeDataFromView() copies widget state back and saves the scroll position. Slider moves travel
 * up a chain of OnChangedListeners: the section switch is forced on, the data is marked changed,
 * and the overlay is told.
 */
package com.lannelor.shared.fyi;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.lannelor.shared.R;
import com.lannelor.shared.fyi.FyiSettingsSubscriptionLogic.FYIConfigurationData;
import com.lannelor.shared.fyi.FyiSettingsSubscriptionLogic.FYIPropertyData;
import com.lannelor.shared.fyi.FyiSettingsSubscriptionLogic.FYISectionData;
import com.lannelor.shared.gcm.GcmAvailability;
import com.lannelor.shared.gcm.GcmRegistrationService;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.ui.component.RangeSeekBar;
import com.lannelor.shared.ui.component.RangeSeekBarFloat;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ViewPortRestoreLogic;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;

import feature.fyi.lib.configuration.FYIConfiguration;
import feature.fyi.lib.configuration.FYIPropertyBounds;
import feature.fyi.lib.configuration.FYIPropertyType;
import feature.fyi.lib.model.FYIType;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ssoserver.SsoAction;

import utils.NumberUtils;
import utils.S;

public class FyiSettingsAdapter
{
	/**
	 * Source of every view lookup outside the inflated sections, and holder of the flag that
	 * decides whether the unavailability reason is shown.
	 */
	public final IFyiSettingsProvider m_provider;

	/**
	 * Saves the scroll offset of the scroll view into a Bundle and restores it from one.
	 */
	public final ViewPortRestoreLogic m_viewPortRestoreLogic;

	/**
	 * One entry per section built by the latest restore(). It is cleared at the start of each
	 * restore(), and both the apply and scrape passes walk it.
	 */
	public final List<BaseFyiSettingAdapter> m_adapters = new ArrayList();

	public final SwitchCompat      m_pushNotificationsSwitch;
	public final TextView         m_pushNotificationsUnavailableMessage;
	public final TextView         m_pushNotificationsUnavailableQuestion;
	public final TextView         m_pushNotificationsUnavailableReason;
	public final FyiSettingsOverlay m_overlay;
	public final View             m_pushNotificationsContainer;

	/**
	 * Set by restore() and may be null; onPushContainerClick() checks for null before notifying
	 * it.
	 */
	public FYIConfigurationData m_data;

	/**
	 * The stub must be given its layout and inflated before the lookups below, because the
	 * container and the switch come from that inflated layout and would not be found otherwise.
	 * The three unavailability text views are searched under the scroll view; the other views are
	 * looked up through the provider.
	 */
	public FyiSettingsAdapter(IFyiSettingsProvider i_provider,
				  int i_pushNotificationLayoutId)
	{
		m_provider = i_provider;

		View scrollView = m_provider.findViewById(R.id.scroll);
		m_viewPortRestoreLogic = new ViewPortRestoreLogic(scrollView);

		ViewStub stub = (ViewStub) m_provider.findViewById(R.id.fyi_settings_push_notifications_stub);
		stub.setLayoutResource(i_pushNotificationLayoutId);
		stub.inflate();

		m_pushNotificationsContainer = m_provider.findViewById(R.id.fyi_settings_push_notifications);
		m_pushNotificationsUnavailableMessage = (TextView) scrollView.findViewById(R.id.fyi_settings_push_notifications_unavailable);
		m_pushNotificationsUnavailableQuestion = (TextView) scrollView.findViewById(R.id.fyi_settings_push_notifications_unavailable_question);
		m_pushNotificationsUnavailableReason = (TextView) scrollView.findViewById(R.id.fyi_settings_push_notifications_unavailable_reason);

		m_pushNotificationsSwitch = (SwitchCompat) m_provider.findViewById(R.id.fyi_settings_push_notifications_switch);

		m_overlay = (FyiSettingsOverlay) m_provider.findViewById(R.id.fyi_settings_overlay);
	}

	/**
	 * By the time this runs, a tap on the switch has already toggled it, so the handler only
	 * persists and reports the new state.
	 */
	public final View.OnClickListener m_pushNotificationsSwitchListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			onPushContainerClick();
		}
	};

	/**
	 * A tap on the surrounding row does not toggle the switch, so the switch is flipped here
	 * first. While the switch is disabled (push unavailable), the tap does nothing.
	 */
	public final View.OnClickListener m_pushNotificationsContainerListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (m_pushNotificationsSwitch.isEnabled())
			{
				m_pushNotificationsSwitch.setChecked(!m_pushNotificationsSwitch.isChecked());

				onPushContainerClick();
			}
		}
	};

	/**
	 * Stores the switch state when user storage exists, then tells the configuration data that
	 * push status changed. If storage is null, only the data is notified.
	 */
	public final void onPushContainerClick()
	{
		IUserPersistentStorage storage = UserPersistentStorage.instance();

		if (storage != null)
		{
			storage.pushNotificationsEnabled(m_pushNotificationsSwitch.isChecked());
		}

		if (m_data != null)
		{
			m_data.pushNotificationsStatusChanged();
		}
	}

	/**
	 * Rebuilds the whole screen from i_data, then asks for the scroll position saved in i_target
	 * to be restored. With null data, only the push row is set up and the section container stays
	 * empty.
	 */
	public void restore(FYIConfigurationData i_data,
			    final Bundle i_target)
	{
		S.log("FyiSettingsAdapter.restore() data=" + i_data);

		m_data = i_data;

		ViewGroup group = (ViewGroup) m_provider.findViewById(R.id.container);
		// Views and adapters are both cleared so that repeated restores do not stack duplicate
		// sections.
		group.removeAllViews();

		m_adapters.clear();

		setupPushNotificationsRow();

		if (i_data != null)
		{
			// One listener shared by every section: any slider move marks the whole configuration
			// changed and shows the value on the overlay.
			OnChangedListener onChangedListener = new OnChangedListener()
			{
				@Override
				public void onChanged(RangeSeekBar i_seekBar,
						      String i_message)
				{
					i_data.changed();

					m_overlay.onSeekBarChanged(i_seekBar, i_message);
				}
			};

			for (FYIConfiguration fyiConfig : i_data.fyiAllConfigs())
			{
				S.log(" next fyiConfig: " + toString(fyiConfig));

				Map<FYIPropertyType, FYIPropertyBounds> properties = fyiConfig.propertyBounds();

				for (Map.Entry<FYIPropertyType, FYIPropertyBounds> entry : properties.entrySet())
				{
					FYIPropertyType       next = entry.getKey();
					FYIPropertyBounds value = entry.getValue();
					S.log("  key: " + toString(next) + ";  value=" + toString(value));
				}

				// Section data is looked up by the configuration type's code.
				FYISectionData fyiSectionData = i_data.get(fyiConfig.type().code());

				// In a CN build, a section with an SSO action is skipped entirely: no view is
				// inflated and no adapter is kept.
				if (AllowedFeatures.cnBuild() && !BaseUtils.isNull(fyiSectionData.ssoAction()))
				{
					continue;
				}

				BaseFyiSettingAdapter adapter = createAdapter(fyiConfig,
						i_data,
						fyiSectionData,
						group,
						onChangedListener,
						m_provider);

				m_adapters.add(adapter);
			}
		}

		// Posted to the container's message queue, so the scroll restore runs on a later pass,
		// after the views added above are in place.
		group.post(new Runnable()
		{
			@Override
			public void run()
			{
				m_viewPortRestoreLogic.restore(i_target);
			}
		});
	}

	/**
	 * Factory for one section; subclasses can override it to supply a different section adapter.
	 * The section's view is inflated and added to the group as a side effect.
	 */
	public BaseFyiSettingAdapter createAdapter(FYIConfiguration fyiConfig,
						      FYIConfigurationData i_data,
						      FYISectionData fyiSectionData,
						      ViewGroup group,
						      OnChangedListener onChangedListener,
						      IFyiSettingsProvider i_provider)
	{
		return new BaseFyiSettingAdapter(fyiConfig,
				i_data,
				fyiSectionData,
				group,
				onChangedListener,
				m_provider);
	}

	/**
	 * One FYI section: a header with an on/off switch, a description, and a slider row per valid
	 * property. It reads from and writes to its FYISectionData.
	 */
	public static class BaseFyiSettingAdapter
	{
		public final SwitchCompat m_switchButton;

		public final FYIConfiguration m_fyiConfig;

		public final FYISectionData    m_sectionData;
		public final FYIConfigurationData m_configurationData;

		public final List<BaseFyiPropertyAdapter> m_adapters = new ArrayList();
		public final IFyiSettingsProvider m_provider;

		public BaseFyiSettingAdapter(FYIConfiguration i_fyiConfig,
						FYIConfigurationData       i_data,
						FYISectionData          i_sectionData,
						ViewGroup                     i_group,
						final OnChangedListener i_listener,
						IFyiSettingsProvider i_provider)
		{
			m_provider = i_provider;
			m_fyiConfig = i_fyiConfig;
			m_sectionData = i_sectionData;
			m_configurationData = i_data;

			// Inflated with no parent and then added, so the new section goes after any sections
			// already in the group.
			View view = LayoutInflater.from(i_group.getContext()).inflate(sectionLayoutResource(), null);
			i_group.addView(view);

			// The row body toggles the section (or opens SSO) only when the section can be
			// disabled.
			if (m_sectionData.canDisable())
			{
				view.findViewById(R.id.section).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onFyiSettingClick(v.getContext(), false);
					}
				});
			}

			m_switchButton = (SwitchCompat) view.findViewById(R.id.on_off);

			// With an SSO action, the switch gets no listener and is made unclickable, so the only
			// way into that section is a row tap, which opens the browser.
			m_switchButton.setOnClickListener(!BaseUtils.isNotNull(i_sectionData.ssoAction()) ? new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onFyiSettingClick(v.getContext(), true);
				}
			} : null);

			// special case for SSO
			m_switchButton.setClickable(!BaseUtils.isNotNull(i_sectionData.ssoAction()));

			String title = i_fyiConfig.type().name();

			TextView headerTextView = (TextView) view.findViewById(R.id.header);
			headerTextView.setText(title);

			TextView desc = (TextView) view.findViewById(R.id.description);
			desc.setText(i_fyiConfig.type().description());

			ViewGroup itemsGroup = (ViewGroup) view.findViewById(R.id.container);
			itemsGroup.removeAllViews();

			// Moving any slider in this section turns the section on in both the switch and the
			// data before the event is passed up.
			final OnChangedListener sectionChangedListener = new OnChangedListener()
			{
				@Override
				public void onChanged(RangeSeekBar i_seekBar,
						      String i_message)
				{
					m_switchButton.setChecked(true);
					m_sectionData.setOn(true);

					i_listener.onChanged(i_seekBar, i_message);
				}
			};

			Map<FYIPropertyType, FYIPropertyBounds> properties = i_fyiConfig.propertyBounds();
			// Only properties whose section data passes isValidPropertyData get a slider; the rest
			// show nothing.
			for (FYIPropertyType key : properties.keySet())
			{
				FYIPropertyData fyiPropertyData = i_sectionData.get(key.code());

				if (isValidPropertyData(fyiPropertyData))
				{
					BaseFyiPropertyAdapter propertyAdapter = new BaseFyiPropertyAdapter(key,
							fyiPropertyData,
							itemsGroup,
							sectionChangedListener);

					m_adapters.add(propertyAdapter);
				}
			}
		}

		/**
		 * For an SSO section, builds the action from its string and opens the browser; otherwise
		 * marks the data changed. fromSwitch is true when the switch already toggled itself, so
		 * only a row tap flips it here.
		 */
		public final void onFyiSettingClick(Context context,
					       boolean fromSwitch)
		{
			if (BaseUtils.isNotNull(m_sectionData.ssoAction()))
			{
				SsoAction action = createFyiSsoAction(m_sectionData.ssoAction());
				AssoAuthenticator.openBrowser(context, action);
			}
			else
			{
				m_configurationData.changed();

				if (!fromSwitch)
				{
					m_switchButton.setChecked(!m_switchButton.isChecked());
				}
			}
		}

		public int sectionLayoutResource()
		{
			return R.layout.fyi_setting;
		}

		/**
		 * Rejects missing data and empty ranges. For example, min=5 and max=5 leave nothing to
		 * slide, so no slider row is built.
		 */
		public static boolean isValidPropertyData(FYIPropertyData i_data)
		{
			return i_data != null && i_data.min() != i_data.max();
		}

		public void applyDataToView()
		{
			boolean isOn    = m_sectionData.isOn();
			boolean enabled = m_sectionData.canDisable();

			S.log("BaseFyiSettingAdapter.applyDataToView(" + m_fyiConfig.type().name() + ") isOn=" + isOn +
					", canDisable=" + enabled);

			// A section that cannot be disabled is always shown checked and locked. For example,
			// canDisable=false with isOn=false still shows the switch on and disabled.
			m_switchButton.setChecked(!enabled || isOn);
			m_switchButton.setEnabled(enabled);

			for (BaseFyiPropertyAdapter adapter : m_adapters)
			{
				adapter.applyDataToView();
			}
		}

		/**
		 * Writes the switch state, then every slider's range, back into the section data.
		 */
		public void scrapeDataFromView()
		{
			boolean isOn = m_switchButton.isChecked();

			S.log("BaseFyiSettingAdapter.scrapeDataFromView(" + m_fyiConfig.type().name() + ") isOn=" + isOn);

			m_sectionData.setOn(isOn);

			for (BaseFyiPropertyAdapter adapter : m_adapters)
			{
				adapter.scrapeDataFromView();
			}
		}
	}

	/**
	 * Receives the bar that moved and its selected thumb's formatted value, which may be null.
	 */
	public interface OnChangedListener
	{
		void onChanged(RangeSeekBar i_seekBar,
			       String i_message);
	}

	/**
	 * One property slider row. The bounds are captured once at construction, and later applies
	 * clamp against these stored bounds rather than the data's current min and max.
	 */
	public static class BaseFyiPropertyAdapter
	{
		public final RangeSeekAdapter   m_rangeAdapter;
		public final FYIPropertyType    m_key;
		public final FYIPropertyData m_propertyData;
		public final float           m_min;
		public final float          m_max;

		public BaseFyiPropertyAdapter(FYIPropertyType i_key,
						     FYIPropertyData      i_propertyData,
						     ViewGroup                    i_group,
						     OnChangedListener i_listener)
		{
			m_key = i_key;
			m_propertyData = i_propertyData;

			LayoutInflater inflater = LayoutInflater.from(i_group.getContext());
			View           view     = inflater.inflate(R.layout.fyi_property, null);

			i_group.addView(view);

			float min           = i_propertyData.min();
			float max           = i_propertyData.max();
			float step          = i_propertyData.step();
			int   fractionDigits = i_propertyData.fractionDigits();
			float   activeMin     = i_propertyData.activeMin();
			float   activeMax     = i_propertyData.activeMax();

			S.log(" BaseFyiPropertyAdapter<"+ m_key.code() +"> min=" + min + "; max=" + max + "; step=" + step + "; fractionDigits=" + fractionDigits);
			S.log("     activeMin=" + activeMin + "; activeMax=" + activeMax);

			m_min = min;
			m_max = max;

			m_rangeAdapter = new RangeSeekAdapter(view, i_listener);
			// Bounds and fraction digits are set before the first applyValue(), so the initial
			// labels use the right range and number of digits.
			m_rangeAdapter.setMinMaxStep(m_min, m_max, step, fractionDigits);

			m_rangeAdapter.applyValue();

			String key = i_key.name();

			TextView label = (TextView) view.findViewById(R.id.label);
			label.setText(key);
		}

		public void applyDataToView()
		{
			float activeMin = m_propertyData.activeMin();
			float activeMax = m_propertyData.activeMax();
			float min           = m_propertyData.min();
			float max           = m_propertyData.max();
			float step          = m_propertyData.step();
			int   fractionDigits = m_propertyData.fractionDigits();

			S.log(" BaseFyiPropertyAdapter.applyDataToView(" + m_key.code() +
					" min=" + min + "; max=" + max + "; step=" + step +
					"; fractionDigits=" + fractionDigits);
			S.log("     activeMin=" + activeMin + "; activeMax=" + activeMax);

			// Out-of-range active values are clamped to the stored bounds and logged. For example,
			// m_min=0 with activeMin=-2 gives a from-value of 0.
			if (activeMin < m_min)
			{
				S.err("   activeMin fixed from " + activeMin + " to " + m_min);
				activeMin = m_min;
			}

			if (activeMax > m_max)
			{
				S.err("  activeMax fixed from " + activeMax + " to " + m_max);
				activeMax = m_max;
			}

			// From is set before to, and the labels are refreshed afterwards so they match the
			// clamped values.
			m_rangeAdapter.setFrom(activeMin);
			m_rangeAdapter.setTo(activeMax);

			m_rangeAdapter.applyValue();
		}

		/**
		 * Copies the slider's selected range back into the property's active min and max.
		 */
		public void scrapeDataFromView()
		{
			float from = m_rangeAdapter.getFrom();
			float to   = m_rangeAdapter.getTo();

			S.log(" BaseFyiPropertyAdapter.scrapeDataFromView(" + m_key.code() + ") from=" + from + "; to=" + to);

			m_propertyData.activeMin(from);
			m_propertyData.activeMax(to);
		}
	}

	/**
	 * Wraps a float range slider and its two value labels, formatting values with a NumberFormat
	 * whose fraction digits setMinMaxStep() fixes.
	 */
	public static class RangeSeekAdapter
	{
		public final NumberFormat     m_formatter;
		public final RangeSeekBarFloat m_rangeSeek;
		public       TextView         m_toValue;
		public       TextView         m_fromValue;
		public final int m_primaryTextColor;
		public final int m_secondaryTextColor;

		public RangeSeekAdapter(View i_view,
					   final OnChangedListener i_seekBarListener)
		{
			// Each adapter gets its own formatter instance because setMinMaxStep() changes its
			// digit settings.
			m_formatter = NumberFormat.getInstance(NumberUtils.DEFAULT_LOCALE);

			m_rangeSeek = (RangeSeekBarFloat) i_view.findViewById(R.id.range_seek);

			m_fromValue = (TextView) i_view.findViewById(R.id.start_value);
			m_toValue = (TextView) i_view.findViewById(R.id.end_value);

			m_primaryTextColor = BaseUIUtil.getColorFromTheme(m_toValue, R.attr.primary_text);
			m_secondaryTextColor = BaseUIUtil.getColorFromTheme(m_toValue, R.attr.secondary_text);

			// Makes the listener fire during a drag, so the labels and overlay update live.
			m_rangeSeek.notifyWhileDragging(true);
			m_rangeSeek.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener()
			{
				@Override
				public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Number minValue, Number maxValue)
				{
					// Casts the Number values to Float and hands them to the typed overload below.
					onRangeSeekBarValuesChanged(bar, (Float) minValue, (Float) maxValue);
				}

				public void onRangeSeekBarValuesChanged(RangeSeekBar bar,
									Float        minValue,
									Float maxValue)
				{

					applyValue();

					// A selected thumb of null means no thumb is active, and both labels go back
					// to the secondary colour. Otherwise the active thumb's label is highlighted,
					// with sides swapped in RTL; for example, first thumb in RTL highlights the
					// end label.
					Boolean firstIsActive = bar.getSelectedThumb();
					boolean isInRtl       = bar.isInRtl();

					if (firstIsActive != null)
					{
						TextView next = (firstIsActive && !isInRtl || !firstIsActive && isInRtl) ? m_fromValue : m_toValue;

						next.setTextColor(m_primaryTextColor);
					}
					else
					{
						resetColors(m_fromValue);
						resetColors(m_toValue);
					}

					// The message is the active thumb's value formatted like the labels. With no
					// active thumb, formatValue gets null and the message is null.
					Float   selectedValue = (Float) bar.getSelectedThumbValue();
					String message       = formatValue(selectedValue);

					i_seekBarListener.onChanged(bar, message);
				}

				public void resetColors(TextView view)
				{
					view.setBackgroundDrawable(null);
					view.setTextColor(m_secondaryTextColor);
				}
			});
		}

		public float getFrom()
		{
			return m_rangeSeek.getSelectedMinValue();
		}

		public float getTo()
		{
			return m_rangeSeek.getSelectedMaxValue();
		}

		public void setFrom(float from)
		{
			m_rangeSeek.setSelectedMinValue(from);
		}

		public void setTo(float to)
		{
			m_rangeSeek.setSelectedMaxValue(to);
		}

		/**
		 * Refreshes both labels from the slider's current selected values.
		 */
		public void applyValue()
		{
			Float   selectedMinValue = m_rangeSeek.getSelectedMinValue();
			String valueFrom       = formatValue(selectedMinValue);
			m_fromValue.setText(valueFrom);

			Float   selectedMaxValue = m_rangeSeek.getSelectedMaxValue();
			String valueTo         = formatValue(selectedMaxValue);
			m_toValue.setText(valueTo);
		}

		/**
		 * Returns null for null input instead of formatting.
		 */
		public final String formatValue(Float selectedValue)
		{
			return selectedValue == null ? null : m_formatter.format(selectedValue);
		}

		/**
		 * Minimum and maximum fraction digits are both set to the same value, so every label shows
		 * exactly that many decimals; with fractionDigits=2, a value of 5 shows with two decimals.
		 */
		public void setMinMaxStep(float min,
					     float max,
					     float step,
					     int   fractionDigits)
		{
			m_rangeSeek.setMinMax(min, max, step);

			m_formatter.setMinimumFractionDigits(fractionDigits);
			m_formatter.setMaximumFractionDigits(fractionDigits);
		}
	}

	/**
	 * Pushes the current data into every section built by the latest restore().
	 */
	public void applyDataToView()
	{
		for (BaseFyiSettingAdapter adapter : m_adapters)
		{
			adapter.applyDataToView();
		}
	}

	/**
	 * Copies widget state into the data for every section, then saves the scroll position into
	 * i_target for a later restore().
	 */
	public void scrapeDataFromView(final Bundle i_target)
	{
		for (BaseFyiSettingAdapter adapter : m_adapters)
		{
			adapter.scrapeDataFromView();
		}

		m_viewPortRestoreLogic.save(i_target);
	}

	/**
	 * Uses the push availability reported right now by the registration service.
	 */
	public void setupPushNotificationsRow()
	{
		setupPushNotificationsRow(GcmRegistrationService.gcmAvailability());
	}

	/**
	 * The switch is checked only when push is available and storage exists with push enabled, and
	 * it is enabled only when push is available. The listeners are re-attached on every call.
	 */
	public void setupPushNotificationsRow(GcmAvailability i_gcmAvailability)
	{
		boolean enabled = i_gcmAvailability.available();

		if (enabled)
		{
			IUserPersistentStorage storage = UserPersistentStorage.instance();

			if (storage != null && storage.pushNotificationsEnabled())
			{
				m_pushNotificationsSwitch.setChecked(true);
			}
			else
			{
				m_pushNotificationsSwitch.setChecked(false);
			}
		}
		else
		{
			m_pushNotificationsSwitch.setChecked(false);
		}

		m_pushNotificationsSwitch.setEnabled(enabled);
		m_pushNotificationsSwitch.setOnClickListener(m_pushNotificationsSwitchListener);
		m_pushNotificationsContainer.setOnClickListener(m_pushNotificationsContainerListener);

		setupGcmUnavailabilityInfo(i_gcmAvailability);
	}

	/**
	 * The message and the question show only when push is unavailable. The reason shows only when
	 * push is unavailable and the provider's flag asks for it, and its text is set either way.
	 */
	public final void setupGcmUnavailabilityInfo(GcmAvailability i_gcmAvailability)
	{
		boolean available = i_gcmAvailability.available();

		int visibility = available ? View.GONE : View.VISIBLE;
		int reasonVisibility = (available || !m_provider.showGcmUnavailabilityReason()) ? View.GONE : View.VISIBLE;

		m_pushNotificationsUnavailableMessage.setVisibility(visibility);
		m_pushNotificationsUnavailableQuestion.setVisibility(visibility);
		m_pushNotificationsUnavailableReason.setVisibility(reasonVisibility);
		m_pushNotificationsUnavailableReason.setText(i_gcmAvailability.reason());

		m_pushNotificationsUnavailableQuestion.setOnTouchListener(m_clickEffectListener);
		m_pushNotificationsUnavailableQuestion.setOnClickListener(m_questionListener);
		m_pushNotificationsUnavailableReason.setOnClickListener(m_questionListener);
	}

	/**
	 * Draws a click effect in the theme's accent colour and reports the touch as handled.
	 */
	public final View.OnTouchListener m_clickEffectListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			BaseUIUtil.performOnClickEffect(v, event, BaseUIUtil.getColorFromTheme(v, R.attr.colorAccent));

			return true;
		}
	};

	/**
	 * Toggles the provider's show-reason flag, then re-reads availability fresh rather than using
	 * the value captured at setup, and shows or hides the reason to match.
	 */
	public final View.OnClickListener m_questionListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			boolean showGcmUnavailabilityReason = !m_provider.showGcmUnavailabilityReason();
			m_provider.showGcmUnavailabilityReason(showGcmUnavailabilityReason);

			GcmAvailability gcmAvailability = GcmRegistrationService.gcmAvailability();

			m_pushNotificationsUnavailableReason.setText(gcmAvailability.reason());

			if (gcmAvailability.available() || !showGcmUnavailabilityReason)
			{
				m_pushNotificationsUnavailableReason.setVisibility(View.GONE);
			}
			else
			{
				m_pushNotificationsUnavailableReason.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Formatting helpers used only to build log lines.
	 */
	public static String toString(FYIPropertyBounds value)
	{
		return "FYIPropertyBounds[encode=" + value.encode() + "]";
	}

	public static String toString(FYIConfiguration fyiConfig)
	{
		return "FYIConfiguration[" + "enabled=" + fyiConfig.enabled() + ", type=" + toString(fyiConfig.type()) + "]";
	}

	public static String toString(FYIType type)
	{
		return "FYIType[name=" + type.name() + ", code=" + type.code() + "]";
	}

	public static String toString(FYIPropertyType next)
	{
		return "FYIPropertyType[" + "name=" + next.name() + ", code=" + next.code() + "]";
	}

	/**
	 * Splits the action string at the first '|' only. The part before it is the command key, and
	 * the rest becomes numbered service parameters; for example, "CMD|a,b" gives key "CMD" with
	 * serviceID1=a and serviceID2=b.
	 */
	public static SsoAction createFyiSsoAction(String ssoAction)
	{
		String[]           cmdParts   = ssoAction.split("\\|", 2);
		String             commandKey = cmdParts[0];
		Map<String, String> parms      = createParametersMap(cmdParts);

		return new SsoAction(commandKey, "AM.LOGIN", true, parms);
	}

	/**
	 * Returns null when there is no '|' part. Otherwise it numbers the comma-separated pieces from
	 * 1; for example, "CMD|" yields a single piece, the empty string, so serviceID1 is mapped to
	 * "".
	 */
	public static Map<String, String> createParametersMap(String[] i_cmdParts)
	{
		String[]           servicesParts = i_cmdParts.length > 1 ? i_cmdParts[1].split(",") : null;
		Map<String, String> parms         = null;

		if (servicesParts != null && servicesParts.length > 0)
		{
			parms = new HashMap();

			int index = 1;

			for (final String servicesPart : servicesParts)
			{
				parms.put("serviceID" + (index++), servicesPart);
			}
		}
		return parms;
	}
}

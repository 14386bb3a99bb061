package feature.fyi.lib.configuration;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.model.FYIType;
import feature.fyi.lib.model.SubscriptionMessageRequest;

import java.util.Collections;
import java.util.Map;

/**
 * A configuration descriptor with enabled, disclaimer and SSO state...
 */
public class FYIConfiguration extends FYIConfigurationDescriptor {

	/**
	 * Null object: getters report disabled, unread, no SSO and no bounds, setters do nothing, so
	 * callers never have to test for null.
	 */
	public static final FYIConfiguration NULL = new FYIConfiguration(FYIType.NULL, false) {

		public String ssoAction() {
			return null;
		}

		public boolean isMta() {
			return false;
		}

		@Override
		public void addAll(Map propertyBounds) {
		}

		@Override
		public void disclaimerRead(boolean read) {
		}

		@Override
		public boolean disclaimerRead() {
			return false;
		}

		@Override
		public void enabled(boolean enabled) {
		}

		@Override
		public boolean enabled() {
			return false;
		}

		@Override
		public Map propertyBounds() {
			// Shared immutable map, so a put on propertyBounds() of NULL would throw.
			return Collections.EMPTY_MAP;
		}

		@Override
		public boolean update(SubscriptionMessageRequest.SetConfiguration configuration) {
			// Reports success without changing anything, so an update aimed at NULL never counts
			// as a failure.
			return true; // always succeed...
		}

		@Override
		public String toString() {
			return "FYIConfigurationDescriptor NULL";
		}

	};

	/**
	 * Not set by any constructor; clone() copies it over by hand.
	 */
	public boolean m_canDisable;
	public final String m_ssoAction;
	public final boolean m_isMta;
	public boolean m_disclaimerRead;
	public boolean m_enabled;

	/**
	 * create new configuration
	 * 
	 * @param type
	 * @param disclaimerRead
	 */
	public FYIConfiguration(FYIType type, boolean disclaimerRead) {
		this(type, disclaimerRead, false, null);
	}

	public FYIConfiguration(FYIType type, boolean disclaimerRead, boolean isMta,
			String ssoAction) {
		super(type);
		m_disclaimerRead = disclaimerRead;
		m_isMta = isMta;
		m_ssoAction = ssoAction;
	}

	public FYIConfiguration(FYIConfigurationDescriptor descriptor,
			boolean disclaimerRead, boolean isMta, String ssoAction) {
		this(descriptor.type(), disclaimerRead, isMta, ssoAction);
		// The descriptor's map is copied by reference, so its bound objects are shared unless a
		// deep clone is passed in.
		addAll(descriptor.propertyBounds());
	}

	@Override
	public FYIConfiguration clone() {
		// The descriptor is deep-cloned first so the new configuration does not share bound
		// objects with this one.
		FYIConfigurationDescriptor clone = super.clone();
		FYIConfiguration configuration = new FYIConfiguration(clone,
				m_disclaimerRead, m_isMta, m_ssoAction);
		// enabled and canDisable are not constructor arguments, so they are copied after
		// construction.
		configuration.enabled(m_enabled);
		configuration.canDisable(m_canDisable);
		return configuration;
	}

	@Override
	public String toString() {
		return "FYIConfiguration [enabled=" + enabled() + ", canDisable="
				+ canDisable() + ", mta=" + isMta() + ", sso=" + ssoAction()
				+ ", descriptor=[" + super.toString() + "] ]";
	}

	/**
	 * update the fields having values...
	 * 
	 * @param configuration
	 * @return true if update valid...
	 */
	public boolean update(SubscriptionMessageRequest.SetConfiguration configuration) {
		boolean success = false;
		if (configuration != null
				&& configuration.fyiType().equals(type())) {
			if (configuration.has(FYIFields.ENABLED)) {
				m_enabled = configuration.enabled();
			}
			if (configuration.has(FYIFields.DISCLMAIMER_READ)) {
				m_disclaimerRead = configuration.disclaimerRead();
			}
			// Bounds change only when both the code and the bounds are present.
			if (configuration.has(FYIFields.PARAMETER_CODE)
					&& configuration.has(FYIFields.PARAMETER_BOUNDS)) {
				FYIPropertyBounds bounds = propertyBounds().get(
						configuration.parameterType());
				// With no earlier bounds for this parameter the incoming step is used; otherwise
				// min and max are replaced and the stored step is kept, e.g. stored 0|10|2 with
				// incoming 5|20|1 gives 5|20|2.
				if (null == bounds) {
					bounds = configuration.parameterBounds();
				} else {
					// use the new bounds, keeping the existing step...
					bounds = new FYIPropertyBounds(configuration
							.parameterBounds().min(), configuration
							.parameterBounds().max(), bounds.step());
				}
				propertyBounds().put(configuration.parameterType(), bounds);
			}
			success = true;
		}
		return success;
	}

	/**
	 * client specific disable option if the user can disable the
	 * configuration...
	 * 
	 * @param disable
	 */
	public void canDisable(boolean disable) {
		m_canDisable = disable;
	}

	/**
	 * client specific disable option, true if user can disable the
	 * configuration...
	 */
	public boolean canDisable() {
		return m_canDisable;
	}

	/**
	 * has disclaimer been read?
	 * 
	 * @param read
	 */
	public void disclaimerRead(boolean read) {
		m_disclaimerRead = read;
	}

	/**
	 * has disclaimer been read?
	 */
	public boolean disclaimerRead() {
		return m_disclaimerRead;
	}

	/**
	 * enable a specific configuration
	 * 
	 * @param enable
	 */
	public void enabled(boolean enable) {
		m_enabled = enable;
	}

	/**
	 * is the configuration enabled
	 */
	public boolean enabled() {
		return m_enabled;
	}

	/**
	 * is the configuration dependent on MTA...
	 */
	public boolean isMta() {
		return m_isMta;
	}

	/**
	 * the SSO action of this configuration, or null
	 */
	public String ssoAction() {
		return m_ssoAction;
	}

}

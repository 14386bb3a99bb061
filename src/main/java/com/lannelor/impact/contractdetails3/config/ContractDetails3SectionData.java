/*
 * Holds the resolved, immutable settings for one contract-details section: the fragment class to
 * create, its layout, title, margins, header and separator flags, the target container and
 * position, and the URLs and contract key it loads. fromCdSectionWrapper builds an instance from
 * three inputs: a CdSectionWrapperId, the enum constant that resolveByCodeName finds for the
 * wrapper's id, and the record's conidExch. It returns null for sections that must not be shown.
 * Because it is Serializable, an instance can travel inside the fragment Bundle that
 * prepareFragmentBundle builds.
 */
package com.lannelor.impact.contractdetails3.config;

import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.Record;

import java.io.Serializable;

import utils.PairData;

public class ContractDetails3SectionData implements Serializable {
	public final String m_sectionName;
	public final String m_baseURL;
	public final String m_sectionURL;
	public final String m_moreURL;
	public final Class m_fragmentClass;
	public final boolean m_hide;
	public final String m_title;
	public final String m_linkTitle;
	public final int m_layoutResId;
	public final boolean m_showHeader;
	public final String m_conidExStr;
	public final PairData m_sideMargins;
	public final int m_topMargin;
	public final boolean m_needBottomSeparator;
	public final Integer m_specificSectionContainer;
	/**
	 * Kept as the SectionPosition name; sectionPosition() turns it back into the constant.
	 */
	public final String m_sectionPosition;

	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored string is not a SectionPosition
	 * name; fromCdSectionWrapper stores sectionPosition.name(), so its instances round-trip.
	 */
	public ContractDetails3SectionDescriptor.SectionPosition sectionPosition() {
		return ContractDetails3SectionDescriptor.SectionPosition.valueOf(m_sectionPosition);
	}

	/**
	 * Each call builds a new holder; both URLs are null when the wrapper had no UrlHolder, so the
	 * holder then carries only the contract key.
	 */
	public RestWebAppDataHolder restWebAppDataHolder() {
		RestWebAppDataHolder result;

		result = new RestWebAppDataHolder();
		result.baseUrl(m_baseURL);
		result.relUrl(m_sectionURL);
		result.conidExStr(m_conidExStr);

		return result;
	}

	public static ContractDetails3SectionData fromCdSectionWrapper(
			CdSectionWrapperId cdSectionWrapper,
			Record record,
			SecType secType,
			ContractDetails3SectionDescriptor.SectionPosition sectionPosition) {
		// Disallowed sections yield null, which the descriptors stream filters out.
		if (!cdSectionWrapper.isSectionAllowed()) {
			return null;
		}
		// Never null: an id that matches no constant resolves to DEFAULT_WEB_SECTION, the generic
		// webapp section.
		final ContractDetails3SectionDescriptor cdSectionDescriptor = ContractDetails3SectionDescriptor.resolveByCodeName(cdSectionWrapper.id());
		String cdSectionTitle = cdSectionWrapper.caption();
		Class fragmentClass = cdSectionDescriptor.fragmentClass(secType);

		// A null fragment class also yields null. The descriptor's custom title wins over the
		// wrapper caption, so POSITION shows its localized string. hide comes from
		// isDynamicSection, and both the container id and the position name come from
		// sectionPosition.
		return fragmentClass != null ?
				new ContractDetails3SectionData(
						cdSectionWrapper,
						fragmentClass,
						cdSectionWrapper.isDynamicSection(),
						BaseUtils.isNotNull(cdSectionDescriptor.customTitle()) ? cdSectionDescriptor.customTitle() : cdSectionTitle,
						cdSectionDescriptor.showMoreLinkTitle(),
						cdSectionDescriptor.layoutResId(secType),
						cdSectionDescriptor.showHeader(),
						record.conidExch(),
						cdSectionDescriptor.sideMargins(),
						cdSectionDescriptor.topMargin(),
						cdSectionDescriptor.needBottomSeparator(),
						sectionPosition.specificContainerId(),
						sectionPosition.name()
				) : null;
	}

	public ContractDetails3SectionData(
			CdSectionWrapperId sectionWrapper,
			Class fragmentClass,
			boolean hide,
			String title,
			String linkTitle,
			int layoutResId,
			boolean showHeader,
			String conidExStr,
			PairData sideMargins,
			int topMargin,
			boolean needBottomSeparator,
			Integer specificSectionContainer,
			String sectionPosition
	) {
		// All three URL fields stay null together when the wrapper has no UrlHolder.
		m_sectionName = sectionWrapper.id();
		final CdSectionWrapperId.UrlHolder urlHolder = sectionWrapper.url();
		if (urlHolder != null) {
			m_baseURL = urlHolder.baseUrl();
			m_sectionURL = urlHolder.sectionUrl();
			m_moreURL = urlHolder.moreUrl();
		} else {
			m_baseURL = null;
			m_sectionURL = null;
			m_moreURL = null;
		}
		m_fragmentClass = fragmentClass;
		m_hide = hide;
		m_title = title;
		m_linkTitle = linkTitle;
		m_layoutResId = layoutResId;
		m_showHeader = showHeader;
		m_conidExStr = conidExStr;
		m_sideMargins = sideMargins;
		m_topMargin = topMargin;
		m_needBottomSeparator = needBottomSeparator;
		m_specificSectionContainer = specificSectionContainer;
		m_sectionPosition = sectionPosition;
	}

	public Class fragmentClass() {
		return m_fragmentClass;
	}

	public boolean hide() {
		return m_hide;
	}

	public int layoutResId() {
		return m_layoutResId;
	}

	public String linkTitle() {
		return m_linkTitle;
	}

	public String moreURL() {
		return m_moreURL;
	}

	public boolean needBottomSeparator() {
		return m_needBottomSeparator;
	}

	public String sectionName() {
		return m_sectionName;
	}

	public boolean showHeader() {
		return m_showHeader;
	}

	public PairData sideMargins() {
		return m_sideMargins;
	}

	public Integer specificSectionContainer() {
		return m_specificSectionContainer;
	}

	public String title() {
		return m_title;
	}

	public int topMargin() {
		return m_topMargin;
	}
}

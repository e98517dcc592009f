/*
 * Describes one grouping level: the field grouped on, its sort order, the time period used to
 * bucket date and time values, and the interval type. setSortOrder and setGroupingByTimePeriod
 * reject null, and the period is clamped to Hour when a TIME field would get a date-only period.
 * The XML form stores each enum by its constant name with the field as the child element. The diff
 * hooks compare groups by field alone, so a group is reported for removal when its field is
 * removed.
 */
package com.inet.adhoc.base.model;

import com.inet.adhoc.base.model.diff.IDiffConsumer;
import com.inet.adhoc.base.model.diff.IMatchable;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GroupVO extends VO implements IDiffConsumer, IMatchable {

	public static enum SortOrder {
		Ascending, Descending, Original;

		public String getI18nKey() {
			return "SortOrder." + name(); //$NON-NLS-1$
		}
	}

	/**
	 * Order matters: the date periods Day to Year come before Second, and the TIME checks in
	 * setField and setGroupingByTimePeriod rely on ordinal() < Second.ordinal() to detect them.
	 */
	public static enum TimePeriod {
		Day, Week, TwoWeeks, HalfMonth, Month, Quarter, HalfYear, Year, Second, Minute, Hour, AmPm;

		public String getI18nKey() {
			return "TimePeriod." + name(); //$NON-NLS-1$
		}
	}

	public static enum IntervalType {
		Continuous, Periodic;

		public String getI18nKey() {
			return "IntervalType." + name(); //$NON-NLS-1$
		}
	}

	private FieldVO field;

	/**
	 * These defaults hold for groups built by either constructor until a setter or readXMLElement
	 * replaces them.
	 */
	private SortOrder sortOrder = SortOrder.Ascending;

	private TimePeriod groupingByTimePeriod = TimePeriod.Day;

	private IntervalType intervalType = IntervalType.Continuous;

	/**
	 * With the default Day period, a TIME field makes setField switch the period to Hour at once.
	 */
	public GroupVO(FieldVO field) {
		setField(field);
	}

	GroupVO() {
	}

	public FieldVO getField() {
		return field;
	}

	public void setField(FieldVO field) {
		if (field == null) {
			throw new IllegalArgumentException("Parameter 'field' is null.");
		}
		this.field = field;
		// a time field supports only the periods from Second on; fall back to Hour
		if (field.getValueType() == FieldVO.TIME && groupingByTimePeriod.ordinal() < TimePeriod.Second.ordinal()) {
				groupingByTimePeriod = GroupVO.TimePeriod.Hour;
		}
	}

	public SortOrder getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(SortOrder sortOrder) {
		if (sortOrder == null) {
			throw new IllegalArgumentException("Parameter 'sortOrder' is null");
		}
		this.sortOrder = sortOrder;
	}

	public TimePeriod getGroupingByTimePeriod() {
		return groupingByTimePeriod;
	}

	/**
	 * Needs field to be set, since it reads the field's value type. Example: on a TIME field,
	 * Month (ordinal 4) is below Second (ordinal 8), so Hour is stored instead; Minute is stored
	 * unchanged.
	 */
	public void setGroupingByTimePeriod(TimePeriod groupingByTimePeriod) {
		if (groupingByTimePeriod == null) {
			throw new IllegalArgumentException("Parameter 'groupingByTimePeriod' is null");
		}
		if (field.getValueType() == FieldVO.TIME && groupingByTimePeriod.ordinal() < TimePeriod.Second.ordinal()) {
			this.groupingByTimePeriod = GroupVO.TimePeriod.Hour;
		} else {
			this.groupingByTimePeriod = groupingByTimePeriod;
		}
	}

	public IntervalType getIntervalType() {
		return intervalType;
	}

	public void setIntervalType(IntervalType intervalType) {
		if (intervalType == null) {
			new IllegalArgumentException("Parameter 'intervalType' is null");
		}
		this.intervalType = intervalType;
	}

	public boolean containsDateTimeField() {
		return FormattedFieldVO.isDateTimeFieldType(field.getValueType());
	}

	@Override
	public GroupVO copy() {
		// The constructor may set Hour for a TIME field, so the period is copied afterwards to
		// keep the source's value.
		GroupVO result = new GroupVO(field.copy());
		result.groupingByTimePeriod = groupingByTimePeriod;
		result.sortOrder = sortOrder;
		result.intervalType = intervalType;
		return result;
	}

	@Override
	public Element getXMLElement(Document document, Locale locale) {
		Element root = document.createElement(AdHocXmlTag.Group.name());

		AdHocXmlAttribute.setAttribute(root, AdHocXmlAttribute.sortOrder, sortOrder.name());
		AdHocXmlAttribute.setAttribute(root, AdHocXmlAttribute.groupingByTime, groupingByTimePeriod.name());
		AdHocXmlAttribute.setAttribute(root, AdHocXmlAttribute.intervalType, intervalType.name());

		root.appendChild(field.getXMLElement(document, locale));

		return root;
	}

	@Override
	public void readXMLElement(Element ele) {
		// Attributes hold the enum constant names, so renaming a constant breaks reading stored
		// XML, and valueOf throws IllegalArgumentException on an unknown name. The period is
		// assigned directly, without the TIME clamping the setter applies.
		sortOrder = SortOrder.valueOf(AdHocXmlAttribute.getAttribute(ele, AdHocXmlAttribute.sortOrder));
		groupingByTimePeriod = TimePeriod.valueOf(AdHocXmlAttribute.getAttribute(ele, AdHocXmlAttribute.groupingByTime));
		intervalType = IntervalType.valueOf(AdHocXmlAttribute.getAttribute(ele, AdHocXmlAttribute.intervalType));

		NodeList list = ele.getChildNodes();
		field = new FieldVO();
		field.readXMLElement((Element) list.item(0));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof GroupVO)) {
			return false;
		}

		GroupVO g = (GroupVO) obj;

		return field.equals(g.field) && sortOrder == g.sortOrder && groupingByTimePeriod == g.groupingByTimePeriod && intervalType == g.intervalType;
	}

	@Override
	public List<VO> getReferencedVOs() {
		List<VO> result = new ArrayList<>();
		result.add(field);
		return result;
	}

	@Override
	public boolean matches(VO otherObject) {
		if (!(otherObject instanceof GroupVO)) {
			return false;
		}
		GroupVO vo = (GroupVO) otherObject;
		// Unlike equals, only the fields are compared, so two groups on the same field match even
		// with different sort, period or interval settings.
		return this.field.matches(vo.field);
	}

	@Override
	public List<VO> notifyRemoval(List<? extends VO> changedElements) {
		// Returns a one-element list holding this group as soon as any removed element matches its
		// field, and null rather than an empty list when none does.
		for (VO vo : changedElements) {
			if (field.matches(vo)) {
				List<VO> removed = new ArrayList<>();
				removed.add(this);
				return removed;
			}
		}
		return null;
	}

	@Override
	public boolean isEmpty() {
		return field == null;
	}

}

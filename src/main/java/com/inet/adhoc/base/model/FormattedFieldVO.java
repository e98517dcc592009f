/*
 * Pairs a FieldVO with an int format code and keeps that code valid for the field's value type.
 * Number and currency fields accept the number codes 0 to 5, date, time and datetime fields accept
 * the date/time codes 10 to 15, and every other type accepts only UNFORMATTED (-1). setFormat does
 * the checking, and the constructor, copy and readXMLElement all pass through it, so the field
 * must be set before the format. Static helpers map a code to a message key and a label, and the
 * XML form writes the format as an attribute with the field as the child element.
 */
package com.inet.adhoc.base.model;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A wrapper for {@link FieldVO} and a format specification.
 */
public class FormattedFieldVO extends VO {
	/**
	 * Codes form two contiguous ranges, 0 to 5 for numbers and 10 to 15 for dates and times, which
	 * isNumberFormat and isDateTimeFormat test by their bounds; setFormat rejects a new code
	 * outside these ranges.
	 */
	public static final int UNFORMATTED = -1;
	public static final int NUMBER_FORMAT_INTEGER = 0;
	public static final int NUMBER_FORMAT_FRACTIONAL = 1;
	public static final int NUMBER_FORMAT_CURRENCY_INTEGER = 2;
	public static final int NUMBER_FORMAT_CURRENCY_FRACTIONAL = 3;
	public static final int NUMBER_FORMAT_PERCENT_INTEGER = 4;
	public static final int NUMBER_FORMAT_PERCENT_FRACTIONAL = 5;

	public static final int DATETIME_FORMAT_LONG = 10;
	public static final int DATETIME_FORMAT_MEDIUM = 11;
	public static final int DATETIME_FORMAT_SHORT = 12;
	public static final int DATE_FORMAT_LONG = 13;
	public static final int DATE_FORMAT_MEDIUM = 14;
	public static final int DATE_FORMAT_SHORT = 15;

	/**
	 * getAllowedFormats returns these arrays as they are, and setFormat scans them linearly; each
	 * one includes UNFORMATTED, so an unformatted field is always accepted.
	 */
	public static final int[] NUMBER_FORMATS = { UNFORMATTED, NUMBER_FORMAT_CURRENCY_FRACTIONAL, NUMBER_FORMAT_CURRENCY_INTEGER,
			NUMBER_FORMAT_FRACTIONAL, NUMBER_FORMAT_INTEGER, NUMBER_FORMAT_PERCENT_FRACTIONAL,
			NUMBER_FORMAT_PERCENT_INTEGER };

	public static final int[] DATETIME_FORMATS = { UNFORMATTED, DATE_FORMAT_LONG, DATE_FORMAT_MEDIUM, DATE_FORMAT_SHORT,
			DATETIME_FORMAT_LONG, DATETIME_FORMAT_MEDIUM, DATETIME_FORMAT_SHORT };

	private FieldVO field;
	private int format;

	/**
	 * The field is assigned before setFormat because the check reads the field's value type.
	 */
	public FormattedFieldVO(FieldVO field, int format) {
		this.field = field;
		setFormat(format);
	}

	/**
	 * Leaves field null and format 0 until readXMLElement fills them; isEmpty reports true
	 * meanwhile.
	 */
	FormattedFieldVO() {
	}

	public FieldVO getField() {
		return field;
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		// The range check comes first, then the type check. For a NUMBER field, 7 fails here as
		// out of range, while 13 passes here but is not in NUMBER_FORMATS, so the loop finds no
		// match and the second exception is thrown.
		if (format != UNFORMATTED && !isNumberFormat(format) && !isDateTimeFormat(format)) {
			throw new IllegalArgumentException("Parameter 'format' is out of range.");
		}
		int[] allowedFormats = getAllowedFormats(this.field.getValueType());
		for (int allowedFormat : allowedFormats) {
			if (allowedFormat == format) {
				this.format = format;
				return;
			}
		}
		throw new IllegalArgumentException("Format " + format + " not allowed for type " + this.field.getValueType());
	}

	public static boolean isNumberFormat(int format) {
		if (format >= NUMBER_FORMAT_INTEGER && format <= NUMBER_FORMAT_PERCENT_FRACTIONAL) {
			return true;
		}
		return false;
	}

	public static boolean isDateTimeFormat(int format) {
		if (format >= DATETIME_FORMAT_LONG && format <= DATE_FORMAT_SHORT) {
			return true;
		}
		return false;
	}

	public static int[] getAllowedFormats(int fieldType) {
		if (isNumberFieldType(fieldType)) {
			return NUMBER_FORMATS;
		} else if (isDateTimeFieldType(fieldType)) {
			return DATETIME_FORMATS;
		} else {
			return new int[] { UNFORMATTED };
		}

	}

	public static boolean isDateTimeFieldType(int fieldType) {
		switch (fieldType) {
		case FieldVO.DATE:
		case FieldVO.TIME:
		case FieldVO.DATETIME:
			return true;
		default:
			return false;
		}
	}

	public static boolean isNumberFieldType(int fieldType) {
		switch (fieldType) {
		case FieldVO.NUMBER:
		case FieldVO.CURRENCY:
			return true;
		default:
			return false;
		}
	}

	/**
	 * The value type only matters for the DATETIME_FORMAT codes: a DATETIME field gets the
	 * Columns.dt keys and any other type the Columns.t keys, e.g. (11, TIME) gives
	 * Columns.tMedium. Unknown codes fall to Columns.unformatted rather than throwing.
	 */
	public static String getI18nKey(int formatType, int valueType) {
		boolean isDateTime = valueType == FieldVO.DATETIME;
		switch (formatType) {
		case NUMBER_FORMAT_CURRENCY_FRACTIONAL:
			return "Columns.nfCurFractional"; //$NON-NLS-1$
		case NUMBER_FORMAT_CURRENCY_INTEGER:
			return "Columns.nfCurInteger"; //$NON-NLS-1$
		case NUMBER_FORMAT_FRACTIONAL:
			return "Columns.nfFractional"; //$NON-NLS-1$
		case NUMBER_FORMAT_INTEGER:
			return "Columns.nfInteger"; //$NON-NLS-1$
		case NUMBER_FORMAT_PERCENT_FRACTIONAL:
			return "Columns.nfPerFractional"; //$NON-NLS-1$
		case NUMBER_FORMAT_PERCENT_INTEGER:
			return "Columns.nfPerInteger"; //$NON-NLS-1$
		case DATETIME_FORMAT_LONG:
			return isDateTime ? "Columns.dtLong" : "Columns.tLong"; //$NON-NLS-1$ //$NON-NLS-2$
		case DATETIME_FORMAT_MEDIUM:
			return isDateTime ? "Columns.dtMedium" : "Columns.tMedium"; //$NON-NLS-1$ //$NON-NLS-2$
		case DATETIME_FORMAT_SHORT:
			return isDateTime ? "Columns.dtShort" : "Columns.tShort"; //$NON-NLS-1$ //$NON-NLS-2$
		case DATE_FORMAT_LONG:
			return isDateTime ? "Columns.dLong" : "Columns.dLong"; //$NON-NLS-1$ //$NON-NLS-2$
		case DATE_FORMAT_MEDIUM:
			return isDateTime ? "Columns.dMedium" : "Columns.dMedium"; //$NON-NLS-1$ //$NON-NLS-2$
		case DATE_FORMAT_SHORT:
			return isDateTime ? "Columns.dShort" : "Columns.dShort"; //$NON-NLS-1$ //$NON-NLS-2$
		case UNFORMATTED:
		default:
			return "Columns.unformatted"; //$NON-NLS-1$
		}
	}

	/**
	 * @param formatType
	 * @return the formatType as String
	 */
	public static String toString(int formatType, int valueType) {
		return Msg.getMsg(getI18nKey(formatType, valueType));
	}

	/**
	 * @return true, if the field handled with this format has multiple formatting options
	 */
	public static boolean allowMultipleFormat(int fieldType) {
		// True only for number and date/time types, since every other type gets the one-element
		// array.
		return getAllowedFormats(fieldType).length > 1;
	}

	@Override
	public FormattedFieldVO copy() {
		// Going through the constructor revalidates the format against the copied field's type.
		return new FormattedFieldVO(this.field.copy(), this.format);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FormattedFieldVO)) {
			return false;
		} else {
			return this.field.equals(((FormattedFieldVO) obj).field) && this.format == ((FormattedFieldVO) obj).format;
		}
	}

	@Override
	public Element getXMLElement(Document document, Locale locale) {
		Element root = document.createElement(AdHocXmlTag.FormattedField.name());
		// The format is written as its integer code, so changing a constant's value breaks reading
		// XML written earlier.
		root.setAttribute(AdHocXmlAttribute.format.name(), String.valueOf(this.format));
		root.appendChild(this.field.getXMLElement(document, locale));
		return root;
	}

	@Override
	public void readXMLElement(Element ele) {
		String formatString = ele.getAttribute(AdHocXmlAttribute.format.name());
		this.field = new FieldVO();
		// The field is read from the first child before setFormat runs, since setFormat needs the
		// field's value type; a format attribute that is not an integer makes parseInt throw
		// NumberFormatException.
		this.field.readXMLElement((Element) ele.getFirstChild());
		setFormat(Integer.parseInt(formatString));
	}

	@Override
	public List<VO> getReferencedVOs() {
		List<VO> result = new ArrayList<>();
		result.add(this.field);
		return result;
	}

	@Override
	public boolean isEmpty() {
		return this.field == null;
	}

}

package com.inet.adhoc.base.model;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A join is defined by a set of {@link Link} and a join type.
 */

public class JoinVO extends VO {

	public static final int JOINTYPE_INNER = 0;
	public static final int JOINTYPE_LEFT_OUTER = 1;
	public static final int JOINTYPE_RIGHT_OUTER = 2;
	public static final int JOINTYPE_FULL_OUTER = 3;

	public static final int JOINOP_EQUALS = 0;
	public static final int JOINOP_GREATER_THAN = 1;
	public static final int JOINOP_GREATER_EQUALS_THAN = 2;
	public static final int JOINOP_LESS_THAN = 3;
	public static final int JOINOP_LESS_EQUALS_THAN = 4;
	public static final int JOINOP_NOT_EQUALS = 5;

	private int joinType;
	private List<Link> links = new ArrayList<Link>();

	/**
	 * Creates a join object with a single link.
	 *
	 *
	 * @param first
	 *            The left field for the first link to create. Both fields must belong to different {@link TableSourceVO} or the
	 *            result is undefined.
	 * @param second
	 *            The right field
	 * @param joinType
	 *            The type of the join.
	 * @param joinOp
	 *            The operator to compare the join fields with.
	 */
	public JoinVO(FieldVO first, FieldVO second, int joinType, int joinOp) {
		// Validates the type before the link is added, so an invalid type throws and no link is
		// ever created.
		setJoinType(joinType);
		// The first link fixes which table source counts as first and which as second.
		links.add(new Link(first, second, joinOp, this));
	}

	/**
	 * Creates a join with no links. getFirstTSName, getSecondTSName and add need at least one
	 * link, because they read links.get(0).
	 */
	JoinVO() {

	}

	/**
	 * @param link
	 * @return whether the link was removed
	 */
	public boolean remove(Link link) {
		return links.remove(link);
	}

	/**
	 * @return the amount of links that create the join
	 */
	public int size() {
		return links.size();
	}

	/**
	 * @return the name of the first table source of this join
	 */
	public String getFirstTSName() {
		return links.get(0).getFirstField().getTableSourceName();
	}

	/**
	 * @return the name of the second table source of this join
	 */
	public String getSecondTSName() {
		return links.get(0).getSecondField().getTableSourceName();
	}

	/**
	 * @return contained links
	 */
	public Link[] getLinks() {
		// Returns a new array each time; changing it does not change the join.
		return links.toArray(new Link[0]);
	}

	/**
	 * @param link
	 * @return whether the link is part of the join
	 */
	public boolean contains(Link link) {
		return links.contains(link);
	}

	/**
	 * Adds a link between the two fields, will switch FieldVO's first and second if needed.
	 * 
	 * @param fvo1
	 * @param fvo2
	 * @param joinOperator
	 *            - the operator of the join
	 * @return the added link
	 */
	public Link add(FieldVO fvo1, FieldVO fvo2, int joinOperator) {
		// Rejects fields whose table sources do not match this join. For a join from A to B,
		// add(fieldOfB, fieldOfA, op) stores the link as (fieldOfA, fieldOfB).
		String tsfirst = getFirstTSName();
		String tssecond = getSecondTSName();
		if (tsfirst.equals(fvo1.getTableSourceName()) && tssecond.equals(fvo2.getTableSourceName())) {
			Link link = new Link(fvo1, fvo2, joinOperator, this);
			links.add(link);
			return link;
		} else if (tsfirst.equals(fvo2.getTableSourceName()) && tssecond.equals(fvo1.getTableSourceName())) {
			Link link = new Link(fvo2, fvo1, joinOperator, this);
			links.add(link);
			return link;
		}
		throw new IllegalArgumentException("Illegal Tablesource names");
	}

	/**
	 * A join exists between two tablesources. This method will return the first join of the list between the
	 * tablesources of the two given fields, if it exists.
	 *
	 * @param joinList
	 *            A list possibly containing the join searched for.
	 * @param field1
	 * @param field2
	 * @return A join from the given list or null.
	 */
	public static JoinVO findJoin(List<JoinVO> joinList, FieldVO field1, FieldVO field2) {
		// Matches a join in either direction. For example, a join from A to B is found for fields
		// of B and A. joinList must not be null.
		for (JoinVO join : joinList) {
			String tsfirst = join.getFirstTSName();
			String tssecond = join.getSecondTSName();
			if (tsfirst.equals(field1.getTableSourceName()) && tssecond.equals(field2.getTableSourceName())) {
				return join;
			} else if (tsfirst.equals(field2.getTableSourceName()) && tssecond.equals(field1.getTableSourceName())) {
				return join;
			}
		}
		return null;
	}

	/**
	 * A pair of fields is joinable, if
	 * <ul>
	 * <li>both fields are not null</li>
	 * <li>both fields are not used in another link between the two tablesources</li>
	 * <li>the fields belong to different tablesources</li>
	 * <li>the fields types match</li>
	 * </ul>
	 * 
	 * @param joins
	 *            An existing list of joins, search for link with fields.
	 * @param field1
	 * @param field2
	 * @return whether the pair of fields is joinable
	 * 
	 */
	public static boolean isJoinable(List<JoinVO> joins, FieldVO field1, FieldVO field2) {
		if (field1 == null || field2 == null) {
			return false;
		}
		if (field1.getValueType() != field2.getValueType()) {
			return false;
		}
		// Fields of the same table source cannot be joined. Both fields need a non-null table
		// source name.
		if (field1.getTableSourceName().equals(field2.getTableSourceName())) {
			return false;
		}
		if (joins != null) {
			JoinVO foundJoin = findJoin(joins, field1, field2);
			if (foundJoin != null) {
				for (Link link : foundJoin.getLinks()) {
					FieldVO lf1 = link.getFirstField();
					FieldVO lf2 = link.getSecondField();
					// Compares the pair without regard to order, so a link stored as (f2, f1) also
					// blocks the pair (f1, f2).
					if ((lf1.equals(field1) || lf1.equals(field2)) && (lf2.equals(field1) || lf2.equals(field2))) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * @return The type of this join.
	 */
	public int getJoinType() {
		return joinType;
	}

	/**
	 * Sets the type of this join.
	 *
	 * @param type
	 *            The type to set.
	 */
	public void setJoinType(int type) {
		validateJoinType(type);
		joinType = type;
	}

	private void validateJoinType(int type) {
		// Relies on the join type constants being contiguous from 0 to 3.
		if (type < JoinVO.JOINTYPE_INNER || type > JoinVO.JOINTYPE_FULL_OUTER) {
			throw new IllegalArgumentException("illegal argument 'type' " + type);
		}
	}

	@Override
	public JoinVO copy() {
		JoinVO result = new JoinVO();
		result.joinType = joinType;
		for (Link link : links) {
			// Each new link gets the copy as its owner, so it does not refer back to this join.
			result.links.add(new Link(link.getFirstField(), link.getSecondField(), link.getJoinOp(), result));
		}
		return result;
	}

	@Override
	public Element getXMLElement(Document document, Locale locale) {

		Element root = document.createElement(AdHocXmlTag.Join.name());
		AdHocXmlAttribute.setAttribute(root, AdHocXmlAttribute.type, String.valueOf(joinType));

		for (Link l : links) {
			FieldVO f1 = l.getFirstField();
			FieldVO f2 = l.getSecondField();
			int joinOp = l.getJoinOp();

			Element ele = document.createElement(AdHocXmlTag.Link.name());
			// Each Link element holds the operator as an attribute, then the first and second
			// field as children in that order.
			AdHocXmlAttribute.setAttribute(ele, AdHocXmlAttribute.operation, String.valueOf(joinOp));
			ele.appendChild(f1.getXMLElement(document, locale));
			ele.appendChild(f2.getXMLElement(document, locale));
			root.appendChild(ele);
		}

		return root;
	}

	@Override
	public void readXMLElement(Element ele) {
		// Clears the old links so that reading replaces the join's contents instead of adding to
		// them.
		links.clear();
		// The type is parsed and assigned directly, not through setJoinType.
		joinType = Integer.parseInt(AdHocXmlAttribute.getAttribute(ele, AdHocXmlAttribute.type));
		NodeList list = ele.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node e = list.item(i);
			if (AdHocXmlTag.Link.name().equals(e.getNodeName())) {
				Element el = (Element) e;
				int joinOp = Integer.parseInt(AdHocXmlAttribute.getAttribute(el, AdHocXmlAttribute.operation));
				NodeList fields = el.getChildNodes();
				FieldVO f = new FieldVO();
				// Expects the two field elements as the first two child nodes, in first and second
				// order.
				f.readXMLElement((Element) fields.item(0));
				FieldVO f2 = new FieldVO();
				f2.readXMLElement((Element) fields.item(1));
				links.add(new Link(f, f2, joinOp, this));
			}
		}
	}

	@Override
	public boolean equals(Object v) {
		if (v instanceof JoinVO) {
			JoinVO jvo = (JoinVO) v;
			if (joinType != jvo.joinType) {
				return false;
			}

			// List equality, so links must be equal pairwise and in the same order.
			return links.equals(jvo.links);
		}
		return false;
	}

	public static String getJoinOpLabel(int joinOp) {
		switch (joinOp) {
		case JoinVO.JOINOP_EQUALS:
			return Msg.getMsg("VisualLink.equal"); //$NON-NLS-1$
		case JoinVO.JOINOP_GREATER_THAN:
			return Msg.getMsg("VisualLink.greater"); //$NON-NLS-1$
		case JoinVO.JOINOP_GREATER_EQUALS_THAN:
			return Msg.getMsg("VisualLink.greater_equal"); //$NON-NLS-1$
		case JoinVO.JOINOP_LESS_THAN:
			return Msg.getMsg("VisualLink.lesser"); //$NON-NLS-1$
		case JoinVO.JOINOP_LESS_EQUALS_THAN:
			return Msg.getMsg("VisualLink.lesser_equal"); //$NON-NLS-1$
		case JoinVO.JOINOP_NOT_EQUALS:
			return Msg.getMsg("VisualLink.not_equal"); //$NON-NLS-1$
		default:
			// An unknown operator gives an empty label instead of an exception.
			return ""; //$NON-NLS-1$
		}
	}

	public static String getJoinTypeLabel(int joinType) {
		switch (joinType) {
		case JOINTYPE_INNER:
			return Msg.getMsg("VisualLink.inner"); //$NON-NLS-1$
		case JOINTYPE_FULL_OUTER:
			return Msg.getMsg("VisualLink.full_outer"); //$NON-NLS-1$
		case JOINTYPE_LEFT_OUTER:
			return Msg.getMsg("VisualLink.left_outer"); //$NON-NLS-1$
		case JOINTYPE_RIGHT_OUTER:
			return Msg.getMsg("VisualLink.right_outer"); //$NON-NLS-1$
		default:
			// An unknown join type gives an empty label instead of an exception.
			return ""; //$NON-NLS-1$
		}
	}

	@Override
	public boolean isEmpty() {
		return links.size() == 0;
	}

}

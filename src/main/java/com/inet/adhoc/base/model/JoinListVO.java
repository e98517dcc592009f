/*
 * Holds the table sources and the joins between them as two ordered lists. Items are added one at
 * a time through adders that reject null, both by callers and by readXMLElement, which rebuilds
 * the lists from the child elements of a JoinList element. getRemovedElements compares an older
 * list with this one and reports each table source that no longer has a match, together with its
 * fields, for change tracking.
 */
package com.inet.adhoc.base.model;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.diff.IDiffCreator;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JoinListVO extends VO implements IEmptyCheck, IDiffCreator {

	private List<TableSourceVO> tableSources = new ArrayList<>();

	private List<JoinVO> joins = new ArrayList<>();

	/**
	 * Returns the list itself, so a caller's changes go straight into this object without the null
	 * check of addTableSource.
	 */
	public List<TableSourceVO> getTableSourceList() {
		return tableSources;
	}

	public List<JoinVO> getJoinList() {
		return joins;
	}

	public void addTableSource(TableSourceVO tableSourceVO) {
		if (tableSourceVO == null) {
			throw new IllegalArgumentException("tableSourceVO is null");
		}
		tableSources.add(tableSourceVO);
	}

	public void addJoin(JoinVO joinVO) {
		if (joinVO == null) {
			throw new IllegalArgumentException("joinVO is null");
		}
		joins.add(joinVO);
	}

	@Override
	public JoinListVO copy() {
		JoinListVO copy = new JoinListVO();
		copy.tableSources = AHBaseUtils.copy(tableSources);
		copy.joins = AHBaseUtils.copy(joins);
		return copy;
	}

	/**
	 * Returns false for null or when the counts differ, and otherwise leaves the comparison to
	 * TableSourceVO.equals.
	 */
	public boolean equalsTableSources(JoinListVO joinListVO) {
		boolean result = false;

		if (joinListVO != null) {
			if (tableSources.size() == joinListVO.getTableSourceList().size()) {
				result = TableSourceVO.equals(tableSources, joinListVO.getTableSourceList());
			}
		}

		return result;
	}

	@Override
	public Element getXMLElement(Document document, Locale locale) {
		Element root = document.createElement(AdHocXmlTag.JoinList.name());
		// All table sources are written before all joins; readXMLElement picks items by tag name,
		// so it does not depend on this order.
		for (TableSourceVO tableSourceVO : tableSources) {
			root.appendChild(tableSourceVO.getXMLElement(document, locale));
		}
		for (JoinVO joinVO : joins) {
			root.appendChild(joinVO.getXMLElement(document, locale));
		}
		return root;
	}

	@Override
	public void readXMLElement(Element ele) {
		// Children with other names, such as text nodes, are skipped. Items are appended to the
		// current lists, which are not cleared first.
		NodeList list = ele.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (AdHocXmlTag.TableSource.name().equals(node.getNodeName())) {
				TableSourceVO tableSourceVO = new TableSourceVO();
				tableSourceVO.readXMLElement((Element) node);
				addTableSource(tableSourceVO);
			} else if (AdHocXmlTag.Join.name().equals(node.getNodeName())) {
				JoinVO j = new JoinVO();
				j.readXMLElement((Element) node);
				addJoin(j);
			}
		}
	}

	/**
	 * Try to find a TableSource for a given alias name.
	 * 
	 * @param alias
	 *            the name must not be empty (null).
	 * @return the {@link TableSourceVO} or null.
	 */
	public TableSourceVO getTablesource(String alias) {
		if (alias == null || alias.length() == 0) {
			throw new IllegalArgumentException("Null or empty alias not allowed.");
		}
		// Returns the first table source whose alias equals the given one exactly, compared
		// case-sensitively.
		for (TableSourceVO tsSource : tableSources) {
			if (tsSource.getAlias().equals(alias)) {
				return tsSource;
			}
		}
		return null;
	}

	@Override
	public List<VO> getRemovedElements(VO oldVO) {
		if (!(oldVO instanceof JoinListVO)) {
			return null;
		}
		JoinListVO oldJoinList = (JoinListVO) oldVO;
		// No old table sources means nothing can have been removed, which is reported as null.
		if (oldJoinList.tableSources == null || oldJoinList.tableSources.size() == 0) {
			return null;
		}

		List<VO> vos = new ArrayList<>();
		// Example: the old list has sources A and B and this one has only A; B finds no match, so
		// the result is B followed by B's fields. Returns null rather than an empty list when
		// every old source still matches.
		for (TableSourceVO oldTableSource : oldJoinList.tableSources) {
			boolean subExist = false;
			if (tableSources != null) {
				for (TableSourceVO tableSourceVO : tableSources) {
					if (tableSourceVO.matches(oldTableSource)) {
						subExist = true;
						break;
					}
				}
			}
			if (!subExist) {
				vos.add(oldTableSource);
				List<FieldVO> parentFieldList = oldTableSource.getFieldList();
				if (parentFieldList != null) {
					vos.addAll(parentFieldList);
				}
			}
		}

		if (vos.size() > 0) {
			return vos;
		}
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof JoinListVO)) {
			return false;
		}
		JoinListVO mainVO = this;
		JoinListVO compVO = (JoinListVO) obj;

		// Joins are compared before table sources, and both must be equal for the lists to be
		// equal.
		if (!isEqual(mainVO.joins, compVO.joins)) {
			return false;
		}

		if (!isEqual(mainVO.tableSources, compVO.tableSources)) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isEmpty() {
		// A null list counts as empty.
		return (joins == null || joins.size() == 0) && (tableSources == null || tableSources.size() == 0);
	}

}

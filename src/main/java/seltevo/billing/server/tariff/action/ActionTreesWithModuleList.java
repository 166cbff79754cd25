/*
 * Answers a request with the tariff trees bound to one calculation module. It checks the module
 * id, runs one joined query and adds one list item per row, holding the tree id and plan title,
 * sorted by plan title.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Список дерева тарифных плоснов с указанием модуля расчета для данных.
 * @id {integer} mid - id модуля расчета.
 */
public class ActionTreesWithModuleList extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		Element list = createElement(rootNode, "list");
		
		// Module ids of zero or below are rejected before any query runs.
		if (mid <= 0) {
			throw new BGIllegalArgumentException();
		}

		// DISTINCT applies to the id and title pair, so a tree linked to two plans gives two
		// items; the inner joins drop trees that have no linked plan.
		String que = "SELECT DISTINCT tariff_tree.id, tariff_plan.title " +
				"FROM module_tariff_tree " + 
				"INNER JOIN tariff_tree ON module_tariff_tree.tree_id=tariff_tree.id " + 
				"INNER JOIN tariff_tree_link ON tariff_tree.id=tariff_tree_link.tree_id " + 
				"INNER JOIN tariff_plan ON tariff_tree_link.tpid=tariff_plan.id " + 
				"WHERE module_tariff_tree.mid=? " +
				"ORDER BY tariff_plan.title";
		PreparedStatement ps = con.prepareStatement(que);
		try {
			ps.setInt(1, mid);
			ResultSet rs = ps.executeQuery();
			// The nested finally blocks close the result set, then the statement, even when
			// reading a row fails.
			try {
				while (rs.next()) {
					addListItem(list, rs.getString(1), rs.getString(2));
				}
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
		}
	}

}

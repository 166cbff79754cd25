/*
 * Saves the edited fields of one tariff plan: title, used flag, group bitmask, face and title
 * mask. The group numbers in "values" are folded into one long bitmask before a single UPDATE by
 * plan id.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.common.Utils;

public class ActionUpdateTariffPlan extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		int tpid = getIntParameter("tpid", -1);
		int tpused = getIntParameter("tpused", 0);
		String title = getParameter("title");
		String values = getParameter("values");
		int face = getIntParameter("face", 0);
		String mask = getParameter("mask");

		// A missing tpid, title or values ends the action silently with no update.
		if (tpid < 0 || title == null || values == null) {
			return;
		}

		long groups = 0;
		long pattern = 1;
		List<String> valuesList = Utils.stringToList(values);
		// Each number n sets bit n, so values "1,3" give 2 | 8 = 10; Java uses only the low six
		// bits of a long shift, so 64 lands on bit 0.
		for (int i = 0; i < valuesList.size(); i++) {
			pattern = 1;
			pattern <<= Utils.parseInt(valuesList.get(i));
			groups |= pattern;
		}

		String query = "UPDATE tariff_plan SET title=?, actual=?, gr=?, face=?, pattern=?  WHERE id=?";
		PreparedStatement ps = con.prepareStatement(query);
		ps.setString(1, title);
		ps.setInt(2, tpused);
		ps.setLong(3, groups);
		ps.setInt(4, face);
		ps.setString(5, mask);
		ps.setInt(6, tpid);
		ps.executeUpdate();
		ps.close();
	}

}

/*
 * Adds five dial-up entries to the web menu. Each label is read from the module setup keys
 * web.menuItem1 to web.menuItem5, with a built-in default, and is tied to an action name under
 * "dialup".
 */
package seltevo.billing.server.dialup;

import seltevo.billing.server.WebMenuBase;

public class WebMenu extends WebMenuBase {

	protected void addItems() {
		String menuItem1 = moduleSetup.get("web.menuItem1", "Просмотр сессий DialUp");
		String menuItem2 = moduleSetup.get("web.menuItem2", "Наработка по логинам DialUp");
		String menuItem3 = moduleSetup.get("web.menuItem3", "C\u043c\u0435\u043d\u0430 пароля на логины DialUp");
		String menuItem4 = moduleSetup.get("web.menuItem4", "Учетные периоды");
		String menuItem5 = moduleSetup.get("web.menuItem5", "Управление динамическим ДНС");

		addItem("ShowSessions", menuItem1, "dialup");
		addItem("ShowLoginsBalance", menuItem2, "dialup");
		addItem("ChangeLoginPassword", menuItem3, "dialup");
		addItem("ShowPeriods", menuItem4, "dialup");
		addItem("DynDnsChange", menuItem5, "dialup");
	}
}

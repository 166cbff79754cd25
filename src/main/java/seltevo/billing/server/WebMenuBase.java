package seltevo.billing.server;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ModuleSetup;

/**
 * Пункты меню модуля в веб-интерфейсе абонента.
 */
public abstract class WebMenuBase
{
	protected ModuleSetup moduleSetup;

	/**
	 * Пункты меню: { действие (без префикса Action), название, модуль }.
	 */
	protected final List<String[]> items = new ArrayList<String[]>();

	protected abstract void addItems();

	protected void addItem(String action, String title, String module)
	{
		items.add(new String[] { action, title, module });
	}
}

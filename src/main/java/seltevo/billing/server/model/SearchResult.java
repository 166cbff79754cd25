package seltevo.billing.server.model;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.Page;

/**
 * Результат поиска: страница (null - без разбиения) и найденные записи.
 */
public class SearchResult<T>
{
	private Page page;
	private List<T> list = new ArrayList<T>();

	public Page getPage()
	{
		return page;
	}

	public List<T> getList()
	{
		return list;
	}
}

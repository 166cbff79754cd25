package seltevo.billing.server.util;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileUtils
{
	private static final FileUtils instance = new FileUtils();

	public static FileUtils getFileUtils()
	{
		return instance;
	}

	/**
	 * Проверяет, что имя модуля годится как имя файла: одна часть пути, без каталогов, "." и "..".
	 * @return текст ошибки или null, если имя годится
	 */
	public String checkModuleName( String moduleName )
	{
		try
		{
			Path path = Paths.get( moduleName ).normalize();
			if( moduleName.isEmpty() || path.getNameCount() != 1 || path.isAbsolute()
				|| !path.toString().equals( moduleName ) || "..".equals( moduleName ) )
			{
				return "Недопустимое имя модуля: " + moduleName;
			}
		}
		catch( InvalidPathException e )
		{
			return "Недопустимое имя модуля: " + moduleName;
		}
		return null;
	}
}

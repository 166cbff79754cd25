package seltevo.billing.server.processor.dialup;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;

/**
 * Текущий уровень для узлов тарифа "фильтр уровня" (параметр запроса level); задается
 * командой консоли "set_levels &lt;уровень&gt;", без уровня - снимается.
 */
public class LevelManager
{
    private static final Logger logger = Logger.getLogger(LevelManager.class);

    private static volatile Integer level;

    public static Integer getLevel()
    {
        return level;
    }

    /**
     * @param command команда целиком, "set_levels 2"
     * @param log записать смену уровня в лог
     */
    public static void updateLevels(String command, boolean log)
    {
        String value = command.substring("set_levels".length()).trim();
        level = value.length() > 0 ? Utils.parseInt(value, 0) : null;
        if( log )
        {
            logger.info("Level set: " + level);
        }
    }
}

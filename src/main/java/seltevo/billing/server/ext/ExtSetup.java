/*
 * Server settings loaded from a named bundle, with log4j configured from a file named after the
 * same setup name.
 */
package seltevo.billing.server.ext;

import java.io.File;

import org.apache.log4j.PropertyConfigurator;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

/**
 * Класс-законфигуриванный набор серверных настроечных параметров
 */
public class ExtSetup extends DefaultServerSetup
{
    protected String name = ""; // имя сетапа

    /**
     * Конструктор
     *
     * @param name имя
     */
    protected ExtSetup(String name)
    {
        this.name = name;
        loadBundle(name);
    }

    /**
     * Конфигурация логгирования
     */
    public void initLogging()
    {
        File fl = new File("log");
        // Runs only when a log directory exists in the working directory. Its absolute path plus a
        // slash goes into log.dir.path before log4j_<name>.properties is loaded and watched for
        // changes.
        if (fl.exists() && fl.isDirectory())
        {
            System.setProperty("log.dir.path", fl.getAbsolutePath() + "/");
            PropertyConfigurator.configureAndWatch("log4j_" + name + ".properties");
        }
    }
}

/*
 * Accepts TCP connections on a fixed port in its own thread. Each accepted socket, together with
 * the listener's logger, goes to a factory that starts the handling thread. The server socket is
 * opened in the constructor, so the port is bound before start() is called. ExtAdminSocketThread
 * serves as a base for handler threads and captures the socket's streams up front.
 */
package seltevo.billing.server.ext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Класс, обрабатывающий сокетные подключения к серверу
 */
public class ExtAdminSocketListener extends Thread
{
    protected final Logger log;
    protected final int port;
    protected final ExtSetup setup;
    protected final ExtAdminSocketThreadFactory factory;

    protected ServerSocket server;

    /**
     * Интерфейс фабрики AdminSocketThread
     */
    public interface ExtAdminSocketThreadFactory
    {
        /**
         * Called from the accept loop for each new connection. The listener keeps no reference to
         * the socket afterwards.
         */
        public void startNewAdminSocketThread( Socket socket, Logger log );
    }

    /**
     * Класс, использующийся для обработки подключений к серверу
     */
    public static class ExtAdminSocketThread extends Thread
    {
        protected final InputStream in;
        protected final OutputStream out;
        protected final Socket socket;
        protected final Logger log;

        public ExtAdminSocketThread(Socket socket, Logger log) throws IOException
        {
            this.socket = socket;
            // The streams are taken at construction, so an IOException here prevents the thread
            // object from being created.
            this.in = socket.getInputStream();
            this.out = socket.getOutputStream();
            this.log = log;
        }

        public InputStream getIn()
        {
            return in;
        }

        public OutputStream getOut()
        {
            return out;
        }

        public Socket getSocket()
        {
            return socket;
        }
    }

    /**
     * Конструктор
     *
     * @param log     логгер
     * @param port    порт
     * @param setup   настройки
     * @param factory фабрика сокетных слушателей
     */
    public ExtAdminSocketListener(Logger log, int port, ExtSetup setup, ExtAdminSocketThreadFactory factory)
    {
        this.log = log;
        this.port = port;
        this.setup = setup;
        this.factory = factory;
        // Binding here means a busy port ends the process during construction, before the thread
        // runs.
        initSocket();
        log.info("AdminSocketListener" + " on port=" + port + " init ok.");
    }

    /**
     * Инициализация слушателя сокета
     */
    protected void initSocket()
    {
        try
        {
            server = new ServerSocket(port);
        }
        catch( Exception ex )
        {
            log.error("Port " + port + " is bisy!!! [" + ex.getMessage() + "]");
            // Exits the whole JVM with status 0 after logging the error.
            System.exit(0);
        }
    }

    /**
     * Реализация работы потока
     */
    @Override
    public void run()
    {
        Socket socket;

        log.info("AdminSocketListener listen.");

        // Loops for the life of the thread. A failed accept or factory call is logged, and the
        // loop continues with the next connection.
        while (true)
        {
            try
            {
                socket = server.accept();
                factory.startNewAdminSocketThread(socket, log);
            }
            catch( Exception ex )
            {
                log.error(ex.getMessage());
                ex.printStackTrace();
            }
        }
    }
}

package ru.seltevo.common.worker;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Задача пула потоков; перед запуском получает контекст потока, в котором выполняется.
 * Пулы принимают и обычные Runnable.
 */
public abstract class WorkerTask<C extends ThreadContext>
	implements Runnable
{
	protected C context;

	public void setContext( C context )
	{
		this.context = context;
	}

	/**
	 * Пул из threads потоков с неограниченной очередью.
	 *
	 * @param group группа потоков пула; null - группа создающего потока
	 * @param factory создаёт контекст каждому потоку; null - без контекста
	 */
	public static <C extends ThreadContext> ExecutorService newFixedThreadPool( String name, ThreadGroup group, ThreadContextFactory<C> factory,
		int threads )
	{
		return new Pool<C>( threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), name, group, factory );
	}

	/**
	 * Пул из threads потоков с очередью на queueCapacity задач; при переполнении вызывается handler.
	 */
	public static <C extends ThreadContext> ExecutorService newFixedThreadPool( String name, ThreadGroup group, ThreadContextFactory<C> factory,
		int threads, int queueCapacity, RejectedExecutionHandler handler )
	{
		Pool<C> result = new Pool<C>( threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>( queueCapacity ), name, group,
			factory );
		result.setRejectedExecutionHandler( handler );
		return result;
	}

	/**
	 * Пул, создающий потоки по мере надобности (до maxThreads); простаивающий поток завершается
	 * через keepAlive.
	 */
	public static <C extends ThreadContext> ExecutorService newCachedThreadPool( String name, ThreadGroup group, ThreadContextFactory<C> factory,
		int maxThreads, long keepAlive, TimeUnit unit )
	{
		return new Pool<C>( 0, maxThreads, keepAlive, unit, new SynchronousQueue<Runnable>(), name, group, factory );
	}

	private static class ContextThread<C extends ThreadContext>
		extends Thread
	{
		final C context;

		ContextThread( ThreadGroup group, Runnable target, String name, C context )
		{
			super( group, target, name );
			this.context = context;
		}
	}

	private static class Pool<C extends ThreadContext>
		extends ThreadPoolExecutor
	{
		Pool( int core, int max, long keepAlive, TimeUnit unit, BlockingQueue<Runnable> queue, final String name, final ThreadGroup group,
			final ThreadContextFactory<C> factory )
		{
			super( core, max, keepAlive, unit, queue, new ThreadFactory()
			{
				private final AtomicInteger number = new AtomicInteger();

				@Override
				public Thread newThread( Runnable r )
				{
					C context = factory != null ? factory.newThreadContext() : null;
					return new ContextThread<C>( group, r, name + "-" + number.incrementAndGet(), context );
				}
			} );
		}

		@Override
		@SuppressWarnings( "unchecked" )
		protected void beforeExecute( Thread t, Runnable r )
		{
			if( r instanceof WorkerTask && t instanceof ContextThread )
			{
				((WorkerTask<C>)r).setContext( ((ContextThread<C>)t).context );
			}
		}
	}
}
